/*
 * Checks that ScreenContext.detect sorts a screen by its title. A menu whose title is only glyphs
 * is recognised as an NPC menu and also yields a menu id, and a generic container title falls back
 * to the inventory-item type.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnoza.translator.render.ScreenContext;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class ScreenContextTest {
    private static ScreenContext detect(String title) {
        // The anonymous subclass is what lets a screen be built with just a title.
        return ScreenContext.detect(new class_437(class_2561.method_43470(title)) {});
    }

    @Test
    void screensAreClassifiedByTheirTitleOrItsGlyphs() {
        assertEquals(ScreenContext.Type.ABILITY_TREE, detect("Ability Tree").type);
        assertEquals(ScreenContext.Type.CHARACTER_INFO, detect("Character Info").type);
        ScreenContext blacksmith = detect("\uDAFF\uDFF8\uE016");
        assertEquals(ScreenContext.Type.NPC_MENU, blacksmith.type);
        assertEquals("Blacksmith", blacksmith.menuId);
        assertEquals(ScreenContext.Type.INVENTORY_ITEM, detect("Large Chest").type);
    }
}
