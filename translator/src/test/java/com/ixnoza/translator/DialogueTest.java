/*
 * Feeds action-bar messages through TestGame and checks what the mixins leave in field_2018 and
 * what one frame draws. Plain "[n/m] Name: text" lines are translated at once. Body-font lines are
 * rebuilt only on their fourth identical arrival.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.config.ConfigManager;

import java.util.List;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.junit.jupiter.api.Test;

/** NPC dialogue in the action bar (InGameHudMixin, both halves) as the server sends it. */
class DialogueTest {
    /**
     * Sets the font id ns:path on the empty style field_24360. dialogue/body_N under minecraft
     * marks incoming body lines, and under ixnoza_translator the expected replacements.
     */
    private static class_2583 font(String ns, String path) {
        return class_2583.field_24360.method_27704(new class_11719.class_11721(class_2960.method_60655(ns, path)));
    }

    /**
     * Sends the message with method_7353(message, true) and returns field_2018 afterwards: the
     * same instance when untouched, a rebuilt component when replaced.
     */
    private static class_2561 say(class_2561 message) {
        class_310 mc = TestGame.start();
        mc.field_1724.method_7353(message, true);
        return mc.field_1705.field_2018;
    }

    /**
     * Drawn lines look like text (x,y) "string"; the substring keeps what lies between the first
     * quote and the last character.
     */
    private static List<String> shown(String part) {
        return TestGame.frames(1).stream().filter(l -> l.startsWith("text") && l.contains(part))
                .map(l -> l.substring(l.indexOf('"') + 1, l.length() - 1)).toList();
    }

    @Test
    void structuredDialogueIsTranslatedAndItsTranslationDrawnOnTheHud() {
        say(class_2561.method_43470("[1/3] Ortho: Welcome to Aldorei!"));
        // Two hits: the action bar itself, with the speaker name translated too, and
        // NpcDialogueRenderer's line, which keeps the name as sent.
        assertEquals(List.of("[1/3] Орто: Добро пожаловать в Альдорей!", "Ortho: Добро пожаловать в Альдорей!"),
                shown("Добро пожаловать"));
    }

    @Test
    void bodyFontDialogueIsReplacedOnceStableWithThePlayerNamePutBack() {
        class_5250 message = class_2561.method_43473().method_10852(class_2561.method_43470("Steve, the elders of Aldorei "
                + "have been waiting for you. Follow the river north and speak with Isfurus.")
                .method_10862(font("minecraft", "dialogue/body_0").method_36139(0xFFAA00)));
        // The first three arrivals come back as the very instance sent; the fourth, below, is
        // rebuilt.
        for (int i = 1; i < 4; i++) assertSame(message, say(message), "not yet stable");
        List<class_2561> parts = say(message).method_44746();
        // The translation is split into three lines. Line i must carry font dialogue/body_i in the
        // ixnoza_translator namespace and keep colour 0xFFAA00.
        String[] lines = {"Steve, старейшины Альдорея давно ждут", "тебя. Иди вдоль реки на север и", "поговори с Исфурусом."};
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            class_2583 style = font("ixnoza_translator", "dialogue/body_" + i).method_36139(0xFFAA00);
            assertTrue(parts.stream().anyMatch(p -> p.getString().equals(line) && p.method_10866().equals(style)), line);
        }
        assertEquals(1, shown("Steve, старейшины Альдорея давно ждут").size());
    }

    @Test
    void bodyFontDialogueUnderAPageAndSpeakerHeaderKeepsItsLineFontsWhenRebuilt() {
        class_5250 message = class_2561.method_43473().method_10852(class_2561.method_43470("[1/3] Ortho: "))
                .method_10852(class_2561.method_43470("The forest remembers everyone who walks beneath its trees.")
                        .method_10862(font("minecraft", "dialogue/body_0")));
        for (int i = 1; i < 4; i++) say(message);
        List<class_2561> parts = say(message).method_44746();
        // The page and speaker header stays as the first part, unchanged.
        assertEquals("[1/3] Ortho: ", parts.get(0).getString());
        class_2583 firstLine = font("ixnoza_translator", "dialogue/body_0");
        assertTrue(parts.stream().anyMatch(p -> p.getString().startsWith("Лес помнит") && p.method_10866().equals(firstLine)), parts.toString());
    }

    @Test
    void untranslatedLinesAndDialoguesOffLeaveTheMessageAsItCame() {
        class_5250 body = class_2561.method_43473().method_10852(
                class_2561.method_43470("Nobody has written this line yet, wanderer.").method_10862(font("minecraft", "dialogue/body_0")));
        // Five arrivals, more than the four that trigger a rebuild, still return the same instance
        // because this line has no translation.
        for (int i = 0; i < 5; i++) assertSame(body, say(body));

        say(class_2561.method_43470("[2/3] Stranger: Nice weather today."));
        assertEquals(List.of("[2/3] Stranger: Nice weather today."), shown("Stranger"));

        // The config object is the one the running mod reads, so the change applies at once and
        // must be undone in finally for later tests.
        ConfigManager.ModConfig config = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();
        config.translateDialogues = false;
        try {
            class_2561 message = class_2561.method_43470("[1/3] Ortho: Welcome to Aldorei!");
            assertSame(message, say(message));
            assertEquals(List.of("[1/3] Ortho: Welcome to Aldorei!"), shown("Ortho"));
        } finally {
            config.translateDialogues = true;
        }
    }
}
