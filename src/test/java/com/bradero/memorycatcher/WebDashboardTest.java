/*
 * Starts a dedicated server whose dashboard runs on a free loopback port with token "abc", 10
 * history points and a 100 ms refresh. It checks that requests need the token, given either as a
 * query parameter or as a Bearer header. It also checks the JSON figures and the HTML page, and
 * that stopping the server frees the port.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;

class WebDashboardTest {

    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Sends a GET request; the varargs are header names and values in pairs, and are added only
     * when present.
     */
    static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) request.headers(headers);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void dedicatedServerServesTokenProtectedFiguresAndPageUntilItStops() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MinecraftServer server = MinecraftServer.startDedicated(TestGame.gameDir("",
                "[monitor]\nrefreshInterval = 100\n[web]\nenabled = true\nbindAddress = \"127.0.0.1\"\nport = " + port
                        + "\ntoken = \"abc\"\nhistoryPoints = 10\n"));
        String base = "http://127.0.0.1:" + port;

        // A request with no token and one with a wrong token both get 401.
        assertEquals(401, get(base + "/api/memory").statusCode());
        assertEquals(401, get(base + "/api/memory?token=abd").statusCode());
        // 1.5 s at a 100 ms refresh is about 15 samples, enough to fill the 10 history points.
        Thread.sleep(1500);
        JsonObject first = JsonParser.parseString(get(base + "/api/memory?token=abc").body()).getAsJsonObject();
        assertEquals(10, first.getAsJsonArray("history").size());
        assertTrue(first.get("maxHeap").getAsLong() > 0);
        assertTrue(first.getAsJsonArray("topMods").size() > 0);
        // Index 9 is the newest of the 10 points.
        long firstTime = first.getAsJsonArray("history").get(9).getAsJsonObject().get("time").getAsLong();
        Thread.sleep(300);
        // The same token, sent in an Authorization header, is accepted too.
        JsonObject later = JsonParser.parseString(get(base + "/api/memory", "Authorization", "Bearer abc").body())
                .getAsJsonObject();
        // About 300 ms later, a few refreshes have run, so the newest point's time must differ.
        assertNotEquals(firstTime, later.getAsJsonArray("history").get(9).getAsJsonObject().get("time").getAsLong());
        HttpResponse<String> page = get(base + "/?token=abc");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/api/memory"));

        server.stop();
        // Once the server is stopped, the connection fails with an IOException.
        assertThrows(IOException.class, () -> get(base + "/api/memory?token=abc"));
        // Binding the same port again succeeds only if the server has released it.
        try (ServerSocket freed = new ServerSocket(port)) {
            assertEquals(port, freed.getLocalPort());
        }
    }
}
