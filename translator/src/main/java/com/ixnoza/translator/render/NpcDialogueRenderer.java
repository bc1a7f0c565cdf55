/*
 * Holds one dialogue line, its speaker and its translation in static fields, and draws "speaker:
 * translation" centred near the bottom of the screen. setCurrentDialogue drops the translation
 * when the line changes. updateCurrentDialogue accepts a translation only for the line still held,
 * so a late result for an earlier line is ignored.
 */
package com.ixnoza.translator.render;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Shows the translation of the current NPC dialogue line above the hotbar for a short time.
 */
public class NpcDialogueRenderer {
    private static final long DIALOGUE_EXPIRY_MS = 3000; // Dialogue shown for 3s after its last update
    private static String currentNpc = "";
    private static String currentDialogue = "";
    private static String currentTranslation = "";
    private static long lastUpdateTime = 0;

    public static void clear() {
        currentNpc = "";
        currentDialogue = "";
        currentTranslation = "";
        lastUpdateTime = 0;
    }

    /**
     * Strip colour codes and private-use/surrogate glyphs, collapse spaces.
     */
    public static String normalizeDialogue(String text) {
        if (text == null) return "";
        // The hex form goes first because the single-code pass does not match §x, so
        // "§x§f§f§0§0§a§aHi" would otherwise leave "§x" behind; here it becomes "Hi".
        String result = text.replaceAll("§[xX](§[0-9a-fA-F]){6}", "").replaceAll("§[0-9a-fk-orA-FK-OR]", "");
        StringBuilder sb = new StringBuilder();
        for (char c : result.toCharArray()) {
            // Both halves of a surrogate pair fall in the first range, so any character beyond the
            // BMP is dropped whole; the second range is the BMP private-use area.
            if ((c >= 0xD800 && c <= 0xDFFF) || (c >= 0xE000 && c <= 0xF8FF)) continue;
            sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * npc and dialogue must be non-null. Repeating the same line keeps its translation and only
     * refreshes the timestamp.
     */
    public static void setCurrentDialogue(String npc, String dialogue) {
        if (!npc.equals(currentNpc) || !dialogue.equals(currentDialogue)) {
            currentTranslation = "";
        }
        currentNpc = npc;
        currentDialogue = dialogue;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Set the translation, only for the dialogue currently shown.
     */
    public static void updateCurrentDialogue(String npc, String dialogue, String translation) {
        if (!npc.equals(currentNpc) || !dialogue.equals(currentDialogue)) return;
        currentTranslation = translation;
        lastUpdateTime = System.currentTimeMillis();
    }

    public static void render(class_332 context) {
        if (currentTranslation.isEmpty()) return;
        // Example: a last update at 10000 ms keeps the line drawn through 13000 ms and hides it
        // from 13001.
        if (System.currentTimeMillis() - lastUpdateTime > DIALOGUE_EXPIRY_MS) return;

        class_310 client = class_310.method_1551();
        String line = currentNpc + ": " + currentTranslation;
        int width = client.field_1772.method_1727(line);
        // Centres the line: a 400-wide window and a 100-wide line give x = 150.
        int x = (client.method_22683().method_4486() - width) / 2;
        int y = client.method_22683().method_4502() - 84;
        context.method_25294(x - 2, y - 2, x + width + 2, y + 10, 0x90000000);
        context.method_51430(client.field_1772, class_2561.method_43470(line).method_30937(), x, y, 0xFFFFFFFF, true);
    }
}
