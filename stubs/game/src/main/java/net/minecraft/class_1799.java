// Stand-in for Minecraft's ItemStack: a name and the lines below it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, List.of());

    private final class_2561 name;
    private final List<class_2561> lines;

    public class_1799(class_2561 name, List<class_2561> lines) {
        this.name = name;
        this.lines = lines;
    }

    public boolean method_7960() {
        return name == null;
    }

    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        // Context, player and type are ignored here, unlike the game's tooltip.
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(name);
        tooltip.addAll(lines);
        return tooltip;
    }
}
