/*
 * Serialized as the create-share body; snake_case naming on the nested class turns shareProto into
 * share_proto and shareNetworkId into share_network_id, while the outer key share needs no
 * renaming.
 */
package com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_post;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of a share create request: {"share": {...}}.
 */
@Getter @Setter
public class ReqCreateShareDto {
    private Share share;

    @Getter @Setter
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Share {
        private String name;
        private String shareProto;
        private String shareNetworkId;
        private String shareType;
    }
}
