/*
 * Exercises the integration with the Wynntils activity model. A tracked task is swapped for its
 * translation once, and the overlay then shows the quest. The tracked activity and the action-bar
 * dialogue read back without colour codes, and the server and world checks follow the connection.
 * Tracking is cleared and three frames run after each test so the overlay settles before the next
 * test.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.integration.WynntilsIntegration;
import com.ixnoza.translator.render.QuestTrackerOverlay;
import com.wynntils.core.components.Models;
import com.wynntils.core.text.StyledText;
import com.wynntils.models.activities.type.ActivityType;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WynntilsTest {
    @AfterEach
    void untrack() {
        Models.Activity.trackActivity(null, null, null);
        TestGame.frames(3);
    }

    @Test
    void trackedTaskIsSwappedForItsTranslationOnceAndTheOverlayShowsTheQuest() {
        TestGame.start();
        QuestTrackerOverlay.getInstance().setTrackedQuest("", "", "", "");
        Models.Activity.trackActivity("Grand Youth", ActivityType.QUEST, StyledText.fromString("§eTalk to Ortho at [0, 616, 0]"));
        // Up to 20 frames until the task loses its original § prefix, which shows the swap has
        // happened.
        for (int i = 0; i < 20 && Models.Activity.getTrackedTask().getString().startsWith("§e"); i++) TestGame.frames(1);
        StyledText swapped = Models.Activity.getTrackedTask();
        assertEquals("Поговорите с Орто в [0, 616, 0]", swapped.getString());
        List<String> drawn = TestGame.frames(8);
        // assertSame shows the later frames kept the same object rather than translating the task
        // again.
        assertSame(swapped, Models.Activity.getTrackedTask(), "patched once, not again");
        // Strips each drawn line up to its last ") " so only the quoted text is compared.
        List<String> shown = drawn.stream().map(l -> l.replaceAll("^.*\\) ", "")).toList();
        assertTrue(shown.containsAll(List.of("\"Quest\"", "\"Великая юность\"", "\"Поговорите с Орто в [0, 616, 0]\"")), drawn::toString);
    }

    @Test
    void integrationReadsTheTrackedActivityAndDialogueWithoutColourCodes() {
        class_310 mc = TestGame.start();
        // A §x hex colour run and a bold code, plus a later §c, must all be stripped, leaving
        // "Find the lamb".
        Models.Activity.trackActivity("Lost Lamb", ActivityType.MINI_QUEST, StyledText.fromString("§x§f§f§a§a§0§0§lFind the §clamb"));
        mc.field_1724.method_7353(class_2561.method_43470("§7[1/3] §x§f§f§0§0§0§0Ortho: §fThe river runs cold."), true);
        try {
            TestGame.frames(3);
            assertTrue(WynntilsIntegration.isTracking());
            assertEquals("Lost Lamb", WynntilsIntegration.getTrackedName());
            assertEquals("Mini-Quest", WynntilsIntegration.getTrackedType());
            assertEquals("Find the lamb", WynntilsIntegration.getTrackedTask());
            // The [1/3] counter stays in the dialogue text, while the speaker is the name before
            // the colon.
            assertEquals("[1/3] Ortho: The river runs cold.", WynntilsIntegration.getCurrentDialogueText());
            assertEquals("Ortho", WynntilsIntegration.getCurrentDialogueSpeaker());
        } finally {
            // Reset in finally so the action-bar dialogue set above does not reach later tests.
            mc.field_1705.field_2018 = null;
        }
    }

    @Test
    void serverAndWorldChecks() {
        class_310 mc = TestGame.start();
        try {
            assertTrue(WynntilsIntegration.isOnIxnozaServer());
            assertTrue(WynntilsIntegration.isInGameWorld());
            // This other host, written in mixed case, also counts as an Ixnoza server.
            mc.joinServer("eu.WynnCraft.com", "Steve");
            assertTrue(WynntilsIntegration.isOnIxnozaServer());
            mc.joinServer("play.hypixel.net", "Steve");
            assertFalse(WynntilsIntegration.isOnIxnozaServer());
            assertFalse(WynntilsIntegration.isInGameWorld(), "not on an Ixnoza server");
            mc.disconnect();
            assertFalse(WynntilsIntegration.isOnIxnozaServer());
            assertFalse(WynntilsIntegration.isInGameWorld(), "no player, no world");
        } finally {
            // Rejoins the test server in finally, because the test game is shared by every test.
            mc.joinServer(TestGame.SERVER, "Steve");
        }
    }
}
