// Stand-in for Minecraft's Formatting: the sixteen colours, by their legacy code character.
package net.minecraft;

/**
 * Holds only the sixteen colours, so byCode gives null for k to o and r, which Minecraft's
 * Formatting defines.
 */
public enum class_124 {
    field_1074('0', 0x000000), field_1058('1', 0x0000AA), field_1077('2', 0x00AA00), field_1062('3', 0x00AAAA),
    field_1079('4', 0xAA0000), field_1064('5', 0xAA00AA), field_1065('6', 0xFFAA00), field_1080('7', 0xAAAAAA),
    field_1063('8', 0x555555), field_1078('9', 0x5555FF), field_1060('a', 0x55FF55), field_1075('b', 0x55FFFF),
    field_1061('c', 0xFF5555), field_1076('d', 0xFF55FF), field_1054('e', 0xFFFF55), field_1068('f', 0xFFFFFF);

    final char code;
    final int rgb;

    class_124(char code, int rgb) {
        this.code = code;
        this.rgb = rgb;
    }

    static class_124 byCode(char code) {
        for (class_124 f : values()) if (f.code == Character.toLowerCase(code)) return f;
        return null;
    }
}
