// Stand-in for Minecraft's InGameHud: keeps the action-bar (overlay) message for a few seconds and draws it
// above the hotbar, with the scoreboard sidebar on the right, then lets mods draw (Fabric's HudRenderCallback).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private final class_310 client;
    public class_2561 field_2018;
    private int overlayRemaining;
    private final List<class_2561> sidebar = new ArrayList<>();

    class_329(class_310 client) {
        this.client = client;
    }

    public void method_1758(class_2561 message, boolean tinted) {
        field_2018 = message;
        overlayRemaining = 60;
    }

    /** The scoreboard sidebar lines, as the server sets them. */
    public void setSidebar(List<class_2561> lines) {
        sidebar.clear();
        sidebar.addAll(lines);
    }

    void tick() {
        if (overlayRemaining > 0 && --overlayRemaining == 0) field_2018 = null;
    }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        class_1041 window = client.method_22683();
        for (int i = 0; i < sidebar.size(); i++) {
            class_2561 line = sidebar.get(i);
            int x = window.method_4486() - client.field_1772.method_27525(line) - 2;
            context.method_51439(client.field_1772, line, x, window.method_4502() / 2 + i * 9, 0xFFFFFFFF, false);
        }
        if (field_2018 != null) {
            int width = client.field_1772.method_27525(field_2018);
            context.method_27535(client.field_1772, field_2018, (window.method_4486() - width) / 2, window.method_4502() - 68, 0xFFFFFFFF);
        }
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }
}
