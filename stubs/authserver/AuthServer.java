package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the auth server that JZAuth registers with and takes tokens from; the real one
 * can't be had here. It keeps the registered clients in memory:
 * POST /client/register stores clientId, clientSecret and clientScope from the JSON body and
 * answers {"result","desc"}; POST /oauth/token?grant_type=client_credentials checks the Basic
 * credentials and answers a fresh {"access_token","expires_time","scope"}.
 */
public class AuthServer {
    private final HttpServer server;
    private final long tokenLifetimeMillis;
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AuthServer(int port, long tokenLifetimeSeconds) throws IOException {
        this.tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/client/register", this::register);
        server.createContext("/oauth/token", this::token);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port (10010) and the token lifetime in seconds (7200). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10010;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 7200;
        System.out.println("Auth server stand-in at " + new AuthServer(port, lifetime).url()
                + ", tokens live " + lifetime + " s");
    }

    private void register(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply.put("result", 0).put("desc", "registered");
            for (String field : new String[]{"clientId", "clientSecret", "clientName"}) {
                if (body.isNull(field) || body.getString(field).isEmpty()) {
                    reply.put("result", 400).put("desc", field + " is missing");
                    break;
                }
            }
            if (reply.getInt("result") == 0) {
                clients.put(body.getString("clientId"), body);
            }
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("result", 400, "desc", "body is not JSON: " + e.getMessage()));
        }
        send(exchange, 200, reply.toString());
    }

    private void token(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = {"", ""};
        if (authorization != null && authorization.startsWith("Basic ")) {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
        }
        JSONObject client = clients.get(credentials[0]);
        if (client == null || credentials.length < 2 || !credentials[1].equals(client.optString("clientSecret"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else if (!"grant_type=client_credentials".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else {
            byte[] token = new byte[24];
            random.nextBytes(token);
            JSONObject reply = new JSONObject(Map.of(
                    "access_token", Base64.getUrlEncoder().withoutPadding().encodeToString(token),
                    "expires_time", System.currentTimeMillis() + tokenLifetimeMillis,
                    "scope", client.optString("clientScope")));
            send(exchange, 200, reply.toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
