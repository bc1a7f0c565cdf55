package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.license.LicenseManager;
import com.ixnoza.translator.translation.TranslationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Mixin for InGameHud to translate NPC dialogues displayed as overlay messages.
 * 
 * Ixnoza shows NPC dialogues as overlay text in format:
 * [1/5] NPC Name: Dialogue text here
 * 
 * The message argument is replaced at the head of the overlay setter,
 * before it is stored for display.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    // Pattern to match Ixnoza NPC dialogue format: [1/5] NPC Name: dialogue text
    private static final Pattern NPC_DIALOGUE_PATTERN = Pattern.compile("^\\[(\\d+/\\d+)\\]\\s*([^:]+):\\s*(.+)$");
    
    /**
     * Intercept overlay messages before they're set.
     * This allows us to translate the NPC dialogue before it's displayed.
     */
    @ModifyVariable(method = "method_1758(Lnet/minecraft/class_2561;Z)V", at = @At("HEAD"), argsOnly = true)
    private class_2561 translateOverlayMessage(class_2561 message) {
        // Check if mod is enabled and translation is on
        if (!IxnozaTranslatorClient.getInstance().isEnabled()) {
            return message;
        }
        
        if (!IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().translateDialogues) {
            return message;
        }
        
        // License check
        if (!LicenseManager.getInstance().shouldTranslate(message.getString())) {
            return message;
        }
        
        try {
            // Try to translate the NPC dialogue
            return translateNpcDialogue(message);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Error translating overlay message", e);
            return message;
        }
    }
    
    /**
     * Translate NPC dialogue while preserving formatting.
     */
    private class_2561 translateNpcDialogue(class_2561 message) {
        String content = message.getString();
        TranslationManager manager = IxnozaTranslatorClient.getInstance().getTranslationManager();
        
        // Check if it matches NPC dialogue pattern
        Matcher matcher = NPC_DIALOGUE_PATTERN.matcher(content);
        if (matcher.find()) {
            String pageInfo = matcher.group(1);      // "1/5"
            String npcName = matcher.group(2).trim(); // "Ortho"
            String dialogue = matcher.group(3).trim(); // "Welcome to Aldorei!"
            
            // Get translations
            String translatedName = manager.getDialogueTranslationOnly(npcName);
            if (translatedName == null) {
                translatedName = npcName; // Keep original if no translation
            }
            
            // Use dialogue-only translation to preserve NPC names in dialogue text
            String translatedDialogue = manager.getDialogueTranslationOnly(dialogue);
            if (translatedDialogue == null) {
                // Try fuzzy/phrase translation for dialogue as fallback
                translatedDialogue = manager.translateDialogue(dialogue);
            }
            
            // Reconstruct the message
            String result = "[" + pageInfo + "] " + translatedName + ": " + translatedDialogue;
            
            // Return new text preserving the original style
            return class_2561.method_43470(result).method_10862(message.method_10866());
        }
        
        // Not an NPC dialogue - try generic translation for standalone messages
        String stripped = manager.stripColorCodes(content);
        String translation = manager.getTranslationOnly(stripped);
        if (translation != null) {
            return class_2561.method_43470(translation).method_10862(message.method_10866());
        }
        
        return message;
    }
}
