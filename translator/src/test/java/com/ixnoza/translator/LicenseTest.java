/*
 * Checks the mod's trial gating. A trial starts and is saved to config.json the first time a
 * player is in the world. Translation of screens, items and quest objectives is refused when the
 * trial is too old, belongs to another player's UUID, or there is no player. Every test changes
 * the one shared ModConfig, so the trial fields captured at construction are written back and
 * saved after each test, once the screen is closed and the game reconnected.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.ixnoza.translator.config.ConfigManager;
import com.ixnoza.translator.license.LicenseManager;
import com.ixnoza.translator.translation.TranslationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseTest {
    private static final String OBJECTIVE = "Talk to Ortho at [0, 616, 0]";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the 24L keeps this and later
     * multiples such as 8 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final class_310 mc = TestGame.start();
    private final ConfigManager.ModConfig config = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig();
    /**
     * Captured when the test instance is created, before the test body runs, so restore can put
     * back whatever trial the shared config held.
     */
    private final long savedStart = config.trialStartTime;
    private final String savedUuid = config.trialPlayerUUID;

    @AfterEach
    void restore() {
        mc.method_1507(null);
        // Reconnects as Steve, since the expiry test ends disconnected.
        TestGame.start();
        config.trialStartTime = savedStart;
        config.trialPlayerUUID = savedUuid;
        IxnozaTranslatorClient.getInstance().getConfigManager().saveConfig();
    }

    @Test
    void trialStartsAndIsSavedTheFirstTimeThePlayerIsInTheWorld() throws Exception {
        // Clearing both fields means no trial exists, so the next frame with a player present has
        // to start one.
        config.trialStartTime = 0;
        config.trialPlayerUUID = "";
        long before = System.currentTimeMillis();

        // Opening a screen and rendering one frame is what starts the trial here; the translated
        // title in that same frame shows translation is already allowed.
        mc.method_1507(new class_437(class_2561.method_43470("Character Info")) {});
        assertTrue(TestGame.frames(1).stream().anyMatch(l -> l.contains("\"Информация о персонаже\"")),
                "the screen title is translated during Steve's new trial");

        TranslationManager tm = IxnozaTranslatorClient.getInstance().getTranslationManager();
        assertEquals("Кожаная шапка", tm.translateItem("Leather Cap"));
        assertEquals("Поговорите с Орто в [0, 616, 0]", tm.translateQuestTracker(OBJECTIVE));

        String steve = mc.field_1724.method_5667().toString();
        // The stamp must fall between the time taken before the frame and now, proving it was set
        // during this test.
        assertTrue(config.trialStartTime >= before && config.trialStartTime <= System.currentTimeMillis());
        assertEquals(steve, config.trialPlayerUUID);
        // Reading the file back from disk shows the trial was saved, not only held in memory.
        ConfigManager.ModConfig saved = new Gson().fromJson(
                Files.readString(Path.of("config", "ixnoza_translator", "config.json")), ConfigManager.ModConfig.class);
        assertEquals(config.trialStartTime, saved.trialStartTime);
        assertEquals(steve, saved.trialPlayerUUID);
    }

    @Test
    void expiredTrialAnotherPlayersTrialOrNoPlayerTranslatesNothing() {
        String steve = mc.field_1724.method_5667().toString();
        long now = System.currentTimeMillis();

        // Eight days old with Steve's own UUID, so only the age can cause the lock.
        config.trialStartTime = now - 8 * DAY;
        config.trialPlayerUUID = steve;
        assertLocked("expired");

        config.trialStartTime = now - DAY;
        // A one-day-old trial under a random UUID isolates the player mismatch.
        config.trialPlayerUUID = UUID.randomUUID().toString();
        assertLocked("another player's trial");

        // With the start time cleared and then no player, nothing may translate and no trial may
        // begin.
        config.trialStartTime = 0;
        mc.disconnect();
        assertLocked("no player");
        assertEquals(0, config.trialStartTime, "no trial starts without a player");
    }

    /**
     * Each translation path must hand the text back unchanged, except item lookup, which gives
     * null while locked.
     */
    private static void assertLocked(String why) {
        TranslationManager tm = IxnozaTranslatorClient.getInstance().getTranslationManager();
        assertFalse(LicenseManager.getInstance().shouldTranslate("Character Info"), why);
        assertEquals("Character Info", tm.translate("Character Info"), why);
        assertEquals(OBJECTIVE, tm.translateQuestTracker(OBJECTIVE), why);
        assertNull(tm.translateItem("Leather Cap"), why + ": no item translation");
    }
}
