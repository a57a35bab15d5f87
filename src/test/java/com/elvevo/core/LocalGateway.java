/*
 * Serves HTTP on a free loopback port for tests. Each request, on any path, has its path stored
 * and its URL-encoded body decoded into form. It then gets status 200 with whatever answer holds
 * at that moment. A test sets answer, points the client at url(), makes its call, reads path and
 * form, and closes the gateway to stop the server.
 */
package com.elvevo.core;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A gateway on 127.0.0.1 for tests: it records the last request's path and form fields and
 * answers with the JSON it is given.
 */
public class LocalGateway implements AutoCloseable {
    private final HttpServer server;
    /**
     * Read at each request, so a change applies to the next answer sent.
     */
    public volatile String answer = "{}";
    /**
     * Stays null until the first request arrives.
     */
    public volatile String path;
    public final Map<String, String> form = new HashMap<>();

    public LocalGateway() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Cleared per request, so form shows only the last request's fields.
                form.clear();
                for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
                    // Limit 2 keeps any '=' inside the value, and a pair without '=' maps to an
                    // empty value. An empty body still leaves one entry, an empty key with an
                    // empty value.
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can differ from the string's length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
