// Stand-in for Minecraft's PlayerEntity (with the Entity and LivingEntity members the mod reads).
package net.minecraft;

import java.util.UUID;

public class class_1657 {
    private final class_2561 name;
    private final UUID uuid;
    private final class_1661 inventory = new class_1661();
    public int field_6012;

    public class_1657(String name, UUID uuid) {
        this.name = class_2561.method_43470(name);
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_243 method_18798() {
        // Velocity is always zero here, while the game returns the entity's current motion.
        return new class_243(0, 0, 0);
    }

    public float method_6063() {
        return 20.0F;
    }

    public void method_7353(class_2561 message, boolean overlay) {
    }
}
