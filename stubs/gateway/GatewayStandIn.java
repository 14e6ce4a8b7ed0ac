/*
 * Stand-in for the payment gateway's servers, a billing service that cannot be had here. It runs on
 * a local port (baseUrl()); the SDK is pointed at it by the system property "valdano.sdk.baseUrl".
 * It answers from what each request holds: event batches with a known order token or a valid
 * checksum are taken, the config of a merchant it was given is served, a payment is answered by its
 * payment mode (a UPI intent URL, a collect request, or a pay page to redirect to), a user's saved
 * instruments are answered once the user has linked them, else a consent is asked for, and every
 * request is kept for inspection.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayStandIn implements AutoCloseable {
    /** A request as the stand-in received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final Pattern CONFIG = Pattern.compile("/apis/pg-meta/apis/sdk/v3/merchants/([^/]+)/config");

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, String> linked = new ConcurrentHashMap<>();
    private volatile long delayMs;

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        return received;
    }

    /** Creates an order, as the merchant's server does, and returns its token. */
    public String createOrder(String orderId) {
        String token = "token-" + UUID.randomUUID();
        orders.put(token, orderId);
        return token;
    }

    /** The sdkStartupConfig that the merchant's config call answers. */
    public void setMerchantConfig(String merchantId, String sdkStartupConfig) {
        configs.put(merchantId, sdkStartupConfig);
    }

    /** The instruments (a JSON array) that the user of mappingId has linked. */
    public void linkInstruments(String mappingId, String instruments) {
        linked.put(mappingId, instruments);
    }

    /** Makes every later answer wait this long, as a slow gateway does. */
    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((key, values) -> headers.put(key.toLowerCase(), values.get(0)));
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(exchange.getRequestMethod(), path, headers, body));
        try {
            Thread.sleep(delayMs);
            answer(exchange, path, headers, body);
        } catch (Exception e) {
            send(exchange, 400, "{\"success\":false,\"code\":\"BAD_REQUEST\"}");
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> headers, String body) throws Exception {
        Matcher config = CONFIG.matcher(path);
        if (path.endsWith("/apis/pg-ingestion/client/v1/events/batch")) {
            if (orderOf(headers) == null) {
                unauthorized(exchange);
                return;
            }
            int count = new JSONObject(body).getJSONArray("events").length();
            send(exchange, 200, new JSONObject().put("success", true).put("ingested", count));
        } else if (path.endsWith("/apis/pg-ingestion/apis/sdk/v3/event")) {
            String request = new JSONObject(body).getString("request");
            String appId = headers.getOrDefault("x-app-id", "");
            if (!hex(sha256(request + "/apis/sdk/v3/event" + appId)).equals(headers.get("x-sdk-checksum"))) {
                send(exchange, 401, new JSONObject().put("success", false).put("code", "CHECKSUM_MISMATCH"));
                return;
            }
            String events = new String(Base64.getDecoder().decode(request), StandardCharsets.UTF_8);
            send(exchange, 200, new JSONObject().put("success", true).put("ingested", new JSONObject(events).getJSONArray("events").length()));
        } else if (config.matches() && "GET".equals(exchange.getRequestMethod())) {
            String startup = configs.get(config.group(1));
            if (startup == null) {
                send(exchange, 404, new JSONObject().put("code", "MERCHANT_NOT_FOUND"));
                return;
            }
            send(exchange, 200, new JSONObject().put("code", "SUCCESS")
                    .put("data", new JSONObject().put("sdkStartupConfig", new JSONObject(startup))));
        } else if (path.endsWith("/payments/v2/sdk/saved-instruments")) {
            if (orderOf(headers) == null) {
                unauthorized(exchange);
                return;
            }
            String mappingId = new JSONObject(body).getString("mappingId");
            String instruments = linked.get(mappingId);
            send(exchange, 200, instruments == null
                    ? new JSONObject().put("type", "CONSENT_REQUIRED").put("intentUrl", (path.startsWith("/apis/pg-sandbox/")
                            ? "ppesim" : "ppe") + "://linkinstruments?mappingId=" + mappingId)
                    : new JSONObject().put("type", "SAVED_INSTRUMENTS").put("instrumentList", new JSONArray(instruments)));
        } else if (path.endsWith("/checkout/v2/sdk/order")) {
            String orderId = orderOf(headers);
            if (orderId == null) {
                unauthorized(exchange);
                return;
            }
            JSONObject mode = new JSONObject(body).getJSONObject("paymentMode");
            send(exchange, 200, payment(orderId, mode.getString("type"), "")
                    .put("paymentModeType", mode.getString("type")));
        } else if (path.startsWith("/apis/hermes/") || path.startsWith("/apis/pg-sandbox/")) {
            // Any non-empty x-verify is accepted here: unlike the event route above, this route
            // computes and compares no checksum.
            if (headers.getOrDefault("x-verify", "").isEmpty()) {
                send(exchange, 401, new JSONObject().put("success", false).put("code", "CHECKSUM_MISSING"));
                return;
            }
            JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(
                    new JSONObject(body).getString("request")), StandardCharsets.UTF_8));
            JSONObject instrument = request.getJSONObject("paymentInstrument");
            JSONObject response = payment(request.getString("merchantTransactionId"), instrument.getString("type"),
                    "&am=" + request.getInt("amount"));
            send(exchange, 200, new JSONObject().put("success", response.getBoolean("success"))
                    .put("code", response.optString("code", "PAYMENT_INITIATED"))
                    .put("data", new JSONObject().put("instrumentResponse", response.put("type", instrument.getString("type")))));
        } else {
            send(exchange, 404, new JSONObject().put("success", false).put("code", "NOT_FOUND"));
        }
    }

    /** The answer to paying orderId by the payment mode of the given type. */
    private static JSONObject payment(String orderId, String type, String amount) throws Exception {
        JSONObject answer = new JSONObject().put("success", true);
        switch (type) {
            case "UPI_INTENT":
            case "PPE_INTENT":
                return answer.put("intentUrl", "upi://pay?pa=merchant@upi&tr=" + orderId + amount + "&cu=INR");
            case "UPI_COLLECT":
                return answer;
            case "PAY_PAGE":
            case "PAY_PAGE_REDIRECT":
            case "NET_BANKING":
                String url = "https://mercury.valdano.com/transact/" + orderId;
                return answer.put("redirectUrl", url).put("redirectInfo", new JSONObject().put("url", url));
            default:
                return new JSONObject().put("success", false).put("code", "PAYMENT_MODE_NOT_SUPPORTED");
        }
    }

    /** The order whose token the request carries ("Bearer t", "O-Bearer t" or a bare "t"), or null. */
    private String orderOf(Map<String, String> headers) {
        String authorization = headers.getOrDefault("authorization", "");
        return orders.get(authorization.substring(authorization.indexOf(' ') + 1));
    }

    private static void unauthorized(HttpExchange exchange) throws IOException {
        send(exchange, 401, "{\"success\":false,\"code\":\"UNAUTHORIZED\"}");
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
