// Stand-in for Minecraft's KeyBinding: a key code that counts its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Ignores the id and category; keeps only the key code and a press count.
 */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private final int code;
    private int timesPressed;

    public class_304(String id, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public static void method_1420(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code) binding.timesPressed++;
        }
    }
}
