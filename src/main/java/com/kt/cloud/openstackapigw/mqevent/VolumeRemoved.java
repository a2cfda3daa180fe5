/*
 * Event published when a share is deleted; ONLY_ME is a header expression that matches messages
 * whose type header equals VolumeRemoved.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter @Setter
public class VolumeRemoved {
    public static final String ONLY_ME = "headers['type']=='VolumeRemoved'";

    private String shareName;
    private String shareType;
    private String svmName;
    private String type = VolumeRemoved.class.getSimpleName();
}
