/*
 * Replaces the text argument (index 1) of a class_332 draw call made inside one class_437 method,
 * so translated text is drawn in its place. Translation happens only when the client is enabled
 * and translateUI is set. If either is off, or translation throws, the original is passed through.
 * Setting require = 0 lets loading continue even if the injection point is not matched.
 */
package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.util.TextTranslationHelper;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Mixin for Screen to translate rendered title text.
 */
@Mixin(class_437.class)
public abstract class ScreenMixin {
    
    /**
     * Translate title text when rendering
     */
    @ModifyArg(
        method = "method_25420(Lnet/minecraft/class_332;IIF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_27534(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V"),
        index = 1,
        require = 0
    )
    private class_2561 translateRenderedTitle(class_2561 original) {
        if (!IxnozaTranslatorClient.getInstance().isEnabled()) {
            return original;
        }
        
        // Both checks are read on every call, so a change to the config applies to the next draw.
        if (!IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().translateUI) {
            return original;
        }
        
        try {
            // Use TextTranslationHelper for consistent style handling
            return TextTranslationHelper.translateText(original);
        } catch (Exception e) {
            // Logging and falling back to the original keeps the text drawn instead of breaking
            // the surrounding draw call.
            IxnozaTranslatorClient.LOGGER.error("Error translating screen title", e);
            return original;
        }
    }
}
