/*
 * Follows a share after the gateway forwards a create, extend or delete, and publishes Kafka
 * events about it; it also prepares a share server before the first CIFS share on a network.
 * trackingShareThenPublishEvent works out the project and share ids, then doTrackingAndPublish
 * starts a new thread that polls Manila until the share settles and publishes VolumePlaced,
 * CifsAccountPermitted, QosModified or VolumeRemoved. The caller returns before polling ends, and
 * exceptions inside the thread are logged, not rethrown. autoCreateShareServerForCIFS runs
 * synchronously: if the network has no active share server, it creates and deletes a temporary NFS
 * share, then asks NetApp to create a CIFS server on the share server.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.enums.ReqCommand;
import com.kt.cloud.openstackapigw.exceptions.InvalidStateException;
import com.kt.cloud.openstackapigw.kafka.KafkaSender;
import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.model.ShareServer;
import com.kt.cloud.openstackapigw.mqevent.CifsAccountPermitted;
import com.kt.cloud.openstackapigw.mqevent.QosModified;
import com.kt.cloud.openstackapigw.mqevent.VolumePlaced;
import com.kt.cloud.openstackapigw.mqevent.VolumeRemoved;
import com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_post.ReqCreateShareDto;
import com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares.ShareDto;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Slf4j
@Service
@RequiredArgsConstructor
public class ManilaNetapp {
    /**
     * These use the same "TRUE" convention as CustomizingProcessor; here they decide which create
     * events are sent.
     */
    @Value("${kt.openstack-gw.using-qos}")
    private String usingOsGwQos;

    @Value("${kt.openstack-gw.using-authorized-cifs-account}")
    private String usingOsGwAuthorizedCifsAccount;

    private final KafkaSender kafkaSender;
    private final ObjectMapper objectMapper;
    private final Manila manila;
    private final NetApp netApp;


    /**
     * Used for create and extend, which have no pre-delete backup.
     */
    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand reqCommand) throws JsonProcessingException {
        trackingShareThenPublishEvent(requestEntity, responseEntity, reqCommand, Optional.empty());
    }


    public void trackingShareThenPublishEvent(RequestEntity<String> requestEntity, ResponseEntity<String> responseEntity, ReqCommand reqCommand, Optional<Share> optBackupShareInfoForDelete) throws JsonProcessingException {
        String path = requestEntity.getUrl().getPath();
        String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
        String projectId = null;
        String shareId = null;
        // A create path carries no share id, so both ids come from the response body. Extend and
        // delete parse the path instead: "/share/v2/p1/shares/s1/action" gives p1 at index 3 and
        // s1 at index 5.
        switch (reqCommand) {
            case CREATE_SHARE:
                ShareDto shareDto = objectMapper.readValue(responseEntity.getBody(), ShareDto.class);
                projectId = shareDto.getShare().getProjectId();
                shareId = shareDto.getShare().getId();
                break;
            case EXTEND_SHARE:
            case DELETE_SHARE:
                String [] pathAry = path.split("/");
                projectId = pathAry[3];
                shareId = pathAry[5];
                break;
            // Any other command throws before a thread is started.
            default:
                log.error("UNKNOWN REQUEST COMMAND : {}", reqCommand);
                throw new InvalidStateException("UNKNOWN REQUEST COMMAND : " + reqCommand);
        }

        this.doTrackingAndPublish(projectId, token, shareId, reqCommand, optBackupShareInfoForDelete);
    }

    private void doTrackingAndPublish(String projectId, String token, String shareId, ReqCommand reqCommand, Optional<Share> optBackupShareInfoForDelete) {
        // Each tracked request gets its own unpooled thread, and the caller's token is reused for
        // every poll, so it must stay valid until the share settles.
        Thread netAppClientThread = new Thread(
                () -> {
                    try {
                        Share share;
                        do {
                            // Polls every 500 ms with no upper limit; the loop ends only on
                            // available, error or extending_error, an exception, or a delete whose
                            // status turns null.
                            Thread.sleep(500);
                            share = manila.fetchShare(projectId, token, shareId);

                            // Reaching available ends tracking. A create publishes per flag, an
                            // extend always publishes QosModified because the caller already
                            // checked the QoS flag, and a delete that returns to available
                            // publishes nothing.
                            if ("available".equals(share.getStatus())) {
                                switch (reqCommand) {
                                    case CREATE_SHARE:
                                        if ("TRUE".equals(usingOsGwQos.toUpperCase())) {
                                            VolumePlaced volumePlaced = new VolumePlaced();
                                            // If the export location is missing or has no
                                            // share-name suffix, this throws; the outer catch logs
                                            // it, and no create event is published, the CIFS one
                                            // included.
                                            volumePlaced.setShareName(getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                            volumePlaced.setShareType(share.getShareType());
                                            volumePlaced.setSize(share.getSize());
                                            kafkaSender.pub(volumePlaced);
                                            log.info(">>>>> QoS 반영을 위한 Message PUB 완료: {}", volumePlaced);
                                        }
                                        // The protocol must be exactly "CIFS" here, while
                                        // autoCreateShareServerForCIFS upper-cases it first.
                                        if ("TRUE".equals(usingOsGwAuthorizedCifsAccount.toUpperCase()) && "CIFS".equals(share.getShareProto())) {
                                            CifsAccountPermitted cifsAccountPermitted = new CifsAccountPermitted();
                                            cifsAccountPermitted.setShareName(getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                            cifsAccountPermitted.setShareType(share.getShareType());
                                            kafkaSender.pub(cifsAccountPermitted);
                                            log.info(">>>>> CIFS 계정 권한 부여를 위한 Message PUB 완료: {}", cifsAccountPermitted);
                                        }
                                        break;
                                    case EXTEND_SHARE:
                                        QosModified qosModified = new QosModified();
                                        qosModified.setShareName(getShareName(share.getExportLocation()).orElseThrow(RuntimeException::new));
                                        qosModified.setShareType(share.getShareType());
                                        qosModified.setSize(share.getSize());
                                        kafkaSender.pub(qosModified);
                                        log.info(">>>>> QoS 변경을 위한 Message PUB 완료: {}", qosModified);
                                        break;
                                    case DELETE_SHARE:
                                        break;
                                }
                                return;
                            } else if (("error".equals(share.getStatus()) || "extending_error".equals(share.getStatus())) && reqCommand != ReqCommand.DELETE_SHARE) {
                                log.info(">>>>> Share 생성 에러 발생 확인(QoS 미적용) - share id: {}", shareId);
                                return;
                            }

                        } while (share.getStatus() != null || reqCommand != ReqCommand.DELETE_SHARE);

                        // Reached only by a delete whose fetched status has become null; the saved
                        // backup supplies the event fields.
                        optBackupShareInfoForDelete.ifPresent(backupShareInfoForDelete -> {
                                VolumeRemoved volumeRemoved = this.makeVolumeRemovedEvent(backupShareInfoForDelete);
                                kafkaSender.pub(volumeRemoved);
                                log.info(">>>>> QoS Policy 삭제를 위한 Message PUB 완료: {}", volumeRemoved);
                            });

                    } catch (HttpClientErrorException e) {
                        // 삭제된 Share 조회 시 에러 응답 = 삭제 완료
                        if (reqCommand == ReqCommand.DELETE_SHARE) {
                            optBackupShareInfoForDelete.ifPresent(backupShareInfoForDelete -> {
                                        VolumeRemoved volumeRemoved = this.makeVolumeRemovedEvent(backupShareInfoForDelete);
                                        kafkaSender.pub(volumeRemoved);
                                        log.info(">>>>> QoS Policy 삭제를 위한 Message PUB 완료: {}", volumeRemoved);
                                    });
                        } else {
                            // For create or extend, a 4xx reply ends tracking with only a log and
                            // no event.
                            log.error(e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        // Also catches InterruptedException from the sleep and the
                        // RuntimeException thrown when a share name can't be parsed.
                        log.error(e.getMessage(), e);
                    }
                });
        // start() returns at once, so the HTTP response is not held up by tracking.
        netAppClientThread.start();
    }

    /**
     * svmName carries the share server id from the backup, which is null if neither the fetch nor
     * the network lookup found one.
     */
    private VolumeRemoved makeVolumeRemovedEvent(Share backupShareInfo) {
        VolumeRemoved volumeRemoved =  new VolumeRemoved();
        volumeRemoved.setShareName(getShareName(backupShareInfo.getExportLocation()).orElseThrow(RuntimeException::new));
        volumeRemoved.setShareType(backupShareInfo.getShareType());
        volumeRemoved.setSvmName(backupShareInfo.getShareServerId());
        return volumeRemoved;
    }

    /**
     * Takes the trailing "share..." segment of an export path: "host:/vol/share_ab12-cd" gives
     * "share_ab12-cd", and a path ending in "/" gives an empty Optional. The pattern is compiled
     * on every call.
     */
    private Optional<String> getShareName(String sharePath) {
        if (sharePath == null) {
            return Optional.empty();
        }

        Matcher matcher = Pattern.compile("share[\\w-]+$")
                .matcher(sharePath);
        if (matcher.find()) {
            return Optional.of(matcher.group());
        }
        return Optional.empty();
    }


    /**
     * Runs before a share create is forwarded, and returns early unless the request asks for CIFS.
     */
    public void autoCreateShareServerForCIFS(RequestEntity<String> requestEntity) throws Exception {
        String path = requestEntity.getUrl().getPath();

        ReqCreateShareDto reqCreateShareDto = objectMapper.readValue(requestEntity.getBody(), ReqCreateShareDto.class);
        String shareProto = reqCreateShareDto.getShare().getShareProto();
        // The protocol comparison ignores case, so "cifs" also takes this path.
        if (!"CIFS".equals(shareProto.toUpperCase())) {
            return;
        }
        String shareNetworkId = reqCreateShareDto.getShare().getShareNetworkId();
        String shareTypeName = reqCreateShareDto.getShare().getShareType();
        // For "/share/v2/p1/shares", index 3 gives the project id p1.
        String [] pathAry = path.split("/");
        String token = requestEntity.getHeaders().getFirst("X-Auth-Token");
        String projectId = pathAry[3];

        // Only active servers count, so a server that exists but is not yet active also triggers
        // the temporary share.
        Optional<ShareServer> optionalShareServer = manila.getShareServer(shareNetworkId);
        if (!optionalShareServer.isPresent()) {
            // The temporary share has an empty name and description and uses the caller's token,
            // project and share type.
            log.info(">>>>> Share Server 없는 상태에서 최초 CIFS 생성건 발생: share name {}", reqCreateShareDto.getShare().getName());
            //Share Server 생성
            // Creating a 1 GB NFS share on the network makes the backend create a share server;
            // the share is then deleted, leaving the server behind.
            String dummyShareId = manila.createShare(projectId, token, "", "", "NFS", shareTypeName, 1, shareNetworkId);

            log.info(">>>>> Share Server 생성을 위한 임시 NFS 생성 중...");
            Share share;
            do {
                // Polls until the dummy share is available or in error; an errored dummy is deleted
                // too, and the share server check below fails the request if no server was made.
                Thread.sleep(500);
                share = manila.fetchShare(projectId, token, dummyShareId);
                if ("available".equals(share.getStatus())) break;
            } while(!"error".equals(share.getStatus()));
            log.info(">>>>> 임시 NFS 생성 완료");
            // The delete is not awaited; the share server is looked up straight after it.
            manila.deleteShare(projectId, token, dummyShareId);
            log.info(">>>>> 임시 NFS 삭제...");

        }

        //CIFS Server 생성 명령
        String shareServerId = manila.getShareServer(shareNetworkId)
                .orElseThrow(() -> new InvalidStateException("임시 NFS생성했으나, SVM 미생성됨"))
                .getId();
        log.info(">>>>> CIFS Server 생성 요청 TO Netapp G/W...");
        // Passes the share server id and the request's share type name to NetApp. An exception
        // from any step here reaches preProcessor's caller.
        netApp.createCifsServer(shareServerId, shareTypeName);
        log.info(">>>>> CIFS Server 생성 완료");

        log.info(">>>>> CIFS share 생성 처리 진행...");


    }


}
