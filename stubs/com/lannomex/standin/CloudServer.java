package com.lannomex.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the lock maker's cloud key service of locks sold through Taobao
 * (https://cloud.example/api/bcmcommon/ asked by TaobaoAuthFragment, and
 * https://cloud.vendor.example/api/bcmcommon/ asked by LockInfoFragment), a licence server: like a
 * licence server's stand-in, it always refuses. An HTTP server on 127.0.0.1, on a free port, taking
 * form POSTs under /api/bcmcommon/: GetHomeLockKey answers every request {resultCode: 1, message}
 * with the reason in message; it gives no key, so no lock ever reports one taken (HomeLockOk). The
 * app is pointed at it by the setting CLOUDSERVER (shared preferences ANLOCKSHARE) set to address().
 */
public class CloudServer {
    private final HttpServer server;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/bcmcommon/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestURI().getPath().endsWith("/GetHomeLockKey")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", 1);
        reply.addProperty("message", "this service gives no keys");
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** The service's address, as the app's CLOUDSERVER setting takes it. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/bcmcommon/";
    }

    public void stop() {
        server.stop(0);
    }
}
