/*
 * Joins a single-player world at permission level 4, with client queries disabled and the web
 * dashboard enabled on a free port. It then checks that the Server tab receives no data and that
 * nothing listens on that port.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradero.memorycatcher.client.net.ClientServerMemory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ServerSettingsOnSingleplayerTest {

    @Test
    void noAnswerWithoutAllowClientQueryAndNoDashboardOnTheIntegratedServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released again for the config
        // to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Minecraft minecraft = TestGame.joinWorld("", "[network]\nallowClientQuery = false\n"
                + "[web]\nenabled = true\nbindAddress = \"127.0.0.1\"\nport = " + port + "\n", 4);
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Server");
        // 45 ticks leave the tab time for at least one query round.
        minecraft.runTicks(45);

        // Level 4 passes the permission check, so the missing data comes from allowClientQuery
        // being off.
        assertFalse(ClientServerMemory.hasData());
        // A copy is taken because port is assigned inside the try block and so cannot be captured
        // by the lambda.
        int dashboardPort = port;
        // The connect fails because the dashboard does not start on the integrated server, even
        // though web.enabled is true.
        assertThrows(IOException.class, () -> new Socket().connect(new InetSocketAddress("127.0.0.1", dashboardPort), 1000));
    }
}
