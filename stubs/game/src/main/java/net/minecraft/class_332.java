// Stand-in for Minecraft's DrawContext (GuiGraphics): text goes through the font, fills, textures and
// tooltips are recorded, so a run can print what a frame shows.
package net.minecraft;

import java.util.List;
import java.util.Optional;

import org.joml.Matrix4f;

public class class_332 {
    private final class_310 client;
    private final class_4597 consumers = new class_4597();

    public class_332(class_310 client) {
        this.client = client;
    }

    /** What this frame drew, one line each, in order. */
    public List<String> drawn() {
        return consumers.drawn;
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        font.method_27521(text, x, y, color, shadow, new Matrix4f(), consumers, class_327.class_6415.field_33993, 0, 0xF000F0);
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        method_51433(font, text, x, y, color, true);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_25303(font, text, centerX - font.method_1727(text) / 2, y, color);
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        font.method_27522(text, x, y, color, shadow, new Matrix4f(), consumers, class_327.class_6415.field_33993, 0, 0xF000F0);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        font.method_22942(text, x, y, color, shadow, new Matrix4f(), consumers, class_327.class_6415.field_33993, 0, 0xF000F0);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        method_51439(font, text, x, y, color, true);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_27535(font, text, centerX - font.method_27525(text) / 2, y, color);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        consumers.drawn.add(String.format("fill (%d,%d)-(%d,%d) #%08X", x1, y1, x2, y2, color));
    }

    public void method_25291(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight, int color) {
        consumers.drawn.add(String.format("texture %s (%d,%d) %dx%d", texture, x, y, width, height));
    }

    public void method_51446(class_327 font, class_1799 stack, int x, int y) {
        List<class_2561> lines = stack.method_7950(class_1792.class_9635.field_51353, client.field_1724, class_1836.field_41070);
        method_51437(font, lines, Optional.empty(), x, y, null);
    }

    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        method_51437(font, lines, Optional.empty(), x, y);
    }

    public void method_51437(class_327 font, List<class_2561> lines, Optional<class_5632> data, int x, int y) {
        method_51437(font, lines, data, x, y, null);
    }

    /** The tooltip box sits at mouse x + 12, y - 12, a line every 10 pixels. */
    public void method_51437(class_327 font, List<class_2561> lines, Optional<class_5632> data, int x, int y, class_2960 background) {
        // The game moves the box left or up to keep it on screen; here it is never moved, so it
        // can run past the window edge.
        int left = x + 12;
        int top = y - 12;
        int width = 0;
        for (class_2561 line : lines) width = Math.max(width, font.method_27525(line));
        // One fill stands in for the game's bordered tooltip background.
        method_25294(left - 3, top - 3, left + width + 3, top + lines.size() * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            method_51430(font, lines.get(i).method_30937(), left, top + i * 10, 0xFFFFFFFF, true);
        }
    }
}
