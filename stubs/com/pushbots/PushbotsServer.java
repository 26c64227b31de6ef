/*
 * Stand-in for the Pushbots push service (api.pushbots.com), which no run or test here may call:
 * a small HTTP server on 127.0.0.1 that keeps the registered device tokens and their tags.
 * PUT /deviceToken registers a token with its "tag" list (201 new, 200 known), PUT /tags
 * replaces a known token's tags from "tags" (404 for an unknown one), PUT /deviceToken/del
 * removes a token. Point the pushbots_url setting at url(). Started by the tests, or alone by
 * main with a port.
 */
package com.pushbots;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushbotsServer {

    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final HttpServer server;

    /**
     * Starts serving on 127.0.0.1; port 0 takes a free one.
     */
    public PushbotsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Pushbots stand-in at " + new PushbotsServer(Integer.parseInt(args[0])).url());
    }

    public String url() {
        // This is plain HTTP on loopback, unlike the real service, which is reached over HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The registered tokens, each with its tags.
     */
    public synchronized Map<String, Set<String>> devices() {
        return new HashMap<String, Set<String>>(devices);
    }

    private synchronized int answer(String path, JSONObject body) throws JSONException {
        String token = body.getString("token");
        if (path.equals("/deviceToken")) {
            return devices.put(token, tags(body.getJSONArray("tag"))) == null ? 201 : 200;
        } else if (path.equals("/tags")) {
            if (!devices.containsKey(token)) {
                return 404;
            }
            devices.put(token, tags(body.getJSONArray("tags")));
            return 200;
        } else if (path.equals("/deviceToken/del")) {
            return devices.remove(token) == null ? 404 : 200;
        }
        return 404;
    }

    private static Set<String> tags(JSONArray array) throws JSONException {
        Set<String> tags = new LinkedHashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        return tags;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("PUT".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                status = answer(exchange.getRequestURI().getPath(),
                        new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException ex) {
                status = 400;
            }
        }
        byte[] reply = ("{\"code\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
