/*
 * Each built instance makes one call: request() sends jsonBody with a JSON content type to uri
 * using httpMethod through one RestTemplate shared by all instances, adds X-Auth-Token only when a
 * token is set, and returns the raw string answer.
 */
package com.kt.cloud.openstackapigw.openstack;

import java.util.Objects;

import lombok.Builder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * One JSON call to an OpenStack API; a 4xx answer throws HttpClientErrorException.
 */
@Builder
public class OpenStackApiClient {
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    private final String uri;
    private final HttpMethod httpMethod;
    private final String token;
    private final String jsonBody;

    public ResponseEntity<String> request() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (Objects.nonNull(token)) {
            headers.set("X-Auth-Token", token);
        }
        // A 5xx answer also throws, as HttpServerErrorException, under RestTemplate's default
        // error handler.
        return REST_TEMPLATE.exchange(uri, httpMethod, new HttpEntity<>(jsonBody, headers), String.class);
    }
}
