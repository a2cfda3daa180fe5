/*
 * Event for a share's name, type and size; type defaults to the simple class name, matching the
 * header literal in ONLY_ME.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter @Setter
public class VolumePlaced {
    public static final String ONLY_ME = "headers['type']=='VolumePlaced'";

    private String shareName;
    private String shareType;
    private Integer size;
    private String type = VolumePlaced.class.getSimpleName();
}
