// Stand-in for Wynntils' com.wynntils.models.npcdialogue.NpcDialogueModel: the NPC dialogue shown in the action bar.
package com.wynntils.models.npcdialogue;

import com.wynntils.core.text.StyledText;
import java.util.regex.Pattern;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class NpcDialogueModel {
    /** "[n/m] Name: text", read without formatting codes. */
    private static final Pattern DIALOGUE = Pattern.compile("\\[\\d+/\\d+] [^:\\n]+: .+", Pattern.DOTALL);

    public boolean isDialogueActive() {
        return getCurrentDialogue() != null;
    }

    /** The action-bar message when it is an NPC dialogue line, else null. */
    public StyledText getCurrentDialogue() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1705 == null) return null;
        class_2561 overlay = mc.field_1705.field_2018;
        if (overlay == null) return null;
        StyledText text = StyledText.fromString(overlay.getString());
        return DIALOGUE.matcher(text.getStringWithoutFormatting().trim()).matches() ? text : null;
    }
}
