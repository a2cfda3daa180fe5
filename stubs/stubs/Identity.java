/*
 * Stand-in for the OpenStack identity service (Keystone): POST /v3/auth/tokens issues a fresh
 * token in the X-Subject-Token header and remembers it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Identity {
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    void handle(HttpExchange exchange) throws IOException {
        // Any credentials pass, unlike Keystone, which answers 401.
        exchange.getRequestBody().readAllBytes();
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        exchange.getResponseHeaders().set("X-Subject-Token", token);
        StandIns.send(exchange, 201, Map.of("token", Map.of("issued", tokens.size())));
    }
}
