package com.ixnoza.translator.license;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.client.DiscordLinkManager;
import com.ixnoza.translator.config.ConfigManager;

import net.minecraft.class_310;

/**
 * Decides whether translations are shown: while the Discord link is verified,
 * or during the trial of the player who started it.
 */
public class LicenseManager {
    /**
     * 7 days is 604,800,000 ms; a trial counts as active while 0 <= elapsed < this.
     */
    private static final long TRIAL_DURATION_MS = 7L * 24 * 60 * 60 * 1000; // Trial lasts 7 days
    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {}

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public boolean shouldTranslate(String text) {
        // A verified link wins over any trial state; the text argument plays no part in the
        // decision.
        if (DiscordLinkManager.getInstance().isLinked()) {
            return true;
        }
        return isTrialActive();
    }

    /**
     * The trial starts the first time a player is in the world and
     * stays active for that player only, until it expires.
     */
    private synchronized boolean isTrialActive() {
        IxnozaTranslatorClient mod = IxnozaTranslatorClient.getInstance();
        if (mod == null || mod.getConfigManager() == null) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        String playerUUID = client.field_1724.method_5667().toString();

        ConfigManager configManager = mod.getConfigManager();
        ConfigManager.ModConfig config = configManager.getConfig();
        long now = System.currentTimeMillis();

        // Zero marks a trial that has not started; synchronized makes this check-and-set happen
        // only once across threads.
        if (config.trialStartTime == 0) {
            config.trialStartTime = now;
            config.trialPlayerUUID = playerUUID;
            configManager.saveConfig();
            IxnozaTranslatorClient.LOGGER.info("Trial started for player {}", playerUUID);
        }

        // Any other player gets no trial at all, whether it is still running or has expired.
        if (!playerUUID.equals(config.trialPlayerUUID)) {
            return false;
        }
        long elapsed = now - config.trialStartTime;
        // A start time later than now, such as after the clock was moved back, gives a negative
        // elapsed and also ends the trial.
        return elapsed >= 0 && elapsed < TRIAL_DURATION_MS;
    }
}
