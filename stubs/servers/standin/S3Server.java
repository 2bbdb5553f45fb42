/*
 * Stand-in for Amazon S3 (settings.xml s3_endpoint, http://127.0.0.1:9000), path-style:
 * PUT /<bucket>/<key> stores the body (decoding the SDK's "aws-chunked" signed chunks) and answers
 * ETag "<hex md5 of the body>"; GET and HEAD /<bucket>/<key> serve it back. Signatures are not
 * checked.
 *
 * It speaks HTTP/1.1 on a plain ServerSocket rather than com.sun.net.httpserver, whose Headers
 * rewrite "ETag" as "Etag": aws-android-sdk-s3 2.2.22 keeps response headers in a case-sensitive
 * map, finds no "ETag" and putObject fails. One request per connection (Connection: close).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class S3Server {

    private static class StoredObject {
        byte[] data;
        String etag;
        Date modified;
        Map<String, String> headers = new LinkedHashMap<>();   // content-type and x-amz-meta-*
    }

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private volatile boolean stopped;
    private final Map<String, StoredObject> objects = new LinkedHashMap<>();   // "bucket/key" -> object

    private S3Server(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptor = new Thread("s3-standin") {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        final Socket socket = serverSocket.accept();
                        if (stopped) {
                            // accepted while stop() was closing the listener
                            socket.close();
                            break;
                        }
                        Thread worker = new Thread("s3-standin-request") {
                            @Override
                            public void run() {
                                try {
                                    serve(socket);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static S3Server start(int port) throws IOException {
        return new S3Server(port);
    }

    /** Returns once the port is closed. */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "bucket/key" names of the objects stored, in the order first stored. */
    public synchronized List<String> keys() {
        return new ArrayList<>(objects.keySet());
    }

    /** The object's bytes, or null. */
    public synchronized byte[] get(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data.clone();
    }

    /** The content-type and x-amz-meta-* headers (lower case) the object was stored with, or null. */
    public synchronized Map<String, String> metadata(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : new LinkedHashMap<>(object.headers);
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length < 3) {
            return;
        }
        String method = requestLine[0];
        Map<String, String> headers = new LinkedHashMap<>();   // lower-case names
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String name = new URI(requestLine[1]).getPath().substring(1);
        if (name.indexOf('/') <= 0 || name.endsWith("/")) {
            error(out, method, 400, "InvalidRequest", "Path-style /<bucket>/<key> expected");
            return;
        }
        if (method.equals("PUT")) {
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                body = readHttpChunks(in);
            } else {
                body = readFully(in, headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0);
            }
            String encoding = headers.get("content-encoding");
            String sha = headers.get("x-amz-content-sha256");
            if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
                body = decodeAwsChunks(body);
            }
            // A Content-MD5 header is never compared with the body here, whereas S3 rejects a
            // mismatching upload with BadDigest.
            StoredObject object = new StoredObject();
            object.data = body;
            object.etag = "\"" + md5Hex(body) + "\"";
            object.modified = new Date();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Only content-type and x-amz-meta-* headers are kept, so headers such as
                // Cache-Control or Content-Disposition are dropped here, while S3 stores them and
                // returns them on GET and HEAD.
                if (header.getKey().equals("content-type") || header.getKey().startsWith("x-amz-meta-")) {
                    object.headers.put(header.getKey(), header.getValue());
                }
            }
            synchronized (this) {
                objects.put(name, object);
            }
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("ETag", object.etag);
            respond(out, method, 200, answer, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject object;
            synchronized (this) {
                object = objects.get(name);
            }
            // An unknown bucket also gets NoSuchKey here, since any bucket name is accepted on
            // PUT; S3 answers NoSuchBucket for a bucket that does not exist.
            if (object == null) {
                error(out, method, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            // Range and conditional headers such as If-None-Match are ignored, so the whole object
            // always comes back with 200; S3 honours them with 206 or 304.
            SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("ETag", object.etag);
            answer.put("Last-Modified", httpDate.format(object.modified));
            answer.put("Content-Type", object.headers.containsKey("content-type") ? object.headers.get("content-type") : "binary/octet-stream");
            for (Map.Entry<String, String> header : object.headers.entrySet()) {
                if (header.getKey().startsWith("x-amz-meta-")) {
                    answer.put(header.getKey(), header.getValue());
                }
            }
            respond(out, method, 200, answer, object.data);
        } else {
            // DELETE falls into this 405 answer, unlike S3, where deleting an object is allowed.
            error(out, method, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static void respond(OutputStream out, String method, int status, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!method.equals("HEAD")) {
            out.write(body);
        }
        out.flush();
    }

    private static void error(OutputStream out, String method, int status, String code, String message) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/xml");
        // RequestId is always 0 here; S3 gives each request its own id.
        respond(out, method, status, headers, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("body ended after " + read + " of " + length + " bytes");
            }
            read += n;
        }
        return data;
    }

    /** Reads an HTTP "Transfer-Encoding: chunked" body. */
    private static byte[] readHttpChunks(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String size = readLine(in);
            int semicolon = size.indexOf(';');
            int length = Integer.parseInt((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
            if (length == 0) {
                while (!readLine(in).isEmpty()) {
                    // trailers
                }
                return body.toByteArray();
            }
            body.write(readFully(in, length));
            readLine(in);
        }
    }

    /** Joins the data of "<hex size>;chunk-signature=...\r\n<data>\r\n" chunks, up to the empty one. */
    private static byte[] decodeAwsChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
