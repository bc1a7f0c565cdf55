package com.ixnoza.translator.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ixnoza.translator.IxnozaTranslatorClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the one in-memory ModConfig and its JSON file at ixnoza_translator/config.json under the
 * loader's config directory. getConfig never returns null, because every path through loadConfig
 * leaves a ModConfig in place.
 */
public class ConfigManager {
    private final Path configPath;
    private final Gson gson;
    private ModConfig config;

    public ConfigManager() {
        this.configPath = FabricLoader.getInstance().getConfigDir()
                .resolve("ixnoza_translator")
                .resolve("config.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Defaults are set before any load, so getConfig can be used even if loadConfig is never
        // called.
        this.config = new ModConfig();
    }

    public void loadConfig() {
        try {
            // Create config directory if it doesn't exist
            Files.createDirectories(configPath.getParent());

            if (Files.exists(configPath)) {
                try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file. Keys missing from the JSON keep the
                    // field initializers, because Gson builds ModConfig through its no-arg
                    // constructor.
                    config = gson.fromJson(reader, ModConfig.class);
                    if (config == null) {
                        config = new ModConfig();
                    }
                    IxnozaTranslatorClient.LOGGER.info("Config loaded successfully");
                }
            } else {
                config = new ModConfig();
                // Writes the defaults out so the user has a file to edit.
                saveConfig();
                IxnozaTranslatorClient.LOGGER.info("Created default config");
            }
        } catch (IOException | JsonParseException e) {
            // Defaults are used in memory only. The unreadable file stays on disk as it is until
            // saveConfig next overwrites it.
            IxnozaTranslatorClient.LOGGER.error("Failed to load config", e);
            config = new ModConfig();
        }
    }

    /**
     * Rewrites the whole file from the current in-memory config. A failure is only logged, so
     * callers cannot tell whether the write happened.
     */
    public void saveConfig() {
        try {
            // Repeated here because saveConfig may run without loadConfig having created the
            // directory.
            Files.createDirectories(configPath.getParent());

            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                gson.toJson(config, writer);
            }
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to save config", e);
        }
    }

    public ModConfig getConfig() {
        return config;
    }

    /**
     * Gson serializes these fields by name. Renaming a field changes its JSON key, and a stored
     * value under the old key silently reverts to the default.
     */
    public static class ModConfig {
        // === Translation Settings ===

        /**
         * Master toggle for all translations.
         */
        public boolean enabled = true;

        // === Context-Specific Translation Toggles ===

        /**
         * Translate chat messages.
         */
        public boolean translateChat = true;

        /**
         * Translate item tooltips.
         */
        public boolean translateTooltips = true;

        /**
         * Translate UI elements.
         */
        public boolean translateUI = true;

        /**
         * Translate quest-related content.
         */
        public boolean translateQuests = true;

        /**
         * Translate NPC dialogue text.
         */
        public boolean translateDialogues = true;

        /**
         * Translate the quest tracker overlay.
         */
        public boolean translateQuestTracker = true;

        // === Display Settings ===

        /**
         * Show both original text and translation.
         */
        public boolean showOriginalWithTranslation = true;

        /**
         * Enable debug mode for troubleshooting.
         */
        public boolean debugMode = false;

        /**
         * Custom prefix/title shown for translated text.
         */
        public String translationTitle = "[Translation]";

        /**
         * Preserve color codes in translations.
         */
        public boolean preserveColors = true;

        // === Cache Settings ===

        /**
         * Maximum number of translations to cache in memory.
         */
        public int maxCacheSize = 10000;

        // === Advanced Settings ===

        /**
         * Enable partial sentence translation.
         */
        public boolean partialTranslation = true;

        /**
         * Target server identifier.
         */
        public String targetServer = "ixnoza";

        /**
         * When enabled, only translate text while connected to Ixnoza servers.
         */
        public boolean onlyOnIxnoza = true;

        /**
         * Address of the Discord link server that verifies /link codes.
         */
        public String linkServerUrl = "http://localhost:8765/verify";

        // === Trial Activation ===

        /**
         * Timestamp when trial was first activated (0 = not activated).
         */
        public long trialStartTime = 0;

        /**
         * UUID of the player who activated the trial.
         */
        public String trialPlayerUUID = "";
    }
}
