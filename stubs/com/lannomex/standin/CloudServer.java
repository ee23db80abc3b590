package com.lannomex.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the lock maker's cloud key service of locks sold through Taobao
 * (https://cloud.example/api/bcmcommon/ asked by TaobaoAuthFragment, and
 * https://cloud.vendor.example/api/bcmcommon/ asked by LockInfoFragment): an HTTP server on
 * 127.0.0.1, on a free port, taking form POSTs under /api/bcmcommon/. It keeps what it knows in the
 * data file it is given (created empty if missing), one record a line:
 * <pre>
 * account NAME PASSWORD          a buyer's account
 * lock MAC DEVICEID KEY          a lock sold and its key (Base64)
 * ok MAC                         the lock took its key (HomeLockOk)
 * </pre>
 * GetHomeLockKey (username, verifycode: the password, macaddr, lockuid: the device id, locklocal)
 * answers {resultCode: 0, message, data: {userid, lockid, lockkeys, isok, lockmac, locklocal}} for
 * a right account and a lock it holds, else a resultCode of 1 (account) or 2 (lock) with the
 * reason in message. HomeLockOk (macaddr, strresult OK) records the lock. Like a shop's purchase
 * service, it holds no account nor key until one is written into its file. The app is pointed at
 * it by the setting CLOUDSERVER (shared preferences ANLOCKSHARE) set to address().
 */
public class CloudServer {
    public final File file;
    private final HttpServer server;

    public CloudServer(File file) throws IOException {
        this.file = file;
        file.createNewFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/bcmcommon/", this::serve);
        server.start();
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String method = new File(exchange.getRequestURI().getPath()).getName();
        JsonObject reply = new JsonObject();
        if (method.equals("GetHomeLockKey")) {
            reply = lockKey(form);
        } else if (method.equals("HomeLockOk")) {
            if ("OK".equals(form.get("strresult"))) {
                Files.write(file.toPath(), Collections.singletonList("ok " + form.get("macaddr")), StandardOpenOption.APPEND);
            }
            reply.addProperty("resultCode", 0);
            reply.addProperty("message", "ok");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private JsonObject lockKey(Map<String, String> form) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath());
        int userid = 0;
        int lockid = 0;
        String[] lock = null;
        for (int i = 0; i < lines.size(); i++) {
            String[] record = lines.get(i).trim().split("\\s+");
            if (record[0].equals("account") && record.length == 3 && record[1].equals(form.get("username"))
                    && record[2].equals(form.get("verifycode"))) {
                userid = i + 1;
            } else if (record[0].equals("lock") && record.length == 4 && record[1].equalsIgnoreCase(form.get("macaddr"))
                    && record[2].equals(form.get("lockuid"))) {
                lockid = i + 1;
                lock = record;
            }
        }
        JsonObject reply = new JsonObject();
        if (userid == 0 || lock == null) {
            reply.addProperty("resultCode", userid == 0 ? 1 : 2);
            reply.addProperty("message", userid == 0 ? "wrong user name or password" : "no such lock");
            return reply;
        }
        JsonObject data = new JsonObject();
        data.addProperty("userid", userid);
        data.addProperty("lockid", lockid);
        data.addProperty("lockkeys", lock[3]);
        data.addProperty("isok", lines.contains("ok " + lock[1]));
        data.addProperty("lockmac", lock[1]);
        data.addProperty("locklocal", form.get("locklocal"));
        reply.addProperty("resultCode", 0);
        reply.addProperty("message", "ok");
        reply.add("data", data);
        return reply;
    }

    /** The service's address, as the app's CLOUDSERVER setting takes it. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/bcmcommon/";
    }

    /** Whether the lock of that MAC told the service it took its key. */
    public boolean recorded(String mac) {
        try {
            return Files.readAllLines(file.toPath()).contains("ok " + mac);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
