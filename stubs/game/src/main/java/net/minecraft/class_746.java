// Stand-in for Minecraft's ClientPlayerEntity: messages go to the HUD's action bar or to chat.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public class_746(String name, UUID uuid) {
        super(name, uuid);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            class_310.method_1551().field_1705.method_1758(message, false);
        } else {
            System.out.println("[chat] " + message.getString());
        }
    }
}
