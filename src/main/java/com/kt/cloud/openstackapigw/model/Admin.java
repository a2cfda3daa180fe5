/*
 * Holds the project-scoped Keystone token that Keystone.authProjectScope builds.
 */
package com.kt.cloud.openstackapigw.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Admin {
    private String scopeToken;
}
