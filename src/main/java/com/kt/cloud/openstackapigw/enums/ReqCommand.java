/*
 * Names three share operations: create, extend and delete.
 */
package com.kt.cloud.openstackapigw.enums;

public enum ReqCommand {
    CREATE_SHARE,
    EXTEND_SHARE,
    DELETE_SHARE
}
