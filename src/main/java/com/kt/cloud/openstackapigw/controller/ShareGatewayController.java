/*
 * The processor sees the incoming request first and may return a share; the request is then
 * rebuilt against endpointShare and sent, and the request, Manila's answer and that share go to
 * postProcessor before the reply. An exception from preProcessor ends the call before Manila is
 * reached.
 */
package com.kt.cloud.openstackapigw.controller;

import com.kt.cloud.openstackapigw.model.Share;
import com.kt.cloud.openstackapigw.service.CustomizingProcessor;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * Forwards every request under /share to Manila, with the customizing processor acting before
 * and after it; Manila's answer, errors included, goes back to the client as it came.
 */
@RequiredArgsConstructor
@RestController
public class ShareGatewayController {
    private final String endpointShare;
    private final CustomizingProcessor customizingProcessor;
    private final RestTemplate restTemplate = new RestTemplate();

    @RequestMapping("/share/**")
    public ResponseEntity<String> forward(RequestEntity<String> requestEntity) throws Exception {
        Optional<Share> optionalShare = customizingProcessor.preProcessor(requestEntity);

        URI url = requestEntity.getUrl();
        // Raw path and query keep their percent-encoding: /share/v2/p1/shares?limit=5 becomes
        // endpointShare + /v2/p1/shares?limit=5.
        String query = Objects.isNull(url.getRawQuery()) ? "" : "?" + url.getRawQuery();
        URI target = URI.create(endpointShare + url.getRawPath().substring("/share".length()) + query);
        ResponseEntity<String> responseEntity;
        try {
            // The caller's headers, X-Auth-Token included, go on to Manila unchanged.
            responseEntity = restTemplate.exchange(new RequestEntity<>(requestEntity.getBody(),
                    requestEntity.getHeaders(), requestEntity.getMethod(), target), String.class);
        } catch (RestClientResponseException e) {
            // Error statuses become an ordinary answer here, so postProcessor also sees failed
            // calls.
            responseEntity = ResponseEntity.status(e.getStatusCode())
                    .headers(e.getResponseHeaders())
                    .body(e.getResponseBodyAsString());
        }

        customizingProcessor.postProcessor(requestEntity, responseEntity, optionalShare);
        // Only status, Content-Type and body are copied back; Manila's other headers are dropped.
        return ResponseEntity.status(responseEntity.getStatusCode())
                .contentType(responseEntity.getHeaders().getContentType())
                .body(responseEntity.getBody());
    }
}
