/*
 * Read from Manila's single-share answer; only the nested class uses snake_case, so
 * share_server_id, export_locations and project_id bind to its camelCase fields while the outer
 * share key matches as written.
 */
package com.kt.cloud.openstackapigw.openstack.response.share_v2_projectid_shares;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Manila's answer for one share: {"share": {...}}.
 */
@Getter @Setter
public class ShareDto {
    private Share share;

    @Getter @Setter
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Share {
        private String id;
        private String name;
        private String description;
        private Integer size;
        private String shareProto;
        private String shareType;
        private String status;
        private String shareServerId;
        private String shareNetworkId;
        private String exportLocation;
        /**
         * An answer without export_locations leaves this null; Jackson does not fill in an empty
         * list.
         */
        private List<String> exportLocations;
        private String projectId;
    }
}
