// Stand-in for Minecraft's RenderTickCounter.
package net.minecraft;

public interface class_9779 {
    class_9779 field_51955 = new class_9779() {
    };
}
