/*
 * Read from Manila's share server listing; snake_case naming binds share_servers and each item's
 * project_id and share_network_id to these camelCase fields.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_share_servers;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Manila's share server list: {"share_servers": [...]}.
 */
@Getter @Setter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ShareServerListDto {
    /**
     * Stays null, not an empty list, when the answer has no share_servers key.
     */
    private List<ShareServersItem> shareServers;

    @Getter @Setter
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ShareServersItem {
        private String id;
        private String projectId;
        private String shareNetworkId;
        private String status;
    }
}
