package com.kt.cloud.openstackapigw;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class OpenstackApigwApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpenstackApigwApplication.class, args);
    }

    /**
     * Manila's share API endpoint, handed to the services and the gateway controller by name.
     */
    @Bean
    public String endpointShare(@Value("${kt.openstack.endpoint-share}") String endpointShare) {
        // The value is used as given; one ending in "/" gives a doubled slash, since the
        // controller appends a path that starts with "/".
        return endpointShare;
    }
}
