/*
 * Client for the OpenStack Manila share API: each method builds a request with OpenStackApiClient
 * against endpointShare, sends it with a token, and maps the JSON reply through Jackson DTOs into
 * the gateway's Share and ShareServer models. Share reads, creates and deletes use the project id
 * and token the caller passes in. getShareServer instead logs in to Keystone with configured admin
 * credentials, because listing share servers needs admin rights, and then searches the active
 * servers visible in the admin project.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.model.Admin;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.openstack.OpenStackApiClient;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_share_servers.ShareServerListDto;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Slf4j
public class Manila {
    /**
     * Base URL of the share service; request paths such as /v2/{project}/shares are appended to
     * it.
     */
    private final String endpointShare;
    private final Keystone keystone;
    private final ObjectMapper objectMapper;

    /**
     * The admin credentials and project are used only by getShareServer.
     */
    @Value("${kt.manila.admin-name}")
    private String adminName;

    @Value("${kt.manila.admin-password}")
    private String adminPassword;

    @Value("${kt.manila.admin-project-id}")
    private String adminProjectId;


    /**
     * Issues GET /v2/{project}/shares/{id} and copies the reply's share fields into a Share.
     */
    public Share fetchShare(String projectId, String token, String shareId) throws Exception {

        ResponseEntity<String> responseEntity =
                OpenStackApiClient.builder()
                        .uri(endpointShare + String.format("/v2/%s/shares/%s", projectId, shareId))
                        .httpMethod(HttpMethod.GET)
                        .token(token)
                        .build()
                        .request();

        ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);
        // Uses the singular export_location when present, otherwise the first entry of
        // export_locations. For example, a null export_location with the list ["host:/share_a1"]
        // gives "host:/share_a1"; if both are absent it stays null.
        String exportLocation = null;
        if (Objects.nonNull(shareDto.getShare().getExportLocation())) {
            exportLocation = shareDto.getShare().getExportLocation();
        } else if (!shareDto.getShare().getExportLocations().isEmpty()){
            exportLocation = shareDto.getShare().getExportLocations().get(0);
        }
        return Share.builder()
                .id(shareDto.getShare().getId())
                .name(shareDto.getShare().getName())
                .description(shareDto.getShare().getDescription())
                .size(shareDto.getShare().getSize())
                .shareProto(shareDto.getShare().getShareProto())
                .shareType(shareDto.getShare().getShareType())
                .status(shareDto.getShare().getStatus())
                .shareServerId(shareDto.getShare().getShareServerId())
                .shareNetworkId(shareDto.getShare().getShareNetworkId())
                .exportLocation(exportLocation)
                .build();
    }


    /**
     * Posts a new share whose JSON body is filled in by String.format, with size sent as a quoted
     * string such as "1", and returns the new share's id taken from the reply.
     */
    public String createShare(String projectId, String token, String name, String description, String shareProto, String shareTypeName, int size, String shareNetworkId) throws Exception {
        ResponseEntity<String> responseEntity =
                OpenStackApiClient.builder()
                        .uri(endpointShare + String.format("/v2/%s/shares", projectId))
                        .httpMethod(HttpMethod.POST)
                        .token(token)
                        .jsonBody(String.format("{\n" +
                                "  \"share\": {\n" +
                                "    \"description\": \"%s\",\n" +
                                "    \"share_type\": \"%s\",\n" +
                                "    \"share_proto\": \"%s\",\n" +
                                "    \"share_network_id\": \"%s\",\n" +
                                "    \"share_group_id\": null,\n" +
                                "    \"name\": \"%s\",\n" +
                                "    \"snapshot_id\": null,\n" +
                                "    \"is_public\": false,\n" +
                                "    \"size\": \"%d\",\n" +
                                "    \"metadata\": {\n" +
                                "    }\n" +
                                "  }\n" +
                                "}", description, shareTypeName, shareProto, shareNetworkId, name, size))
                        .build()
                        .request();

        ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);
        return shareDto.getShare().getId();

    }

    /**
     * Sends the DELETE and does not read the response; it does not wait for the share to
     * disappear.
     */
    public void deleteShare(String projectId, String token, String shareId) throws Exception {
        OpenStackApiClient.builder()
                .uri(endpointShare + String.format("/v2/%s/shares/%s", projectId, shareId))
                .httpMethod(HttpMethod.DELETE)
                .token(token)
                .build()
                .request();
    }


    /**
     * Finds the active share server attached to a share network, using an admin-scoped token.
     */
    public Optional<ShareServer> getShareServer(String shareNetworkId) throws Exception {
        // A share on no share network has no share server.
        if (Objects.isNull(shareNetworkId)) {
            return Optional.empty();
        }
        // /v2/{project_id}/share-servers 호출하려면 Admin 권한 필요함.
        Admin admin = keystone.authProjectScope(adminName, adminPassword, adminProjectId);
        // If several active servers sit on the same network, findAny may return any one of them.
        return fetchShareServers(adminProjectId, admin.getScopeToken()).stream()
                .filter(shareServer -> shareNetworkId.equals(shareServer.getShareNetworkId()))
                .findAny();

    }

    /**
     * Lists share servers and keeps only those whose status is exactly "active", so servers that
     * are still building or have failed are invisible to callers.
     */
    private List<ShareServer> fetchShareServers(String projectId, String token) throws Exception {
        ResponseEntity<String> responseEntity =
                OpenStackApiClient.builder()
                        .uri(endpointShare + String.format("/v2/%s/share-servers", projectId))
                        .httpMethod(HttpMethod.GET)
                        .token(token)
                        .build()
                        .request();

        ShareServerListDto shareServerListDto = objectMapper.readValue(responseEntity.getBody(), ShareServerListDto.class);

        return shareServerListDto.getShareServers().stream()
                .filter( shareServersItem -> "active".equals(shareServersItem.getStatus()) )
                .map( shareServersItem -> ShareServer.builder()
                        .id(shareServersItem.getId())
                        .projectId(shareServersItem.getProjectId())
                        .shareNetworkId(shareServersItem.getShareNetworkId())
                        .status(shareServersItem.getStatus())
                        .build()
                )
                .collect(Collectors.toList());
    }

}
