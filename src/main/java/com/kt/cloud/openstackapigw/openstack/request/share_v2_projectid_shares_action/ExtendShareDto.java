package com.kt.cloud.openstackapigw.openstack.request.share_v2_projectid_shares_action;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of a share extend action: {"os-extend": {"new_size": N}}.
 */
@Getter @Setter
public class ExtendShareDto {
    /**
     * Without these annotations the keys would serialize as osExtend and newSize.
     */
    @JsonProperty("os-extend")
    private OsExtend osExtend;

    @Getter @Setter
    public static class OsExtend {
        @JsonProperty("new_size")
        private Integer newSize;
    }
}
