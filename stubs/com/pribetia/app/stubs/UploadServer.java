// Stand-in for the app backend's token endpoint and Qiniu's upload endpoint, which can't be had
// here: one small HTTP server on a free port of 127.0.0.1. It remembers the tokens it issued and
// keeps the files it stored, by key, in memory.
package com.pribetia.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public class UploadServer {
    private static final Pattern FIELD_NAME = Pattern.compile("; name=\"([^\"]*)\"");
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/qiniu_meta", exchange -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, "{\"uptoken\":\"" + token + "\"}");
        });
        server.createContext("/", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the multipart form: with an issued token, its key and file, it stores the file. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = new HashMap<>();
        String boundary = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type"))
                .parameter("boundary");
        try (MultipartReader reader = new MultipartReader(
                Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher name = FIELD_NAME.matcher(part.headers().get("Content-Disposition"));
                if (name.find()) {
                    fields.put(name.group(1), part.body().readByteArray());
                }
            }
        }
        byte[] token = fields.get("token");
        byte[] key = fields.get("key");
        // Checks only that the token was issued by this server; a real Qiniu upload token is
        // signed and carries a deadline, and neither is checked here.
        if (token == null || !tokens.contains(new String(token, StandardCharsets.UTF_8))) {
            respond(exchange, 401, "{\"error\":\"bad token\"}");
        } else if (key == null || !fields.containsKey("file")) {
            respond(exchange, 400, "{\"error\":\"key and file are required\"}");
        } else {
            String storedKey = new String(key, StandardCharsets.UTF_8);
            files.put(storedKey, fields.get("file"));
            // Replies with the key alone, while Qiniu's form upload reply also carries the file's
            // hash.
            respond(exchange, 200, "{\"key\":" + JSONObject.quote(storedKey) + "}");
        }
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
