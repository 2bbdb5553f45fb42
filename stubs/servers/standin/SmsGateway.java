/*
 * Stand-in for the SMS gateway (settings.xml sms_gateway_url, http://127.0.0.1:8025/send):
 * POST /send with the form fields to and message answers {"status":"sent"} and keeps the message;
 * GET /messages lists every message kept, so a run reads the text as a person reads the SMS.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsGateway {

    public static class Message {
        public final String to;
        public final String message;

        Message(String to, String message) {
            this.to = to;
            this.message = message;
        }
    }

    private final HttpServer server;
    private final List<Message> messages = new ArrayList<>();

    private SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static SmsGateway start(int port) throws IOException {
        return new SmsGateway(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Every message kept, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** The texts sent to one number, oldest first. */
    public synchronized List<String> messagesTo(String to) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            if (message.to.equals(to)) {
                texts.add(message.message);
            }
        }
        return texts;
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/send")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String to = form.get("to");
            String text = form.get("message");
            if (to == null || to.isEmpty() || text == null) {
                send(exchange, 400, new JSONObject().put("status", "failed").put("detail", "to and message are required"));
                return;
            }
            synchronized (this) {
                messages.add(new Message(to, text));
            }
            send(exchange, 200, new JSONObject().put("status", "sent"));
        } else if (method.equals("GET") && path.equals("/messages")) {
            JSONArray list = new JSONArray();
            for (Message message : messages()) {
                list.put(new JSONObject().put("to", message.to).put("message", message.message));
            }
            send(exchange, 200, list);
        } else {
            send(exchange, 404, new JSONObject().put("status", "failed").put("detail", "not found"));
        }
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
