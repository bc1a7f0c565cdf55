package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.render.QuestTrackerOverlay;
import com.ixnoza.translator.translation.TranslationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into Font class to translate dialogue text.
 * Uses variable modification to translate text BEFORE rendering.
 * Also captures quest data for the Quest Tracker overlay.
 */
@Mixin(class_327.class)
public abstract class FontMixin {

    // Quest pattern: "<type> - <name>", where type is Quest, Mini-Quest, Cave or Discovery
    @Unique
    private static final Pattern QUEST_PATTERN = Pattern.compile(
            "^.*?(Quest|Mini-Quest|Cave|Discovery)\\s*[-–—]\\s*(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Accepts an optional minus sign and any spaces after the commas, e.g. "[120,-45, 300]".
     */
    @Unique
    private static final Pattern COORDS_PATTERN = Pattern.compile(
            "\\[(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\]");

    // Temporary storage for captured quest data
    @Unique
    private static String capturedType = "";
    @Unique
    private static String capturedName = "";
    @Unique
    private static String capturedObjective = "";
    @Unique
    private static String capturedCoords = "";
    @Unique
    private static long lastCaptureTime = 0;
    // Fraction of screen width marking the right side of the screen, where the tracker is drawn
    @Unique
    private static final float RIGHT_SIDE_THRESHOLD = 0.5f;

    /**
     * Modify the String variant - BEFORE rendering.
     */
    @ModifyVariable(method = "method_27521(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private String ixnoza_translator$translateDialogueString(String text) {
        // Only a non-null, changed result replaces the drawn string; otherwise the original text
        // is rendered.
        String translated = tryTranslateDialogue(text);
        return (translated != null && !translated.equals(text)) ? translated : text;
    }

    /**
     * Capture String variant data for Quest Tracker.
     */
    @Inject(method = "method_27521(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V", at = @At("HEAD"))
    private void ixnoza_translator$captureString(String text, float x, float y, int color,
                                                     boolean dropShadow, Matrix4f matrix, class_4597 buffer, class_327.class_6415 displayMode, int backgroundColor, int packedLight, CallbackInfo ci) {
        // x is passed so that text drawn on the left half is ignored by the capture.
        captureQuestText(text, x);
    }

    /**
     * Capture Component variant data for Quest Tracker.
     */
    @Inject(method = "method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V", at = @At("HEAD"))
    private void ixnoza_translator$captureComponent(class_2561 text, float x, float y, int color,
                                                        boolean dropShadow, Matrix4f matrix, class_4597 buffer, class_327.class_6415 displayMode, int backgroundColor, int packedLight, CallbackInfo ci) {
        if (text != null) {
            captureQuestText(text.getString(), x);
        }
    }

    /**
     * Capture text for quest tracker.
     */
    @Unique
    private void captureQuestText(String text, float x) {
        // Lines under 5 characters are never quest data, and this returns before any client
        // lookup.
        if (text == null || text.isEmpty() || text.length() < 5) return;

        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return;

        // Chat and other text on the left side is not quest tracker data
        if (x < class_310.method_1551().method_22683().method_4486() * RIGHT_SIDE_THRESHOLD) return;

        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return;

        String strippedText = manager.stripColorCodes(text);

        // Skip short or UI-like text
        if (strippedText.length() < 5) return;

        // Capture quest data (more permissive pattern matching)
        boolean isQuestRelated = strippedText.contains("Quest") || strippedText.contains("Mini-Quest") ||
                                 strippedText.contains("Cave") || strippedText.contains("Discovery") ||
                                 strippedText.toLowerCase().contains("talk to") || 
                                 strippedText.toLowerCase().contains("go to") ||
                                 strippedText.toLowerCase().contains("find") ||
                                 strippedText.toLowerCase().contains("speak to") ||
                                 isOtherObjective(strippedText);

        // The type words are matched case-sensitively here although QUEST_PATTERN ignores case, so
        // a lowercase title only passes through the objective words.
        if (!isQuestRelated) return;

        // Skip obvious UI elements
        if (strippedText.contains("Click") || strippedText.contains("Lv.") || 
            strippedText.contains("HP") || strippedText.contains("Mana") ||
            strippedText.contains("/") && strippedText.length() < 15) {
            // && binds before ||, so "/" only rejects lines under 15 characters; longer lines with
            // a slash still pass.
            return; // Skip UI lines like "Click for more info", "Lv. 5", "100/100 HP"
        }

        boolean dataUpdated = false;

        // 1. Capture quest type and name
        Matcher questMatcher = QUEST_PATTERN.matcher(strippedText);
        // The lazy prefix lets other text precede the type; "Mini-Quest - The Lost Key" gives type
        // "Mini-Quest" and name "The Lost Key".
        if (questMatcher.find()) {
            capturedType = questMatcher.group(1);
            capturedName = questMatcher.group(2).trim();
            dataUpdated = true;
        }

        // 2. Capture Objective and Coordinates
        Matcher coordsMatcher = COORDS_PATTERN.matcher(strippedText);
        if (coordsMatcher.find()) {
            // Coordinates are rewritten with one space after each comma: "[120,-45,300]" becomes
            // "[120, -45, 300]".
            capturedCoords = "[" + coordsMatcher.group(1) + ", " + 
                           coordsMatcher.group(2) + ", " + 
                           coordsMatcher.group(3) + "]";
            
            // Text before coordinates is likely the objective
            String potentialObj = strippedText.substring(0, coordsMatcher.start()).trim();
            // Drop a trailing " at"
            if (potentialObj.toLowerCase().endsWith(" at")) {
                // "Talk to the guard at [1, 2, 3]" leaves the objective "Talk to the guard".
                potentialObj = potentialObj.substring(0, potentialObj.length() - 3).trim();
            }
            // A short objective or a copy of the quest name keeps the previous objective, but the
            // coordinates were already replaced above.
            if (!potentialObj.isEmpty() && potentialObj.length() > 5 && !potentialObj.equals(capturedName)) {
                capturedObjective = potentialObj;
                dataUpdated = true;
            }
        } else {
            // Check if current line is an objective without coordinates
            if (strippedText.toLowerCase().contains("talk to") || 
                strippedText.toLowerCase().contains("go to") ||
                strippedText.toLowerCase().contains("find") ||
                strippedText.toLowerCase().contains("speak to") ||
                isOtherObjective(strippedText)) {
                // Only update if it's different from the quest name
                if (!strippedText.equals(capturedName) && strippedText.length() > 5) {
                    capturedObjective = strippedText;
                    // An objective without coordinates clears the old ones, so a stale location is
                    // never shown beside it.
                    capturedCoords = "";
                    dataUpdated = true;
                }
            }
        }

        // The captured fields are static and outlive this call, so a type and name from one line
        // are published together with an objective from a later line.
        if (dataUpdated) {
            long now = System.currentTimeMillis();
            // Inside the 100 ms window the fields still change but nothing is published; the next
            // update after the window carries them.
            if (now - lastCaptureTime > 100) { // 100ms throttle
                lastCaptureTime = now;
                QuestTrackerOverlay.getInstance().setTrackedQuest(
                        capturedType,
                        capturedName,
                        capturedObjective,
                        capturedCoords);
            }
        }
    }

    /**
     * The other objective words the tracker capture knows; without them this capture would keep
     * publishing its previous objective with the quest title.
     */
    @Unique
    private static boolean isOtherObjective(String text) {
        // These are substring checks, so "enter" also matches inside longer words such as
        // "center".
        String lower = text.toLowerCase();
        return lower.contains("return to") || lower.contains("kill") || lower.contains("slay") || lower.contains("collect") ||
               lower.contains("enter") || lower.contains("exit") || lower.contains("defeat");
    }

    /**
     * Helper to try to translate dialogue text.
     */
    @Unique
    private String tryTranslateDialogue(String text) {
        // Texts under 5 characters are returned unchanged, before any config or translation
        // lookup.
        if (text == null || text.isEmpty() || text.length() < 5) return text;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return text;

        if (!client.getConfigManager().getConfig().translateDialogues) return text;

        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return text;
        
        String strippedText = manager.stripColorCodes(text);
        
        // Try dialogue-only lookup with the original text
        String translated = manager.getDialogueTranslationOnly(text);
        // The raw text with its color codes is tried first; a hit on the stripped form below
        // returns a translation without the original codes.
        if (translated != null && !translated.equals(text)) {
            return translated;
        }
        
        // Try stripped version
        translated = manager.getDialogueTranslationOnly(strippedText);
        if (translated != null && !translated.equals(strippedText)) {
            return translated;
        }
        
        // Fall back to general dialogue translation
        translated = manager.translateDialogue(text);
        if (translated != null && !translated.equals(text)) {
            return translated;
        }
        
        return text;
    }
}
