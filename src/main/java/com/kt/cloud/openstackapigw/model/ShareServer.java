/*
 * Read-only share server record with the four fields of ShareServerListDto.ShareServersItem.
 */
package com.kt.cloud.openstackapigw.model;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
@Builder
public class ShareServer {
    private String id;
    private String projectId;
    private String shareNetworkId;
    private String status;
}
