/*
 * Stand-in for the NetApp gateway: POST /cifs-servers creates a CIFS server on the SVM of one of
 * the Manila stand-in's share servers, and the events topic is consumed from Kafka, each event
 * printed and kept, as the storage side does with the gateway's events.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class NetAppGatewayStub {
    public record Event(String type, Map<String, Object> payload) {
    }

    private final ManilaStub manila;
    /** The CIFS servers created, each as {"svm_name", "share_type"}. */
    public final List<Map<String, Object>> cifsServers = new CopyOnWriteArrayList<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();

    NetAppGatewayStub(ManilaStub manila) {
        this.manila = manila;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> cifsServer = StandIns.read(exchange);
        Object svmName = cifsServer.get("svm_name");
        if (manila.servers.values().stream().noneMatch(server -> server.get("id").equals(svmName))) {
            StandIns.send(exchange, 404, Map.of("error", "no SVM " + svmName));
            return;
        }
        cifsServers.add(cifsServer);
        StandIns.send(exchange, 201, cifsServer);
    }

    @SuppressWarnings("unchecked")
    void consume(String brokers, String topic) {
        Thread consumer = new Thread(() -> {
            try (KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(Map.of(
                    ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers,
                    ConsumerConfig.GROUP_ID_CONFIG, "netapp-gw",
                    ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"), new StringDeserializer(), new StringDeserializer())) {
                kafkaConsumer.subscribe(List.of(topic));
                while (true) {
                    for (ConsumerRecord<String, String> record : kafkaConsumer.poll(Duration.ofMillis(200))) {
                        String type = new String(record.headers().lastHeader("type").value(), StandardCharsets.UTF_8);
                        System.out.printf("NetApp gateway got %s: %s%n", type, record.value());
                        events.add(new Event(type, StandIns.JSON.readValue(record.value(), Map.class)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        consumer.setDaemon(true);
        consumer.start();
    }
}
