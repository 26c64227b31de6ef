/*
 * A small HTTP server for tests built on the JDK's com.sun.net.httpserver. Tests register bodies
 * by path with serve, point the app at url() and read request counts with hits. The handler runs
 * on the server's own thread, so both maps are concurrent.
 */
package com.zalverel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves fixed bodies on 127.0.0.1 for the tests (404 for other paths) and counts the requests
 * of each path.
 */
public class TestServer {

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back, so tests need no fixed
        // port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the lookup, so requests that get a 404 are counted
            // too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            // A length of -1 sends no body, which the 404 needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void serve(String path, byte[] body) {
        bodies.put(path, body);
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
    }
}
