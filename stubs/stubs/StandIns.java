/*
 * Starts the stand-ins of the servers the gateway talks to: an embedded Kafka broker (the real
 * one, from spring-kafka-test) and one HTTP server for the Keystone identity stand-in, the Manila
 * stand-in and the NetApp gateway stand-in. Run: mvn -B test-compile exec:java
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

public class StandIns {
    public static final String TOPIC = "share-events";
    static final ObjectMapper JSON = new ObjectMapper();

    public final Identity identity = new Identity();
    public final ManilaStub manila = new ManilaStub(identity);
    public final NetAppGatewayStub netApp = new NetAppGatewayStub(manila);
    public String kafkaBrokers;
    public int port;

    public static void main(String[] args) throws Exception {
        start(8786, 9092);
    }

    /** Port 0 asks for a free one. */
    public static StandIns start(int httpPort, int kafkaPort) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaZKBroker(1, false, TOPIC).kafkaPorts(kafkaPort);
        kafka.afterPropertiesSet();
        StandIns standIns = new StandIns();
        standIns.kafkaBrokers = kafka.getBrokersAsString();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        server.createContext("/v3/auth/tokens", standIns.identity::handle);
        server.createContext("/v2/", standIns.manila::handle);
        server.createContext("/cifs-servers", standIns.netApp::handle);
        server.start();
        standIns.port = server.getAddress().getPort();
        standIns.netApp.consume(standIns.kafkaBrokers, TOPIC);
        System.out.printf("stand-ins: http://localhost:%d, Kafka %s%n", standIns.port, standIns.kafkaBrokers);
        return standIns;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> read(HttpExchange exchange) throws IOException {
        return JSON.readValue(exchange.getRequestBody(), Map.class);
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
