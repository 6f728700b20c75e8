package com.E.L.I.lab.dev3939.andapps101;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for tests: serves the bodies put under a path, 404 for any other path. It answers one
 * request at a time; a stalled path sends part of its body, then holds the server until it is closed.
 */
public class TestHttpServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> stalled = new ConcurrentHashMap<>();
    private final CountDownLatch closing = new CountDownLatch(1);

    public TestHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            Integer sent = stalled.get(exchange.getRequestURI().getPath());
            if (sent != null) {
                exchange.sendResponseHeaders(200, 2L * sent);
                exchange.getResponseBody().write(new byte[sent]);
                exchange.getResponseBody().flush();
                try {
                    closing.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    public String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves half of a body of 2 * bytes under path, then stalls until the server is closed. */
    public String stall(String path, int bytes) {
        stalled.put(path, bytes);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        closing.countDown();
        server.stop(0);
    }
}
