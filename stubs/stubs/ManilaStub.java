/*
 * Stand-in for OpenStack Manila's share API under /v2/{project_id}. A share settles about a
 * second after each change; one larger than the stand-in backend's capacity turns error. A share
 * network gets its share server when its first share lands.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ManilaStub {
    /** Backend capacity; a test may lower it to make shares fail. */
    public volatile int capacityGb = 100;

    private final Identity identity;
    private final ScheduledExecutorService settler = Executors.newSingleThreadScheduledExecutor();
    final Map<String, Map<String, Object>> shares = new ConcurrentHashMap<>();
    /** Every share created, deleted ones included. */
    public final List<Map<String, Object>> created = new CopyOnWriteArrayList<>();
    /** Share servers by share network id. */
    public final Map<String, Map<String, Object>> servers = new ConcurrentHashMap<>();

    ManilaStub(Identity identity) {
        this.identity = identity;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        // "/v2/{project}/shares/{id}/action" splits to ["", "v2", project, "shares", id, "action"]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = exchange.getRequestMethod() + " "
                + String.join("/", Arrays.copyOfRange(path, 3, path.length)).replaceFirst("^shares/[^/]+", "shares/{id}");
        // A share is looked up by id alone, whatever project the path names, where Manila gives a
        // non-admin 404 for another project's share.
        Map<String, Object> share = path.length > 4 ? shares.get(path[4]) : null;
        // Any token passes on the other routes, where Manila answers 401 to one Keystone does not
        // accept.
        if (token == null) {
            StandIns.send(exchange, 401, Map.of("error", "X-Auth-Token is missing"));
        } else if (route.equals("GET share-servers")) {
            boolean admin = identity.tokens.contains(token);
            StandIns.send(exchange, admin ? 200 : 403, admin ? Map.of("share_servers", servers.values()) : Map.of("error", "admin only"));
        } else if (route.equals("POST shares")) {
            StandIns.send(exchange, 202, Map.of("share", create(path[2], StandIns.read(exchange))));
        } else if (route.equals("GET shares")) {
            // Full records are listed here, while Manila's GET shares gives only id, name and
            // links and leaves details to shares/detail.
            StandIns.send(exchange, 200, Map.of("shares", shares.values().stream().filter(s -> path[2].equals(s.get("project_id"))).toList()));
        } else if (share == null) {
            StandIns.send(exchange, 404, Map.of("error", "no share " + route));
        } else if (route.equals("GET shares/{id}")) {
            StandIns.send(exchange, 200, Map.of("share", share));
        } else if (route.equals("DELETE shares/{id}")) {
            share.put("status", "deleting");
            later(() -> shares.remove(path[4]));
            StandIns.send(exchange, 202, null);
        } else if (route.equals("POST shares/{id}/action")) {
            resize(exchange, share);
        } else {
            StandIns.send(exchange, 405, Map.of("error", route));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> create(String projectId, Map<String, Object> body) {
        Map<String, Object> request = (Map<String, Object>) body.get("share");
        String id = UUID.randomUUID().toString();
        String shareProto = String.valueOf(request.get("share_proto")).toUpperCase();
        int size = Integer.parseInt(String.valueOf(request.get("size")));
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("id", id);
        share.put("name", request.get("name"));
        share.put("description", request.get("description"));
        share.put("size", size);
        share.put("share_proto", shareProto);
        share.put("share_type", request.get("share_type"));
        share.put("status", "creating");
        share.put("share_server_id", null);
        share.put("share_network_id", request.get("share_network_id"));
        share.put("export_location", null);
        share.put("export_locations", List.of());
        share.put("project_id", projectId);
        shares.put(id, share);
        created.add(share);
        later(() -> {
            if (size > capacityGb) {
                share.put("status", "error");
                return;
            }
            if (request.get("share_network_id") instanceof String networkId) {
                servers.computeIfAbsent(networkId, n -> Map.of("id", UUID.randomUUID().toString(),
                        "project_id", projectId, "share_network_id", n, "status", "active"));
            }
            String name = "share_" + id.replace('-', '_');
            String exportLocation = "CIFS".equals(shareProto) ? "\\\\localhost\\" + name : "localhost:/" + name;
            share.put("export_location", exportLocation);
            share.put("export_locations", List.of(exportLocation));
            share.put("status", "available");
        });
        return share;
    }

    @SuppressWarnings("unchecked")
    private void resize(HttpExchange exchange, Map<String, Object> share) throws IOException {
        Map<String, Object> body = StandIns.read(exchange);
        String action = body.containsKey("os-extend") ? "os-extend" : body.containsKey("os-shrink") ? "os-shrink" : null;
        if (action == null) {
            StandIns.send(exchange, 400, Map.of("error", "unknown action " + body.keySet()));
            return;
        }
        // new_size is not checked against the current size, so an extend to a smaller size also
        // settles, where Manila answers 400.
        Object newSize = ((Map<String, Object>) body.get(action)).get("new_size");
        share.put("status", action.equals("os-extend") ? "extending" : "shrinking");
        later(() -> {
            share.put("size", Integer.parseInt(String.valueOf(newSize)));
            share.put("status", "available");
        });
        StandIns.send(exchange, 202, null);
    }

    private void later(Runnable change) {
        settler.schedule(() -> {
            synchronized (this) {
                change.run();
            }
        }, 1, TimeUnit.SECONDS);
    }
}
