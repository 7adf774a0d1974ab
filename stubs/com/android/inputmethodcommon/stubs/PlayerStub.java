/*
 * Stand-in for the emulator player's HTTP endpoint /player/ime: a server on 127.0.0.1, on a free
 * port, that answers each POST with an empty JSON object and keeps the body it got.
 */
package com.android.inputmethodcommon.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PlayerStub {
    private static HttpServer server;
    private static final List<String> bodies = new ArrayList<>();

    private PlayerStub() {
    }

    /** Starts the server once and returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/player/ime", exchange -> {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (bodies) {
                    bodies.add(body);
                }
                final byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Hands over the bodies got since the last call. */
    public static List<String> take() {
        synchronized (bodies) {
            final List<String> taken = new ArrayList<>(bodies);
            bodies.clear();
            return taken;
        }
    }
}
