/*
 * Drives the quest tracker overlay through the test game's sidebar and checks what it draws. It
 * shows a "Quest" header, the translated quest name and the translated objective with its
 * coordinates kept. Frames are rendered repeatedly because the overlay notices sidebar changes
 * over several ticks. After each test the sidebar is emptied, the tracked quest cleared and
 * translateQuestTracker turned back on, since all three are shared.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.config.ConfigManager;
import com.ixnoza.translator.render.QuestTrackerOverlay;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QuestTrackerTest {
    /** What the overlay drew: the lines after its background fill. */
    private static List<String> overlay(List<String> drawn) {
        // The first drawn line ending in #80000000 is taken as the overlay background; if none
        // exists, orElse(null) makes indexOf return -1 and the result is empty.
        int start = drawn.indexOf(drawn.stream().filter(l -> l.endsWith("#80000000")).findFirst().orElse(null));
        // The greedy match strips everything up to the last ") ", so "text (4,20) \"Quest\""
        // becomes "\"Quest\"".
        return start < 0 ? List.of() : drawn.subList(start + 1, drawn.size()).stream().map(l -> l.replaceAll("^.*\\) ", "")).toList();
    }

    private static void sidebar(String... lines) {
        // The cast widens each literal to the text type the sidebar list holds.
        class_310.method_1551().field_1705.setSidebar(List.of(lines).stream().map(l -> (class_2561) class_2561.method_43470(l)).toList());
    }

    @AfterEach
    void restore() {
        sidebar();
        QuestTrackerOverlay.getInstance().setTrackedQuest("", "", "", "");
        IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().translateQuestTracker = true;
    }

    @Test
    void questDrawnInTheSidebarIsShownTranslatedWithItsCoordinatesUnlessTheSettingIsOff() {
        TestGame.start();
        sidebar("Quest - Grand Youth", "Talk to Ortho at [-120, 64, 35]");
        List<String> expected = List.of("\"Quest\"", "\"Великая юность\"", "\"Поговорите с Орто в [-120, 64, 35]\"");
        List<String> shown = List.of();
        // Up to ten frames until the overlay matches, since the new sidebar may take several ticks
        // to appear.
        for (int i = 0; i < 10 && !shown.equals(expected); i++) shown = overlay(TestGame.frames(1));
        assertEquals(expected, shown);

        // An action-bar line on the left, with a word objectives use, is not taken for the objective
        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("Find the hidden chest before night falls"), true);
        try {
            // Checked over five frames so a late capture of the action-bar text would still be
            // caught.
            for (int i = 0; i < 5; i++) assertEquals(expected, overlay(TestGame.frames(1)));
        } finally {
            // Reset in finally so the action-bar message shown above does not linger into later
            // checks or tests.
            class_310.method_1551().field_1705.field_2018 = null;
        }

        // The quest moves on to an objective that names no place
        sidebar("Quest - Grand Youth", "Return to Ortho");
        List<String> next = List.of("\"Quest\"", "\"Великая юность\"", "\"Вернитесь к Орто\"");
        // Three frames let the overlay move past the old objective before the steady check.
        TestGame.frames(3);
        for (int i = 0; i < 5; i++) assertEquals(next, overlay(TestGame.frames(1)));

        ConfigManager.ModConfig config = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();
        config.translateQuestTracker = false;
        // With the setting off, no background fill is drawn, so the overlay list is empty.
        assertEquals(List.of(), overlay(TestGame.frames(1)));
    }

    @Test
    void nothingIsDrawnWhileNothingIsTrackedOnceTheSidebarGoesAndUiLinesAreNotCaptured() {
        TestGame.start();
        assertEquals(List.of(), overlay(TestGame.frames(1)));
        sidebar("Mini-Quest - Grand Youth", "Talk to Ortho at [-120, 64, 33]");
        assertTrue(overlay(TestGame.frames(3)).contains("\"Великая юность\""));
        sidebar();
        // 25 frames at 50 ms each is 1.25 s, enough for the tracked quest to be dropped after the
        // sidebar empties.
        assertEquals(List.of(), overlay(TestGame.frames(25)), "the sidebar went 1.25 s ago");
        // A click prompt, a level prefix and an HP counter must not be read as a quest or
        // objective.
        sidebar("Click: Quest - Grand Youth", "Lv. 5 Talk to Ortho at [1, 2, 3]", "Find Ortho 100/100 HP");
        assertEquals(List.of(), overlay(TestGame.frames(5)));
    }

    @Test
    void anObjectiveStartingWithDefeatIsTranslatedNotTakenForACombatLog() {
        TestGame.start();
        assertEquals("Победите речного змея",
                IxnozaTranslatorClient.getInstance().getTranslationManager().translateQuestTracker("Defeat the river serpent"));
    }
}
