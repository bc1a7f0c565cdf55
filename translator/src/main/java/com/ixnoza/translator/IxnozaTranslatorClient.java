/*
 * Runs once at client start: stores itself in the static instance, loads the config and then the
 * dictionaries, starts the Wynntils bridge and the quest tracker, and registers two Fabric
 * handlers. The HUD handler draws the quest overlay and then the dialogue line each frame. The
 * tick handler opens a DiscordLinkScreen for each press of the L binding. Other classes reach the
 * managers through getInstance.
 */
package com.ixnoza.translator;

import com.ixnoza.translator.client.DiscordLinkScreen;
import com.ixnoza.translator.config.ConfigManager;
import com.ixnoza.translator.integration.WynntilsIntegration;
import com.ixnoza.translator.render.NpcDialogueRenderer;
import com.ixnoza.translator.render.QuestTrackerOverlay;
import com.ixnoza.translator.render.QuestTrackerRenderer;
import com.ixnoza.translator.translation.TranslationManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entrypoint: loads the config and the dictionaries, starts the Wynntils integration,
 * and registers the HUD drawing and the Discord link key.
 */
public class IxnozaTranslatorClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("ixnoza_translator");

    /**
     * Null until onInitializeClient runs, which is why LicenseManager and QuestTrackerOverlay
     * check getInstance for null.
     */
    private static IxnozaTranslatorClient instance;

    private ConfigManager configManager;
    private TranslationManager translationManager;
    private class_304 discordLinkKey;

    @Override
    public void onInitializeClient() {
        // Set before the managers exist, so during setup getInstance works but its getters can
        // still return null.
        instance = this;

        configManager = new ConfigManager();
        configManager.loadConfig();

        translationManager = new TranslationManager();
        translationManager.loadTranslations();

        WynntilsIntegration.initialize();
        QuestTrackerRenderer.init();

        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            QuestTrackerOverlay.getInstance().render(context);
            NpcDialogueRenderer.render(context);
        });

        discordLinkKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.ixnoza_translator.discord_link", GLFW.GLFW_KEY_L, "key.categories.ixnoza_translator"));
        // Read at the end of each client tick, so a key press opens the screen on the following
        // tick, as DiscordLinkTest expects.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (discordLinkKey.method_1436()) {
                client.method_1507(new DiscordLinkScreen());
            }
        });

        LOGGER.info("Ixnoza Translator started: {}", translationManager.getDetailedTranslationCounts());
    }

    public static IxnozaTranslatorClient getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    /**
     * Translation is on when enabled in the config, and (if so set) only while on the Ixnoza server.
     */
    public boolean isEnabled() {
        // Example: enabled true and onlyOnIxnoza false gives true on any server. With onlyOnIxnoza
        // true the result follows isOnIxnozaServer, which the short-circuit skips otherwise.
        ConfigManager.ModConfig config = configManager.getConfig();
        return config.enabled && (!config.onlyOnIxnoza || WynntilsIntegration.isOnIxnozaServer());
    }
}
