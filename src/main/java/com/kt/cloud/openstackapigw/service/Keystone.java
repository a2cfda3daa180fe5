/*
 * Obtains a project-scoped token from Keystone with a user's name and password and wraps it in an
 * Admin. The body is built from nested immutable maps and serialized with the injected
 * ObjectMapper; the call itself carries no token.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.model.Admin;
import com.kt.cloud.openstackapigw.openstack.OpenStackApiClient;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class Keystone {
    private final ObjectMapper objectMapper;

    @Value("${kt.openstack.endpoint-identity}")
    private String endpointIdentity;


    /**
     * Keystone v3 password authentication scoped to the project; the token comes back in the
     * X-Subject-Token header.
     */
    public Admin authProjectScope(String name, String password, String projectId) throws JsonProcessingException {
        // Map.of rejects null values with NullPointerException, so a null name, password or
        // projectId fails before any request; the user is sought in the domain with id default.
        Map<String, Object> user = Map.of("name", name, "password", password, "domain", Map.of("id", "default"));
        Map<String, Object> auth = Map.of(
                "identity", Map.of("methods", List.of("password"), "password", Map.of("user", user)),
                "scope", Map.of("project", Map.of("id", projectId)));
        // Bad credentials answer 401, which throws from request(); a success lacking the header
        // would leave scopeToken null.
        String scopeToken = OpenStackApiClient.builder()
                .uri(endpointIdentity + "/v3/auth/tokens")
                .httpMethod(HttpMethod.POST)
                .jsonBody(objectMapper.writeValueAsString(Map.of("auth", auth)))
                .build()
                .request()
                .getHeaders().getFirst("X-Subject-Token");
        return Admin.builder().scopeToken(scopeToken).build();
    }
}
