package com.zalralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend, which can't be had: the JDK's HTTP server on this machine.
 * GET /path serves content/path.json, else content/path (the query is ignored). Likes and
 * comments are kept in memory: /likes/controller/guid answers the count and whether it is liked
 * (a POST likes), /comments/controller/guid lists the comments (a POST adds its body as one).
 */
public class Backend {

    public static final int PORT = 18077;

    private final File content;
    private final HttpServer server;
    private final Map<String, Integer> likes = new HashMap<>();
    private final Set<String> liked = new HashSet<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    /** Every path asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public Backend(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body;
        if (path.startsWith("/likes/")) {
            if (post && liked.add(path)) {
                likes.merge(path, 1, Integer::sum);
            }
            body = json("{\"likes\":\"" + likes.getOrDefault(path, 0) + "\",\"liked\":\"" + liked.contains(path) + "\"}");
        } else if (path.startsWith("/comments/")) {
            List<String> list = comments.computeIfAbsent(path, k -> new ArrayList<>());
            if (post) {
                list.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            StringBuilder rows = new StringBuilder();
            for (String comment : list) {
                rows.append(rows.length() == 0 ? "" : ",").append("{\"comment\":\"").append(comment.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            body = json(rows.toString());
        } else {
            File file = new File(content, path + ".json");
            if (!file.isFile()) {
                file = new File(content, path);
            }
            if (!file.isFile() || path.contains("..")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] json(String rows) {
        return ("{\"data\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8);
    }
}
