package com.kt.cloud.openstackapigw.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class KafkaSender {
    private final KafkaTemplate<String, Object> kafkaTemplate;
    private final ObjectMapper objectMapper;

    @Value("${kt.kafka.topic}")
    private String topic;


    /**
     * Publishes the event as JSON with a "type" header equal to its type field, which the
     * consumers route on (see each event's ONLY_ME).
     */
    public void pub(Object event) {
        ProducerRecord<String, Object> record = new ProducerRecord<>(topic, event);
        // The header comes from the serialized "type" field; an event without one gets a header
        // that no ONLY_ME filter matches.
        String type = objectMapper.valueToTree(event).path("type").asText();
        record.headers().add("type", type.getBytes(StandardCharsets.UTF_8));
        // The send is not awaited, so a failed publish is not seen by the caller.
        kafkaTemplate.send(record);
    }
}
