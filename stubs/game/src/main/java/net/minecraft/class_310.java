// Stand-in for Minecraft's MinecraftClient: the game a host drives. It opens the window, starts the Fabric
// mods, joins a server as a named player, ticks (END_CLIENT_TICK) and renders the HUD or the open screen.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329(this);
    private final class_1041 window = new class_1041(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_642 serverEntry;

    public static class_310 method_1551() {
        return instance;
    }

    /** Starts the game once: the window, then every mod's client entrypoint. */
    public static synchronized class_310 start() {
        if (instance == null) {
            instance = new class_310();
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
        }
        return instance;
    }

    /** Joins a server as an offline-mode player of that name. */
    public void joinServer(String address, String playerName) {
        serverEntry = new class_642(address);
        field_1687 = new class_638();
        field_1724 = new class_746(playerName,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
    }

    public void disconnect() {
        serverEntry = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(null);
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        GLFW.glfwPollEvents();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1724 != null) field_1724.field_6012++;
        field_1705.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame: the open screen, else the HUD. */
    public class_332 render() {
        class_332 context = new class_332(this);
        if (field_1755 != null) {
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(window.method_4490(), x, y);
            field_1755.method_25394(context, (int) x[0], (int) y[0], 1.0F);
        } else {
            field_1705.method_1753(context, class_9779.field_51955);
        }
        return context;
    }

    /** A key press as the keyboard reports it: with no screen open it goes to the key bindings. */
    public void keyPressed(int key) {
        if (field_1755 == null) class_304.method_1420(key);
    }

    /** A typed character goes to the open screen. */
    public void charTyped(int codePoint) {
        if (field_1755 != null) field_1755.method_25400((char) codePoint, 0);
    }
}
