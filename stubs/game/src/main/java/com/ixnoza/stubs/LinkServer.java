// Stand-in for the Discord link server, which cannot be had here: it reads the posted code and always refuses it.
package com.ixnoza.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LinkServer {
    private final HttpServer server;

    private LinkServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port). */
    public static LinkServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LinkServer::handle);
        server.start();
        return new LinkServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to put in the mod's linkServerUrl setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String code = "";
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (body.isJsonObject() && body.getAsJsonObject().has("code")) {
                code = body.getAsJsonObject().get("code").getAsString();
            }
        } catch (RuntimeException e) {
            // Not JSON: refused like any other code
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", "Code " + code + " is not valid or has expired");
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
