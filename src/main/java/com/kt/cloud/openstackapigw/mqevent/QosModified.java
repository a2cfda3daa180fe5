/*
 * Event for a share's name, type and size; type defaults to the simple class name, so
 * KafkaSender's type header matches ONLY_ME.
 */
package com.kt.cloud.openstackapigw.mqevent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter @Setter
public class QosModified {
    public static final String ONLY_ME = "headers['type']=='QosModified'";

    private String shareName;
    private String shareType;
    private Integer size;
    private String type = QosModified.class.getSimpleName();
}
