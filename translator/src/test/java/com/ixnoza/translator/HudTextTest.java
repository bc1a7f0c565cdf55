/*
 * Checks translation of HUD text drawn through four class_332 methods, of text sent straight to
 * the font, and of screen titles, plus the debug log of captured strings. Results are compared as
 * the quoted strings of recorded text lines. Tests that change the shared CONFIG, the server or
 * locations.json restore them in finally, so later tests see the default session and dictionary.
 */
package com.ixnoza.translator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnoza.translator.config.ConfigManager;
import com.ixnoza.translator.translation.TranslationManager;
import com.ixnoza.translator.util.TextTranslationHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** HUD text through DrawContext and the font, screen titles, and the debug capture of drawn text. */
class HudTextTest {
    /**
     * Static, so all tests here share one game and the config object the mod reads.
     */
    private static final class_310 MC = TestGame.start();
    private static final ConfigManager.ModConfig CONFIG = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();

    private static List<String> texts(List<String> drawn) {
        return drawn.stream().filter(l -> l.startsWith("text")).map(l -> l.substring(l.indexOf('"') + 1, l.length() - 1)).toList();
    }

    /**
     * Draws location text twice (as a string and as a component), an ability cost and a dialogue
     * line, one through each of four class_332 methods. It returns what was recorded after the
     * hooks.
     */
    private static List<String> hud() {
        class_332 g = new class_332(MC);
        g.method_25303(MC.field_1772, "Aldorei Valley", 0, 0, -1);
        g.method_51439(MC.field_1772, class_2561.method_43470("Aldorei Valley"), 0, 0, -1, false);
        g.method_27535(MC.field_1772, class_2561.method_43470("Mana Cost: 25"), 0, 0, -1);
        g.method_51433(MC.field_1772, "Welcome to Aldorei!", 0, 0, -1, false);
        return texts(g.drawn());
    }

    @Test
    void hudTextIsTranslatedOnlyOnIxnoza() {
        // The number in "Mana Cost: 25" passes through unchanged into the translation.
        assertEquals(List.of("Долина Альдорея", "Долина Альдорея", "Стоимость маны: 25", "Добро пожаловать в Альдорей!"), hud());
        try {
            MC.joinServer("mc.example.org", "Steve");
            // On another host the same four calls must draw the English text unchanged.
            assertEquals(List.of("Aldorei Valley", "Aldorei Valley", "Mana Cost: 25", "Welcome to Aldorei!"), hud());
        } finally {
            // start() in finally returns the game to its default session even when the assertion
            // fails.
            TestGame.start();
        }
    }

    @Test
    void anEditedLocationIsDrawnOnceTheTranslationsAreReloaded() throws Exception {
        TranslationManager tm = IxnozaTranslatorClient.getInstance().getTranslationManager();
        Path file = Path.of("config", "ixnoza_translator", "locations.json");
        String original = Files.readString(file, UTF_8);
        assertEquals("Долина Альдорея", hud().get(0));
        try {
            // Only the location text is changed, and hud shows the new one after
            // reloadTranslations. finally writes back the original and reloads it.
            Files.writeString(file, original.replace("Долина Альдорея", "Альдорейская долина"), UTF_8);
            tm.reloadTranslations();
            assertEquals(List.of("Альдорейская долина", "Альдорейская долина"), hud().subList(0, 2));
        } finally {
            Files.writeString(file, original, UTF_8);
            tm.reloadTranslations();
        }
    }

    /** The font called directly (as world text is), so DrawContext's own hooks take no part. */
    @SuppressWarnings("unchecked")
    private static List<String> throughFont(String text) throws ReflectiveOperationException {
        // A fresh class_4597 receives the font's output; its private drawn list is read through
        // reflection.
        class_4597 out = new class_4597();
        MC.field_1772.method_27521(text, 0, 0, -1, false, new Matrix4f(), out, class_327.class_6415.field_33993, 0, 0);
        Field drawn = class_4597.class.getDeclaredField("drawn");
        drawn.setAccessible(true);
        return texts((List<String>) drawn.get(out));
    }

    @Test
    void dialogueDrawnThroughTheFontIsTranslated() throws Exception {
        assertEquals(List.of("Добро пожаловать в Альдорей!"), throughFont("Welcome to Aldorei!"));
        // translateDialogues also governs text drawn through the font, and is restored in finally.
        CONFIG.translateDialogues = false;
        try {
            assertEquals(List.of("Welcome to Aldorei!"), throughFont("Welcome to Aldorei!"));
        } finally {
            CONFIG.translateDialogues = true;
        }
    }

    @Test
    void screenTitleIsTranslatedKeepingItsStyle() {
        class_2583 style = class_2583.field_24360.method_36139(0xFFAA00).method_10982(true);
        class_2561 title = class_2561.method_43470("Character Info").method_10862(style);
        MC.method_1507(new class_437(title) {});
        try {
            // The frame draws only the title, translated; with translateUI off the next frame
            // shows it as given.
            assertEquals(List.of("Информация о персонаже"), texts(TestGame.frames(1)));
            CONFIG.translateUI = false;
            assertEquals(List.of("Character Info"), texts(TestGame.frames(1)));
        } finally {
            CONFIG.translateUI = true;
            MC.method_1507(null);
        }
        assertEquals(style, TextTranslationHelper.translateText(title).method_10866());
        class_2561 unknown = class_2561.method_43470("Nothing here");
        // With no translation the helper hands back the same instance.
        assertSame(unknown, TextTranslationHelper.translateText(unknown));
    }

    /** The capture logs a string when the next one starts more than 1 ms later. */
    private static String logWhileDrawing(boolean debugMode) throws InterruptedException {
        class_332 g = new class_332(MC);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        CONFIG.debugMode = debugMode;
        // Autoflush, so all that is written reaches the buffer before it is read.
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            // The 5 ms pauses exceed the 1 ms gap, so drawing "next" makes the capture log "Grand
            // Youth". "next" itself has no successor and is not expected in the log.
            Thread.sleep(5);
            g.method_25303(MC.field_1772, "Grand Youth", 0, 0, -1);
            Thread.sleep(5);
            g.method_25303(MC.field_1772, "next", 0, 0, -1);
        } finally {
            System.setErr(err);
            CONFIG.debugMode = false;
        }
        return log.toString(UTF_8);
    }

    @Test
    void debugModeLogsQuestTextAsItIsDrawn() throws Exception {
        assertTrue(logWhileDrawing(true).contains("StringRenderOutput captured: 'Grand Youth'"));
        assertFalse(logWhileDrawing(false).contains("StringRenderOutput captured"));
    }
}
