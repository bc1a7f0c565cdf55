// Stand-in for Minecraft's PlayerInventory: its slots.
package net.minecraft;

import java.util.Arrays;

/**
 * Only 36 slots: indexes 36 and up throw, though Minecraft's inventory serves armour and offhand
 * there.
 */
public class class_1661 {
    final class_1799[] slots = new class_1799[36];

    class_1661() {
        Arrays.fill(slots, class_1799.field_8037);
    }

    public class_1799 method_5438(int slot) {
        return slots[slot];
    }
}
