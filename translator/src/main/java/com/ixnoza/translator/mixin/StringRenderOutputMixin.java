package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin for Font.StringRenderOutput
 * This is used to capture and log rendered text.
 */
@Mixin(targets = "net/minecraft/class_327$class_5232")
public abstract class StringRenderOutputMixin {
    
    // Simple buffer for text chunks
    @Unique
    private static final Map<String, String> ixnoza_translator$textBuffer = new ConcurrentHashMap<>();
    
    @Unique
    private static StringBuilder ixnoza_translator$currentText = new StringBuilder();
    
    /**
     * Starts at 0, so the very first glyph always counts as the start of a new string. The empty
     * buffer is then dropped by the length check.
     */
    @Unique
    private static long ixnoza_translator$lastRenderTime = 0;
    
    /**
     * Inject into accept to capture glyphs.
     * This is called for each glyph being rendered.
     */
    @Inject(
        method = "accept",
        at = @At("HEAD")
    )
    private void onAccept(int index, class_2583 style, int codePoint, CallbackInfoReturnable<Boolean> cir) {
        // Errors are swallowed so that capturing can never interrupt glyph rendering.
        try {
            // Track time to detect new text strings
            final long now = System.nanoTime();
            // 1_000_000 ns is 1 ms. A string is only logged when a later glyph arrives after such
            // a gap, so the newest string stays buffered until then.
            if (now - ixnoza_translator$lastRenderTime > 1_000_000L) { // More than 1ms since the last glyph
                // New text string detected, process previous one
                ixnoza_translator$logCapturedText();
                ixnoza_translator$currentText = new StringBuilder();
            }
            ixnoza_translator$lastRenderTime = now;
            ixnoza_translator$currentText.appendCodePoint(codePoint);
        } catch (Exception e) {
            // Ignore errors
        }
    }
    
    /**
     * Log captured text in debug mode
     */
    @Unique
    private static void ixnoza_translator$logCapturedText() {
        // Buffers shorter than 3 chars are never logged. This also covers the empty buffer on the
        // first glyph.
        if (ixnoza_translator$currentText.length() < 3) return;
        final String text = ixnoza_translator$currentText.toString();
        
        try {
            final IxnozaTranslatorClient instance = IxnozaTranslatorClient.getInstance();
            // Nothing is logged while the mod instance is missing or disabled.
            if (instance == null || !instance.isEnabled()) return;
            
            // Reduce noise - only log quest related text
            if (instance.getConfigManager().getConfig().debugMode) {
                if (text.contains("Quest") || text.contains("Grand Youth") || text.contains("Talk to") || text.contains("Isfurus")) {
                    IxnozaTranslatorClient.LOGGER.info("[Marlo] StringRenderOutput captured: '{}'", text);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
