// Stand-in for Minecraft's TextFieldWidget: text typed while focused, up to a maximum length, with a
// listener told of each change.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Keeps text with no cursor or selection, so typed characters are always appended at the end,
 * whereas Minecraft's TextFieldWidget inserts them at the cursor; width, height and message are
 * ignored.
 */
public class class_342 implements class_364, class_4068 {
    private final class_327 font;
    private int x;
    private int y;
    private String text = "";
    private int maxLength = 32;
    private boolean visible = true;
    private boolean focused;
    private class_2561 placeholder;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        this.font = font;
        this.x = x;
        this.y = y;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1862(boolean visible) {
        this.visible = visible;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public void method_1852(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(this.text)) return;
        this.text = next;
        if (listener != null) listener.accept(next);
    }

    public String method_1882() {
        return text;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!visible || !focused || Character.isISOControl(chr) || text.length() >= maxLength) return false;
        method_1852(text + chr);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        if (text.isEmpty() && placeholder != null) {
            context.method_27535(font, placeholder, x + 4, y + 8, 0xFF707070);
        } else {
            context.method_25303(font, text, x + 4, y + 8, 0xFFE0E0E0);
        }
    }
}
