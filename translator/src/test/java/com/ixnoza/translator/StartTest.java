/*
 * Checks start-up from a fresh config folder: the client entrypoint runs, every mixin weaves,
 * config.json is written with the default values, the dictionaries load and the mod is enabled on
 * the test server. The second test shows that a truncated config file loads as defaults. It then
 * restores the file so later tests read the written config.
 */
package com.ixnoza.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixnoza.translator.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.MixinAgent;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void gameStartsTheModWhichWritesItsConfigAndLoadsTheDictionaries() throws Exception {
        TestGame.start();
        IxnozaTranslatorClient mod = IxnozaTranslatorClient.getInstance();
        assertNotNull(mod, "the client entrypoint ran");
        // The failure list goes into the message so a failed weave names itself.
        assertTrue(MixinAgent.failures().isEmpty(), "every mixin wove: " + MixinAgent.failures());

        Path config = Path.of("config", "ixnoza_translator", "config.json");
        assertTrue(Files.exists(config));
        ConfigManager.ModConfig written = new Gson().fromJson(Files.readString(config), ConfigManager.ModConfig.class);
        // A newly built ModConfig gives the defaults the written file is compared with.
        ConfigManager.ModConfig defaults = new ConfigManager.ModConfig();
        assertEquals(defaults.enabled, written.enabled);
        assertEquals(defaults.targetServer, written.targetServer);
        assertEquals(defaults.linkServerUrl, written.linkServerUrl);

        assertTrue(mod.getTranslationManager().getTranslationCount() > 0);
        assertTrue(mod.isEnabled(), "on the Ixnoza server");
    }

    @Test
    void aConfigFileWithBrokenJsonLoadsAsTheDefaults() throws Exception {
        TestGame.start();
        Path config = Path.of("config", "ixnoza_translator", "config.json");
        String original = Files.readString(config);
        try {
            // Truncated JSON that would set enabled to false; enabled staying true shows none of
            // it was applied.
            Files.writeString(config, "{ \"enabled\": false, \"targetServer\": ");
            // A separate ConfigManager leaves the running mod's config untouched.
            ConfigManager manager = new ConfigManager();
            manager.loadConfig();
            assertTrue(manager.getConfig().enabled);
            assertEquals(new ConfigManager.ModConfig().targetServer, manager.getConfig().targetServer);
        } finally {
            Files.writeString(config, original);
        }
    }
}
