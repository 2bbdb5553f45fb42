/*
 * Stand-in for the Shmart (Transerv) payment gateway that the client in com.garlerix/com.utils
 * calls (settings.xml shmart_sandbox_url and shmart_live_url, http://127.0.0.1:8040). It holds one
 * merchant, the one settings.xml names, and the gateway orders made for it:
 * - POST /pay/mobilesdk/v1/createorder (Basic auth of the merchant, body email, mobileNo,
 *   total_amount, merchant_refID) makes an order and answers {"status":"Success", "message",
 *   "merchant_refID", "shmart_refID"}; a bad order answers "Failed", bad credentials 401.
 * - GET /pay/iframe/pay/initiate/<merchant_id>/<merchant_refID> is the checkout page. It takes no
 *   payment: it redirects to the return page .../MOBILESDK_CHECKOUT?status=1&... (the 16 fields
 *   the client reads, in its order) with status_msg "Transaction failed". Only a test may call
 *   setPaid(true); then the checkout answers status=0, "Transaction successful".
 * - GET /pay/mobilesdk/v1/MOBILESDK_CHECKOUT shows the outcome.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShmartServer {

    public static final String MERCHANT_ID = "local-merchant";
    public static final String MERCHANT_USERNAME = "local-merchant-user";
    public static final String MERCHANT_PASSWORD = "local-merchant-pass";

    private final HttpServer server;
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();   // merchant_refID -> order
    private int nextRef = 1;
    private boolean paid;

    private ShmartServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static ShmartServer start(int port) throws IOException {
        return new ShmartServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Test switch: true makes the checkout answer as paid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The gateway order of that merchant reference (status created, failed or paid), or null. */
    public synchronized JSONObject order(String merchantRefId) {
        try {
            return orders.containsKey(merchantRefId) ? new JSONObject(orders.get(merchantRefId).toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (method.equals("POST") && path.equals("/pay/mobilesdk/v1/createorder")) {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", new JSONObject().put("status", "Failed").put("message", "Unauthorized").toString());
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String ref = body.optString("merchant_refID");
            String problem = null;
            BigDecimal amount = null;
            try {
                amount = new BigDecimal(body.optString("total_amount"));
            } catch (NumberFormatException e) {
                problem = "Invalid total_amount";
            }
            if (problem == null && amount.signum() <= 0) {
                problem = "Invalid total_amount";
            } else if (ref.isEmpty() || orders.containsKey(ref)) {
                problem = "Invalid merchant_refID";
            } else if (body.optString("mobileNo").isEmpty()) {
                problem = "mobileNo is required";
            }
            if (problem != null) {
                send(exchange, 200, "application/json", new JSONObject().put("status", "Failed").put("message", problem).toString());
                return;
            }
            JSONObject order = new JSONObject()
                    .put("merchant_refID", ref)
                    .put("shmart_refID", "SH" + (nextRef++))
                    .put("email", body.optString("email"))
                    .put("mobileNo", body.getString("mobileNo"))
                    .put("total_amount", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .put("status", "created");
            orders.put(ref, order);
            send(exchange, 200, "application/json", new JSONObject().put("status", "Success").put("message", "Order created")
                    .put("merchant_refID", ref).put("shmart_refID", order.getString("shmart_refID")).toString());
        } else if (method.equals("GET") && path.startsWith("/pay/iframe/pay/initiate/")) {
            String[] parts = path.substring("/pay/iframe/pay/initiate/".length()).split("/");
            JSONObject order = parts.length == 2 && parts[0].equals(MERCHANT_ID) ? orders.get(parts[1]) : null;
            if (order == null) {
                send(exchange, 404, "text/html", "<html><body>No such order</body></html>");
                return;
            }
            if (order.getString("status").equals("created")) {
                order.put("status", paid ? "paid" : "failed");
                order.put("completed", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
            }
            boolean ok = order.getString("status").equals("paid");
            String amount = order.getString("total_amount");
            String[][] fields = {
                    {"status", ok ? "0" : "1"},
                    {"shmart_refID", order.getString("shmart_refID")},
                    {"status_msg", ok ? "Transaction successful" : "Transaction failed"},
                    {"trans_completedTime", order.getString("completed")},
                    {"total_amount", amount},
                    {"merchant_checksum", sha256(MERCHANT_ID + "|" + order.getString("merchant_refID") + "|" + amount + "|" + MERCHANT_PASSWORD)},
                    {"transaction_mode", "WALLET"},
                    {"email", order.getString("email")},
                    {"trans_amount_pg", ok ? amount : "0.00"},
                    {"app_used", "transerv"},
                    {"merchant_refID", order.getString("merchant_refID")},
                    {"merchant_id", MERCHANT_ID},
                    {"checksum_method", "SHA256"},
                    {"mobileNo", order.getString("mobileNo")},
                    {"cardType", "WALLET"},
                    {"cardProvider", "TRANSERV"}};
            StringBuilder url = new StringBuilder(base + "/pay/mobilesdk/v1/MOBILESDK_CHECKOUT?");
            for (int i = 0; i < fields.length; i++) {
                url.append(i == 0 ? "" : "&").append(fields[i][0]).append('=').append(URLEncoder.encode(fields[i][1], "UTF-8"));
            }
            exchange.getResponseHeaders().set("Location", url.toString());
            send(exchange, 302, "text/html", "");
        } else if (method.equals("GET") && path.equals("/pay/mobilesdk/v1/MOBILESDK_CHECKOUT")) {
            boolean ok = String.valueOf(exchange.getRequestURI().getQuery()).startsWith("status=0");
            send(exchange, 200, "text/html", "<html><body>" + (ok ? "Transaction successful" : "Transaction failed") + "</body></html>");
        } else {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    private static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            return pair.equals(MERCHANT_USERNAME + ":" + MERCHANT_PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
