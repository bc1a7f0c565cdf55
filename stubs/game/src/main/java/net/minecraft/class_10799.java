// Stand-in for Minecraft's RenderPipelines: only the textured-GUI pipeline the mod names.
package net.minecraft;

public record class_10799(String name) {
    public static final class_10799 field_56883 = new class_10799("gui_textured");
}
