// Stand-in for the game's client (Minecraft is not served by any registry). Besides the members the
// mod calls (screen, player, font, setScreen, getConnection, execute), it offers the host calls for
// what a player does: start the game, join a single-player world, run ticks, press a key, click,
// drag, scroll and render a frame. Like the game, a key press goes to the open screen, or to the
// key mappings while no screen is open; each frame draws the HUD layers while in a world, then the
// screen.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    /** Filled by RegisterKeyMappingsEvent and RegisterGuiLayersEvent while the mods load. */
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static final List<LayeredDraw.Layer> GUI_LAYERS = new ArrayList<>();

    private static Minecraft instance;

    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int mouseX;
    private int mouseY;

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host call: loads the mods as a client with gameDir as the game directory. */
    public static Minecraft start(Path gameDir) {
        instance = new Minecraft();
        ModLoader.load(Dist.CLIENT, gameDir);
        return instance;
    }

    /** Host call: starts the integrated server and joins it as a player of that permission level. */
    public void joinSingleplayerWorld(int permissionLevel) {
        MinecraftServer server = new MinecraftServer(false);
        server.start();
        connection = new ClientPacketListener(server, new ServerPlayer(permissionLevel));
        player = new LocalPlayer();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host call: runs n client ticks, each followed by an integrated-server tick. */
    public void runTicks(int n) {
        for (int i = 0; i < n; i++) {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
            if (screen != null) screen.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            if (connection != null) connection.server().tick();
        }
    }

    /** Host call: one press of a key, by its GLFW key code. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
            return;
        }
        for (KeyMapping mapping : KEY_MAPPINGS) {
            if (mapping.getKeyCode() == keyCode) mapping.click();
        }
    }

    /** Host call: moves the mouse to (x, y); the next frame draws with it there. */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** Host call: moves the mouse to (x, y), lets a frame draw there, then clicks the left button. */
    public void click(int x, int y) {
        drag(x, y, x, y);
    }

    /** Host call: presses the left button at one point, drags to the other and releases it there. */
    public void drag(int fromX, int fromY, int toX, int toY) {
        moveMouse(fromX, fromY);
        renderFrame();
        if (screen == null) return;
        Screen target = screen;
        target.mouseClicked(fromX, fromY, 0);
        if (fromX != toX || fromY != toY) {
            moveMouse(toX, toY);
            target.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
        }
        target.mouseReleased(toX, toY, 0);
    }

    /** Host call: turns the mouse wheel at (x, y); a positive amount scrolls up. */
    public void scroll(int x, int y, double amount) {
        moveMouse(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    /** Host call: draws one frame and returns what was drawn. */
    public GuiGraphics renderFrame() {
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        if (player != null) {
            for (LayeredDraw.Layer layer : GUI_LAYERS) layer.render(graphics, DeltaTracker.ONE);
        }
        if (screen != null) screen.render(graphics, mouseX, mouseY, 1.0f);
        return graphics;
    }
}
