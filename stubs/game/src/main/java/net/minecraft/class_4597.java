// Stand-in for Minecraft's VertexConsumerProvider: instead of vertices, it keeps a line per thing drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4597 {
    final List<String> drawn = new ArrayList<>();

    void record(float x, float y, String text) {
        drawn.add(String.format("text (%d,%d) \"%s\"", (int) x, (int) y, text));
    }
}
