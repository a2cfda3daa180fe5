/*
 * Mutable share record with builder, getters and setters, holding the fields of ShareDto.Share
 * except exportLocations and projectId; toString prints every field.
 */
package com.kt.cloud.openstackapigw.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter @Setter
@Builder
public class Share {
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
}
