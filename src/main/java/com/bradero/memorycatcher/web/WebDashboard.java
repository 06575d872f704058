/*
 * Starts a JDK HttpServer when a dedicated server has started and web.enabled is set, and stops it
 * when the server is stopping. Every path reaches handle. It checks the optional token first, then
 * sends the JSON figures, the bundled HTML page, or a 404. memoryJson combines ModNetworking's
 * snapshot with an evenly spaced sample of MemoryMonitor's history. The static server field is the
 * only state the start and stop events share.
 */
package com.bradero.memorycatcher.web;

import com.bradero.memorycatcher.MemoryCatcher;
import com.bradero.memorycatcher.ServerConfig;
import com.bradero.memorycatcher.core.MemoryHistory;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MemorySnapshot;
import com.bradero.memorycatcher.network.ModNetworking;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Embedded HTTP dashboard for dedicated servers (web.* in the common config). GET / serves a page
 * that polls GET /api/memory, which returns the figures the server tab gets plus down-sampled
 * history. With web.token set, every request must carry it as ?token= or in the Authorization
 * header, or it gets 401.
 */
public final class WebDashboard {

    private static final Gson GSON = new Gson();
    /**
     * Set only after a successful start and cleared on stopping, so it stays null whenever no
     * dashboard is running.
     */
    private static HttpServer server;

    private WebDashboard() {}

    public static void onServerStarted(ServerStartedEvent event) {
        // Single player's integrated server never serves the dashboard.
        if (!event.getServer().isDedicatedServer() || !ServerConfig.webEnabled.get()) return;
        // The config is read once at startup; the token is captured by the handler, so later
        // config changes need a restart.
        String address = ServerConfig.webBindAddress.get();
        int port = ServerConfig.webPort.get();
        String token = ServerConfig.webToken.get();
        try {
            // A backlog of 0 lets the system choose its default queue length.
            HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
            // The root context matches every path, so handle does all the routing itself.
            http.createContext("/", exchange -> handle(exchange, token));
            http.start();
            server = http;
            MemoryCatcher.LOGGER.info("MemoryCatcher: web dashboard listening on {}:{}", address, port);
        } catch (IOException e) {
            // A port that can't be bound leaves the server running without a dashboard.
            MemoryCatcher.LOGGER.error("MemoryCatcher: web dashboard could not bind {}:{}", address, port, e);
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        if (server != null) {
            // A delay of 0 stops at once without waiting for exchanges that are still running.
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange, String token) throws IOException {
        // Closing the exchange at the end completes the response on every branch, including the
        // 401.
        try (exchange) {
            // An empty token turns authentication off completely.
            if (!token.isEmpty() && !carriesToken(exchange, token)) {
                send(exchange, 401, "text/plain; charset=utf-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Paths are matched exactly, so "/api/memory/" or "/index.html" get a 404.
            switch (exchange.getRequestURI().getPath()) {
                case "/api/memory" -> send(exchange, 200, "application/json; charset=utf-8",
                        memoryJson().getBytes(StandardCharsets.UTF_8));
                case "/" -> {
                    // The page is loaded from the classpath on each request.
                    try (InputStream page = WebDashboard.class.getResourceAsStream(
                            "/assets/memorycatcher/web/dashboard.html")) {
                        send(exchange, 200, "text/html; charset=utf-8", page.readAllBytes());
                    }
                }
                default -> send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean carriesToken(HttpExchange exchange, String token) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The header may hold the bare token or the "Bearer " form.
        if (token.equals(auth) || ("Bearer " + token).equals(auth)) return true;
        // The raw query is split before decoding, so an encoded "&" inside a token value does not
        // break the split, and each value is decoded before it is compared.
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return false;
        for (String param : query.split("&")) {
            // Only a parameter named exactly token counts; "mytoken=..." does not start with
            // "token=".
            if (param.startsWith("token=")
                    && token.equals(URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server tab's figures, plus "history": at most web.historyPoints snapshots taken evenly
     * from the monitor's history, oldest first.
     */
    private static String memoryJson() {
        JsonObject json = GSON.toJsonTree(ModNetworking.buildSnapshot()).getAsJsonObject();
        MemoryHistory history = MemoryMonitor.getInstance().getHistory();
        List<MemorySnapshot> all = history == null ? List.of() : history.getAll();
        // When fewer snapshots exist than web.historyPoints, each one is sent; an empty history
        // gives an empty array.
        int points = Math.min(all.size(), ServerConfig.webHistoryPoints.get());
        JsonArray sampled = new JsonArray();
        for (int i = 0; i < points; i++) {
            // Spreads the indices from the oldest to the newest. With 100 snapshots and 5 points,
            // i * 99 / 4 gives 0, 24, 49, 74 and 99. The long product avoids overflow, and the
            // single-point case avoids dividing by zero.
            int index = points == 1 ? 0 : (int) ((long) i * (all.size() - 1) / (points - 1));
            JsonObject point = new JsonObject();
            point.addProperty("time", all.get(index).timestamp());
            point.addProperty("used", all.get(index).usedHeap());
            sampled.add(point);
        }
        json.add("history", sampled);
        return GSON.toJson(json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The body length is declared up front, so the full byte array must be written next.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
