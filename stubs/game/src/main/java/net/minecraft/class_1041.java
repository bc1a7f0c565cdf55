// Stand-in for Minecraft's Window: a real GLFW window with no client API (nothing is rendered into it);
// its input callbacks go to the client, as the game's Keyboard does.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    private final long handle;

    class_1041(class_310 client) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there an X display?");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft (stand-in)", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not open a window");
        GLFW.glfwSetKeyCallback(handle, (window, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) client.keyPressed(key);
        });
        GLFW.glfwSetCharCallback(handle, (window, codePoint) -> client.charTyped(codePoint));
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return WIDTH;
    }

    public int method_4502() {
        return HEIGHT;
    }
}
