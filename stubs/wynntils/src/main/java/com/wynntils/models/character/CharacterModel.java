// Stand-in for Wynntils' com.wynntils.models.character.CharacterModel: whether a character is in play.
package com.wynntils.models.character;

import net.minecraft.class_310;

public class CharacterModel {
    /** True while the game has a player in a world. */
    public boolean hasCharacter() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1724 != null && mc.field_1687 != null;
    }
}
