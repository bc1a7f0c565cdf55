/*
 * Checks TranslationManager lookups and reloading against the dictionary files in the config
 * folder. A lookup tries an exact match and then replaces a known phrase inside longer text, but
 * leaves chat lines and usernames unchanged. Empty or very short dialogue fragments are not
 * matched. Reloading picks up an edited config file and the counts follow it, while a broken file
 * is logged and leaves the earlier entries in place. Each test restores the file it edits and
 * reloads, since the manager is shared.
 */
package com.ixnoza.translator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnoza.translator.translation.TranslationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TranslationManagerTest {
    private static final Path DIR = Path.of("config", "ixnoza_translator");

    private static TranslationManager manager() {
        TestGame.start();
        return IxnozaTranslatorClient.getInstance().getTranslationManager();
    }

    /**
     * Adds every number that follows "=" in the detailed counts text, so a text with "=3" and "=5"
     * gives 8, for comparing with the total.
     */
    private static int detailedSum(TranslationManager tm) {
        return Pattern.compile("=(\\d+)").matcher(tm.getDetailedTranslationCounts()).results()
                .mapToInt(r -> Integer.parseInt(r.group(1))).sum();
    }

    @Test
    void translateTriesExactThenPartialAndLeavesChatAndUsernamesAlone() {
        TranslationManager tm = manager();
        assertEquals("Информация о персонаже", tm.translate("Character Info"));
        assertEquals("Open the Информация о персонаже screen", tm.translate("Open the Character Info screen"));
        // A "name: text" line is returned whole, as is a username-like token.
        assertEquals("Steve: Character Info", tm.translate("Steve: Character Info"));
        assertEquals("Steve_42", tm.translate("Steve_42"));
    }

    @Test
    void aDialogueFragmentEmptyOrTooShortIsNotMatchedInsideAnotherDialogue() {
        TranslationManager tm = manager();
        assertEquals("старейшины Альдорея", tm.translateDialogue("elders of Aldorei"));
        // Colour codes alone and a three-letter fragment both come back unchanged.
        assertEquals("§e§l", tm.translateDialogue("§e§l"));
        assertEquals("Wel", tm.translateDialogue("Wel"));
    }

    @Test
    void reloadPicksUpAnEditedConfigFileThatOverridesTheBundledOneAndTheCountsFollow() throws Exception {
        TranslationManager tm = manager();
        Path file = DIR.resolve("dialogues.json");
        String original = Files.readString(file, UTF_8);
        int before = tm.getTranslationCount();
        // Before any edit, the per-category counts must add up to the total.
        assertEquals(before, detailedSum(tm));
        try {
            JsonObject root = JsonParser.parseString(original).getAsJsonObject();
            // One key overrides an existing entry and one is new, so the total grows by one, not
            // two.
            root.getAsJsonObject("ui_messages").addProperty("Character Info", "Персонаж");
            root.getAsJsonObject("ui_messages").addProperty("Guild Territory Map", "Карта земель гильдии");
            Files.writeString(file, root.toString(), UTF_8);
            tm.reloadTranslations();
            assertEquals("Персонаж", tm.translate("Character Info"));
            assertEquals("Карта земель гильдии", tm.translate("Guild Territory Map"));
            assertEquals(before + 1, tm.getTranslationCount());
            assertEquals(before + 1, detailedSum(tm));
        } finally {
            // Restoring the file and reloading in finally keeps the shared manager's dictionaries
            // intact for other tests.
            Files.writeString(file, original, UTF_8);
            tm.reloadTranslations();
        }
        assertEquals("Информация о персонаже", tm.translate("Character Info"));
        assertEquals(before, tm.getTranslationCount());
    }

    @Test
    void aConfigFileWithBrokenJsonIsReportedAndTheRestStillLoads() throws Exception {
        TranslationManager tm = manager();
        Path file = DIR.resolve("items.json");
        String original = Files.readString(file, UTF_8);
        String counts = tm.getDetailedTranslationCounts();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        try {
            Files.writeString(file, "{ \"Leather Cap\": \"Кожаная шапка\" oops }", UTF_8);
            // stderr is captured only around the reload so the error it logs can be inspected.
            System.setErr(new PrintStream(log, true, UTF_8));
            tm.reloadTranslations();
            System.setErr(err);
            assertTrue(log.toString(UTF_8).contains("ERROR") && log.toString(UTF_8).contains("items.json"), log.toString(UTF_8));
            // Unchanged counts, plus the lookups below, show the broken file left the earlier
            // entries loaded.
            assertEquals(counts, tm.getDetailedTranslationCounts());
            assertEquals("Кожаная шапка", tm.translateItem("Leather Cap"));
            assertEquals("Информация о персонаже", tm.translate("Character Info"));
        } finally {
            System.setErr(err);
            Files.writeString(file, original, UTF_8);
            tm.reloadTranslations();
        }
    }
}
