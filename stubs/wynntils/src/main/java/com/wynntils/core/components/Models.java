// Stand-in for Wynntils' com.wynntils.core.components.Models: the model singletons the translator reads by reflection.
package com.wynntils.core.components;

import com.wynntils.models.activities.ActivityModel;
import com.wynntils.models.character.CharacterModel;
import com.wynntils.models.npcdialogue.NpcDialogueModel;

public final class Models {
    public static final ActivityModel Activity = new ActivityModel();
    public static final NpcDialogueModel Dialogue = new NpcDialogueModel();
    public static final CharacterModel Character = new CharacterModel();

    private Models() {}
}
