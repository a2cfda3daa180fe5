/*
 * Asks the NetApp gateway's cifs-servers endpoint for a CIFS server, naming the share server id as
 * svm_name together with the share type; no token is sent and the answer body is discarded.
 */
package com.kt.cloud.openstackapigw.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.cloud.openstackapigw.openstack.OpenStackApiClient;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class NetApp {
    private final ObjectMapper objectMapper;

    @Value("${kt.netapp-gw.endpoint}")
    private String endpointNetappGw;


    /**
     * Creates a CIFS server on the SVM of the share server; an error answer throws.
     */
    public void createCifsServer(String shareServerId, String shareTypeName) throws JsonProcessingException {
        // Map.of throws NullPointerException if either argument is null, so nothing is sent then.
        OpenStackApiClient.builder()
                .uri(endpointNetappGw + "/cifs-servers")
                .httpMethod(HttpMethod.POST)
                .jsonBody(objectMapper.writeValueAsString(Map.of("svm_name", shareServerId, "share_type", shareTypeName)))
                .build()
                .request();
    }
}
