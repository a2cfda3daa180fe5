/*
 * Starts StandIns once on free ports before the Spring context, points the gateway's three
 * endpoints and Kafka at it, then drives the gateway over HTTP and checks what ManilaStub stored
 * and which events NetAppGatewayStub consumed. All tests share one StandIns and project p1, so
 * each test uses its own share network id to keep its records apart; events arrive asynchronously,
 * hence the Awaitility waits.
 */
package com.kt.cloud.openstackapigw;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.awaitility.Awaitility.await;

import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.NetAppGatewayStub.Event;
import stubs.StandIns;

/**
 * Each job through the running gateway, against the stand-ins of Manila, Keystone and the NetApp
 * gateway, and a real embedded Kafka broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ShareGatewayTest {
    /**
     * Bound for each wait; ManilaStub settles a share one second after each change.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);
    private static StandIns standIns;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void pointAtStandIns(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 for both lets the OS pick free ports; the real HTTP port and broker list are read
        // back from the result.
        standIns = StandIns.start(0, 0);
        String endpoint = "http://localhost:" + standIns.port;
        // Manila, Keystone and the NetApp gateway all resolve to the one HTTP server, told apart
        // by path.
        registry.add("kt.openstack.endpoint-share", () -> endpoint);
        registry.add("kt.openstack.endpoint-identity", () -> endpoint);
        registry.add("kt.netapp-gw.endpoint", () -> endpoint);
        registry.add("spring.kafka.bootstrap-servers", () -> standIns.kafkaBrokers);
    }

    @Test
    void passesRequestsThroughToManila() {
        String id = createShare("NFS", "gold", 1, "net-pass");

        assertThat(call(HttpMethod.GET, "/shares/" + id, null).getBody()).contains(id);
        assertThat(call(HttpMethod.GET, "/shares", null).getBody()).contains(id);
        // Sent without call(), so no X-Auth-Token reaches ManilaStub, which answers 401; the
        // gateway must pass that status and error body back.
        ResponseEntity<String> anonymous = rest.getForEntity("/share/v2/p1/shares", String.class);
        assertThat(anonymous.getStatusCode().value()).isEqualTo(401);
        assertThat(anonymous.getBody()).contains("X-Auth-Token");
    }

    @Test
    void createPublishesVolumePlaced() {
        String id = createShare("NFS", "gold", 10, "net-nfs");

        assertThat(awaitEvent("VolumePlaced", shareName(id)).payload())
                .containsEntry("shareType", "gold").containsEntry("size", 10);
        // during(1s) needs the condition to hold a full second, so a CifsAccountPermitted arriving
        // late for this NFS share still fails the test.
        await().during(Duration.ofSeconds(1)).atMost(WAIT).until(() -> standIns.netApp.events.stream().noneMatch(event ->
                event.type().equals("CifsAccountPermitted") && shareName(id).equals(event.payload().get("shareName"))));
        // No dummy share: the auto share server is for CIFS only.
        assertThat(standIns.manila.created).filteredOn(share -> "net-nfs".equals(share.get("share_network_id"))).hasSize(1);
    }

    @Test
    void firstCifsShareGetsShareServerAndCifsServer() {
        String id = createShare("CIFS", "silver", 5, "net-cifs");

        // The NFS share on net-cifs is the dummy, distinct from the CIFS share itself.
        Map<String, Object> dummy = standIns.manila.created.stream()
                .filter(share -> "net-cifs".equals(share.get("share_network_id")) && "NFS".equals(share.get("share_proto")))
                .findFirst().orElseThrow();
        assertThat(dummy).containsEntry("size", 1);
        // servers is keyed by share network id, so this is the server made when a share on
        // net-cifs settled; the CIFS server must name it as SVM.
        Object shareServerId = standIns.manila.servers.get("net-cifs").get("id");
        assertThat(standIns.netApp.cifsServers).containsExactly(Map.of("svm_name", shareServerId, "share_type", "silver"));
        assertThat(awaitEvent("VolumePlaced", shareName(id)).payload()).containsEntry("shareType", "silver");
        assertThat(awaitEvent("CifsAccountPermitted", shareName(id)).payload()).containsEntry("shareType", "silver");
        await().atMost(WAIT).until(() -> call(HttpMethod.GET, "/shares/" + dummy.get("id"), null).getStatusCode().value() == 404);
    }

    @Test
    void firstCifsShareFailsWhenItsDummyShareErrors() {
        // With capacity 0 every share turns to error once it settles, the dummy share included.
        standIns.manila.capacityGb = 0;
        try {
            // Aborts the call if the gateway waits longer than WAIT on the failing dummy share.
            ResponseEntity<String> response = assertTimeoutPreemptively(WAIT, () -> call(HttpMethod.POST, "/shares", shareBody("CIFS", "silver", 5, "net-full")));
            assertThat(response.getStatusCode().value()).isEqualTo(500);
        } finally {
            // Restored in finally because standIns is shared with the other tests.
            standIns.manila.capacityGb = 100;
        }
        // Only the dummy share was made, and it is deleted; the CIFS share is not forwarded.
        List<Map<String, Object>> made = standIns.manila.created.stream().filter(share -> "net-full".equals(share.get("share_network_id"))).toList();
        assertThat(made).hasSize(1);
        await().atMost(WAIT).until(() -> call(HttpMethod.GET, "/shares/" + made.get(0).get("id"), null).getStatusCode().value() == 404);
    }

    @Test
    void extendPublishesQosModifiedAndShrinkNothing() {
        String id = createShare("NFS", "gold", 10, "net-resize");
        awaitEvent("VolumePlaced", shareName(id));

        // The action body reaches Manila as written; extend to 20 must yield QosModified with size
        // 20.
        call(HttpMethod.POST, "/shares/" + id + "/action", "{\"os-extend\": {\"new_size\": 20}}");
        assertThat(awaitEvent("QosModified", shareName(id)).payload()).containsEntry("size", 20);
        call(HttpMethod.POST, "/shares/" + id + "/action", "{\"os-shrink\": {\"new_size\": 15}}");
        // For two seconds no QosModified with size 15 may appear, so a shrink publishes nothing.
        await().during(Duration.ofSeconds(2)).atMost(WAIT).until(() -> standIns.netApp.events.stream()
                .noneMatch(event -> event.type().equals("QosModified") && event.payload().get("size").equals(15)));
    }

    @Test
    void deletePublishesVolumeRemovedWithTheShareServer() {
        String id = createShare("NFS", "gold", 10, "net-delete");
        awaitEvent("VolumePlaced", shareName(id));

        assertThat(call(HttpMethod.DELETE, "/shares/" + id, null).getStatusCode().value()).isEqualTo(202);
        // svmName must be the server ManilaStub made for net-delete.
        assertThat(awaitEvent("VolumeRemoved", shareName(id)).payload())
                .containsEntry("shareType", "gold")
                .containsEntry("svmName", standIns.manila.servers.get("net-delete").get("id"));

        // A share on no share network has no share server to name.
        String plain = createShare("NFS", "gold", 3, null);
        awaitEvent("VolumePlaced", shareName(plain));
        assertThat(call(HttpMethod.DELETE, "/shares/" + plain, null).getStatusCode().value()).isEqualTo(202);
        // containsEntry with null requires the key to be present with a null value.
        assertThat(awaitEvent("VolumeRemoved", shareName(plain)).payload()).containsEntry("svmName", null);
    }

    /**
     * user-token is never issued by Identity, so ManilaStub treats it as non-admin; every path is
     * prefixed with project p1.
     */
    private ResponseEntity<String> call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Token", "user-token");
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/share/v2/p1" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    private String createShare(String shareProto, String shareType, int size, String shareNetworkId) {
        // JsonPath throws if the answer has no $.share.id, as with an error body.
        return JsonPath.read(call(HttpMethod.POST, "/shares", shareBody(shareProto, shareType, size, shareNetworkId)).getBody(), "$.share.id");
    }

    private static String shareBody(String shareProto, String shareType, int size, String shareNetworkId) {
        // A null network id is printed by String.format as the bare JSON literal null, otherwise
        // it is quoted: (NFS, gold, 3, null) gives "share_network_id": null.
        return String.format("{\"share\": {\"name\": \"data\", \"share_proto\": \"%s\", \"share_type\": \"%s\", \"size\": %d, \"share_network_id\": %s}}",
                shareProto, shareType, size, shareNetworkId == null ? null : "\"" + shareNetworkId + "\"");
    }

    private static String shareName(String shareId) {
        // Builds the same name ManilaStub uses: id a-b becomes share_a_b.
        return "share_" + shareId.replace('-', '_');
    }

    private static Event awaitEvent(String type, String shareName) {
        // Polls until an event of this type names this share, failing after WAIT; returns the
        // first match.
        return await().atMost(WAIT).until(() -> standIns.netApp.events.stream()
                .filter(event -> event.type().equals(type) && shareName.equals(event.payload().get("shareName")))
                .findFirst(), Optional::isPresent).orElseThrow();
    }
}
