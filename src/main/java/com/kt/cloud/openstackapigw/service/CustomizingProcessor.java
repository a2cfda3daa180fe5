/*
 * Hooks that run around a proxied OpenStack share API call: preProcessor runs before the request
 * is forwarded and postProcessor runs after the response arrives. Before a share create, when auto
 * share server is on, it makes sure a CIFS share has a share server. Before a delete, it fetches
 * the share's details, because they can no longer be read once the share is gone. After a
 * successful create, extend or delete, it hands the request and response to ManilaNetapp, which
 * tracks the share and publishes events, gated by the QoS and CIFS account flags. postProcessor
 * takes the Optional that preProcessor returns as its third argument, for the delete case.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_action.ExtendShareDto;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Slf4j
public class CustomizingProcessor {
    /**
     * Each [\w-]+ matches one project or share id segment, and the ^ and $ anchors make find()
     * match the whole path. For example, /share/v2/p1/shares/s1 matches only the delete pattern,
     * and /share/v2/p1/shares/s1/action matches only the extend pattern.
     */
    private static final Pattern CREATE_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares$");
    private static final Pattern DELETE_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares/[\\w-]+$");
    private static final Pattern EXTEND_SHARE_PATH_PATTERN = Pattern.compile("^/share/v2/[\\w-]+/shares/[\\w-]+/action$");
    private final Manila manila;
    private final ManilaNetapp manilaNetapp;
    private final ObjectMapper objectMapper;

    /**
     * Each flag is upper-cased and compared with "TRUE", so "true" or "True" turns it on and any
     * other value turns it off. The placeholder has no default, so the property must be set.
     */
    @Value("${kt.openstack-gw.using-qos}")
    private String usingOsGwQos;

    @Value("${kt.openstack-gw.using-authorized-cifs-account}")
    private String usingOsGwAuthorizedCifsAccount;

    @Value("${kt.openstack-gw.using-auto-share-server}")
    private String usingOsGwAutoShareServer;


    /**
     * Returns the pre-delete share details for a DELETE on a share path, and an empty Optional for
     * every other request. Exceptions from Manila or NetApp calls propagate to the caller.
     */
    public Optional<Share> preProcessor(RequestEntity<String> requestEntity) throws Exception {
        Optional<Share> optionalShare = Optional.empty();    //리턴 형태를 맞추기 위해서.. (대부분은 비어있음)
        // The create branch needs the auto share server flag, but the delete branch runs whatever
        // the flags are, so the backup is always captured.
        if ("TRUE".equals(usingOsGwAutoShareServer.toUpperCase()) &&
                requestEntity.getMethod() == HttpMethod.POST &&
                CREATE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() ) {
            manilaNetapp.autoCreateShareServerForCIFS(requestEntity);
        } else if (DELETE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() &&
                requestEntity.getMethod() == HttpMethod.DELETE) {
            // Splitting "/share/v2/p1/shares/s1" gives ["", "share", "v2", "p1", "shares", "s1"],
            // so index 3 is the project id and index 5 is the share id.
            String path = requestEntity.getUrl().getPath();
            String [] pathAry = path.split("/");
            String projectId = pathAry[3];
            String shareId = pathAry[5];
            // The fetch uses the caller's own token, so it sees the share with the caller's
            // rights.
            String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
            Share backupShareInfoForDelete = manila.fetchShare(projectId, token, shareId);
            log.debug(">>>>> backupShareInfo: {}", backupShareInfoForDelete);
            //shareServerId가 null 이면 shareNetworkId에 해당하는 shareServer 거꾸로 쫒아가서 shareServerId를 찾아야 함.
            if (Objects.nonNull(backupShareInfoForDelete) && Objects.isNull(backupShareInfoForDelete.getShareServerId())) {
                // getShareServer uses an admin token and looks only at active servers; if none
                // matches, shareServerId stays null.
                Optional<ShareServer> optionalShareServer = manila.getShareServer(backupShareInfoForDelete.getShareNetworkId());
                optionalShareServer.ifPresent( shareServer ->
                        backupShareInfoForDelete.setShareServerId(shareServer.getId())
                );
                log.debug(">>>>> SHARE SERVER ID: {}", backupShareInfoForDelete.getShareServerId());
            }
            // ofNullable turns a null fetch result into an empty Optional.
            optionalShare = Optional.ofNullable(backupShareInfoForDelete);
        }
        return optionalShare;
    }


    /**
     * Acts only on 2xx responses; failed calls publish nothing.
     */
    public void postProcessor(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, Optional<Share> optBackupShareInfoForDelete) throws JsonProcessingException {
        if (CREATE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() &&
                requestEntity.getMethod() == HttpMethod.POST &&
                responseEntity.getStatusCode().is2xxSuccessful() ) {

            // Tracking starts when either flag is on; ManilaNetapp then checks each flag again to
            // decide which create events to send.
            if ("TRUE".equals(usingOsGwQos.toUpperCase()) || "TRUE".equals(usingOsGwAuthorizedCifsAccount.toUpperCase())) {
                log.info(">>>>> Share 생성 요청/응답 발생");
                manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.CREATE_SHARE);
            }
        } else if (EXTEND_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() &&
                requestEntity.getMethod() == HttpMethod.POST &&
                responseEntity.getStatusCode().is2xxSuccessful() ) {

            // The body is parsed only for action requests. The same endpoint carries other
            // actions, and only a body with an os-extend entry leads to tracking.
            ExtendShareDto extendShareDto = objectMapper.readValue(requestEntity.getBody(), ExtendShareDto.class);
            if (Objects.nonNull(extendShareDto) &&
                    Objects.nonNull(extendShareDto.getOsExtend()) &&
                    "TRUE".equals(usingOsGwQos.toUpperCase())) {
                log.info(">>>>> Share 확장 요청/응답 발생");
                manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.EXTEND_SHARE);
            }
        } else if (DELETE_SHARE_PATH_PATTERN.matcher(requestEntity.getUrl().getPath()).find() &&
                requestEntity.getMethod() == HttpMethod.DELETE &&
                responseEntity.getStatusCode().is2xxSuccessful() ) {
            // Delete tracking needs only the QoS flag, and it reuses the details captured in
            // preProcessor because the deleted share can't be fetched.
            if ("TRUE".equals(usingOsGwQos.toUpperCase())) {
                log.info(">>>>> Share 삭제 요청/응답 발생");
                manilaNetapp.trackingShareThenPublishEvent(requestEntity, responseEntity, ReqCommand.DELETE_SHARE, optBackupShareInfoForDelete);
            }
        }
    }

}
