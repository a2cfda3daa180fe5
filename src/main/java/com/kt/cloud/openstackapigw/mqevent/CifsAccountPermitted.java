/*
 * Event for a share's name and type; type defaults to the simple class name, so KafkaSender's type
 * header equals the literal in ONLY_ME.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter @Setter
public class CifsAccountPermitted {
    public static final String ONLY_ME = "headers['type']=='CifsAccountPermitted'";

    private String shareName;
    private String shareType;
    private String type = CifsAccountPermitted.class.getSimpleName();
}
