// Stand-in for Minecraft's Element: what can take focus and typed characters.
package net.minecraft;

public interface class_364 {
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default void method_25365(boolean focused) {
    }
}
