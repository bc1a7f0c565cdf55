// Stand-in for Minecraft's TextRenderer (Font): a fixed advance per character; drawing passes each glyph
// through the inner class_5232 (Font$StringRenderOutput) and records the drawn string.
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    private static final int ADVANCE = 6;
    public final int field_2000 = 9;

    public enum class_6415 { field_33993 }

    /**
     * Every character counts 6 pixels here, while the game measures each glyph, so narrow letters
     * such as i come out wider.
     */
    public int method_1727(String text) {
        return ADVANCE * (int) stripCodes(text).codePoints().count();
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public void method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        class_5232 output = new class_5232();
        class_2583 style = class_2583.field_24360;
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                class_124 formatting = class_124.byCode(text.charAt(++i));
                style = formatting != null ? class_2583.field_24360.method_10977(formatting) : style;
                continue;
            }
            int cp = text.codePointAt(i);
            if (Character.charCount(cp) == 2) i++;
            output.accept(index++, style, cp);
        }
        // Colour, shadow and matrix are ignored: only the string and x, y are recorded, where the
        // game draws glyphs.
        consumers.record(x, y, output.drawn.toString());
    }

    public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        draw(text, x, y, consumers);
    }

    public void method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        draw(text.text(), x, y, consumers);
    }

    private void draw(class_2561 text, float x, float y, class_4597 consumers) {
        class_5232 output = new class_5232();
        int index = 0;
        for (class_2561 part : text.method_44746()) {
            String s = part.getString();
            for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
                output.accept(index++, part.method_10866(), s.codePointAt(i));
            }
        }
        consumers.record(x, y, output.drawn.toString());
    }

    private static String stripCodes(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    public class class_5232 {
        final StringBuilder drawn = new StringBuilder();

        public boolean accept(int index, class_2583 style, int codePoint) {
            drawn.appendCodePoint(codePoint);
            return true;
        }
    }
}
