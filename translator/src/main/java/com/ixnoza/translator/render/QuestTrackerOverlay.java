package com.ixnoza.translator.render;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.integration.WynntilsIntegration;
import com.ixnoza.translator.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Draws the tracked quest, translated, on the right of the HUD.
 * The quest comes from Wynntils while it tracks one, else from the text captured on screen.
 * Drawn as ordered text, so the capture hooks on drawn strings do not read the overlay back.
 */
public class QuestTrackerOverlay {
    private static final QuestTrackerOverlay INSTANCE = new QuestTrackerOverlay();
    private static final long QUEST_EXPIRY_MS = 1000; // Captured quest shown for 1s after its last capture
    private String questType = "";
    private String questName = "";
    private String objective = "";
    private String coords = "";
    private long lastUpdateTime = 0;

    private QuestTrackerOverlay() {}

    public static QuestTrackerOverlay getInstance() {
        return INSTANCE;
    }

    /**
     * Restarts the 1 s expiry.
     */
    public void setTrackedQuest(String type, String name, String objective, String coords) {
        this.questType = type;
        this.questName = name;
        this.objective = objective;
        this.coords = coords;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public void render(class_332 context) {
        IxnozaTranslatorClient mod = IxnozaTranslatorClient.getInstance();
        if (mod == null || !mod.isEnabled()) return;
        if (!mod.getConfigManager().getConfig().translateQuestTracker) return;

        String type = questType;
        String name = questName;
        String task = objective;
        String where = coords;
        // Wynntils data wins and ignores the expiry. It carries no coordinates, so its task is
        // translated as a key on its own.
        if (WynntilsIntegration.isTracking()) {
            type = WynntilsIntegration.getTrackedType();
            name = WynntilsIntegration.getTrackedName();
            task = WynntilsIntegration.getTrackedTask();
            where = "";
        } else if (System.currentTimeMillis() - lastUpdateTime > QUEST_EXPIRY_MS) {
            return;
        }
        // A type alone is not drawn; a name or an objective is required.
        if (name.isEmpty() && task.isEmpty()) return;

        TranslationManager tm = mod.getTranslationManager();
        String title = tm.getQuestTitle(name);
        List<String> lines = new ArrayList<>();
        if (!type.isEmpty()) lines.add(type);
        // Falls back to the untranslated name when no title translation is found.
        if (!name.isEmpty()) lines.add(title != null ? title : name);
        // Objectives are keyed with their coordinates ("... at {coords}")
        if (!task.isEmpty()) lines.add(tm.translateQuestTracker(where.isEmpty() ? task : task + " at " + where));

        class_310 client = class_310.method_1551();
        int width = 0;
        for (String line : lines) width = Math.max(width, client.field_1772.method_1727(line));
        // Right-aligned 6 px from the edge, 10 px per line. With 3 lines the background spans y 37
        // to 71.
        int x = client.method_22683().method_4486() - width - 6;
        int y = 40;
        context.method_25294(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, 0x80000000);
        for (int i = 0; i < lines.size(); i++) {
            context.method_51430(client.field_1772, class_2561.method_43470(lines.get(i)).method_30937(), x, y + i * 10, 0xFFFFFFFF, true);
        }
    }
}
