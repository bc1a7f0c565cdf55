// Stand-in for Minecraft's Style: colour, formatting flags and font; unset values come from the parent.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);
    private static final class_11719 DEFAULT_FONT = new class_11719.class_11721(class_2960.method_60655("minecraft", "default"));

    private final class_5251 color;
    /**
     * The game's Style also holds click, hover, insertion and shadow colour; they are absent here,
     * so equality compares only these seven values.
     */
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final class_11719 font;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined,
                       Boolean strikethrough, Boolean obfuscated, class_11719 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public class_5251 method_10973() {
        return color;
    }

    public class_11719 method_27708() {
        return font != null ? font : DEFAULT_FONT;
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    /**
     * Every formatting becomes a colour here, whereas the game's Style sets the matching flag for
     * bold, italic and other modifier codes.
     */
    public class_2583 method_10977(class_124 formatting) {
        return method_27703(class_5251.method_27717(formatting.rgb));
    }

    public class_2583 method_10982(boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_10978(boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated, font);
    }

    public class_2583 method_30938(boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated, font);
    }

    public class_2583 method_36140(boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated, font);
    }

    public class_2583 method_36141(boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value, font);
    }

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    /** This style with every unset value taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", font=" + font + "}";
    }
}
