package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.render.QuestTrackerOverlay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for GuiGraphics to capture quest tracker text rendering.
 * 
 * This mixin intercepts text drawing calls and checks whether the text
 * looks like quest tracker content. If so, it captures the text to our
 * overlay system.
 */
@Mixin(class_332.class)
public abstract class TrackerCaptureMixin {
    
    // Quest type keywords to detect
    @Unique
    private static final Pattern QUEST_TYPE_PATTERN = Pattern.compile(
        "^.*?(Quest|Mini-Quest|Cave|Discovery|Secret Discovery)\\s*[-–—]\\s*(.+?)\\s*$", 
        Pattern.CASE_INSENSITIVE
    );
    
    // Pattern to detect coordinates in [X, Y, Z] format
    @Unique
    private static final Pattern COORDS_PATTERN = Pattern.compile(
        "\\[(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\]"
    );
    
    // Pattern to detect objective with location like "Talk to Ortho at [0, 616, 0]"
    @Unique
    private static final Pattern OBJECTIVE_WITH_COORDS_PATTERN = Pattern.compile(
        "^(.+?)\\s+at\\s+(\\[.+\\])\\s*$", 
        Pattern.CASE_INSENSITIVE
    );
    
    // State tracking
    @Unique
    private static long lastCaptureTime = 0;
    
    /**
     * The four captured fields persist across calls. Each match overwrites only its own fields, so
     * a new objective keeps the last type and name.
     */
    @Unique
    private static String capturedType = "";
    
    @Unique
    private static String capturedName = "";
    
    @Unique
    private static String capturedObjective = "";
    
    @Unique
    private static String capturedCoords = "";
    
    // Fraction of screen width marking the right side of the screen
    @Unique
    private static final float RIGHT_SIDE_THRESHOLD = 0.5f;
    
    /**
     * Capture text from drawString(Font, String, int, int, int, boolean)
     */
    @Inject(
        method = "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V",
        at = @At("HEAD")
    )
    private void ixnoza_translator$captureString(class_327 font, String text, int x, int y, int color, boolean shadow, CallbackInfo ci) {
        captureTrackerText(text, x, y);
    }
    
    /**
     * Capture text from drawString(Font, Component, int, int, int, boolean)
     */
    @Inject(
        method = "method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V",
        at = @At("HEAD")
    )
    private void ixnoza_translator$captureComponent(class_327 font, class_2561 text, int x, int y, int color, boolean shadow, CallbackInfo ci) {
        if (text != null) {
            // getString flattens the component to plain text before the same checks run.
            captureTrackerText(text.getString(), x, y);
        }
    }
    
    // Debug timer
    @Unique
    private static long lastDebugTime = 0;
    
    /**
     * Process text and capture if it's tracker content
     */
    @Unique
    private void captureTrackerText(String text, int x, int y) {
        // Null and empty strings return before any client state is read.
        if (text == null || text.isEmpty()) return;
        
        class_310 mc = class_310.method_1551();
        // The window's scaled width is needed for the right-side filter, so nothing is captured
        // before the window exists.
        if (mc == null || mc.method_22683() == null) return;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return;
        
        // Strip color codes first for clean text
        String cleaned = stripColorCodes(text);
        
        // Skip empty or very short text
        if (cleaned.length() < 3) return;
        
        // Screen width, used for debug logging and the right-side filter
        int screenWidth = mc.method_22683().method_4486();
        
        boolean debugMode = client.getConfigManager().getConfig().debugMode;
        // This flag only drives debug logging. It does not decide what is captured.
        boolean isQuestRelated = cleaned.contains("Quest") || cleaned.contains("Talk to") || 
                                  cleaned.contains("Grand Youth") || cleaned.contains("Isfurus") ||
                                  cleaned.contains("Mini-Quest") || cleaned.contains("Cave") ||
                                  cleaned.contains("Discovery");
        
        // Log quest-related text in debug mode
        if (debugMode && isQuestRelated) {
            // Logged before the right-side filter, so quest text drawn on the left still shows in
            // the log. With a scaled width of 480, any text at x < 240 is skipped after this.
            IxnozaTranslatorClient.LOGGER.info("[Marlo] QUEST TEXT FOUND: '{}' at ({},{}) screenW={}", 
                cleaned, x, y, screenWidth);
        }
        
        // The tracker is drawn on the right side; chat and other text on the left is not quest data
        if (x < screenWidth * RIGHT_SIDE_THRESHOLD) return;
        
        // Ignore common UI text
        if (cleaned.contains("Click") || cleaned.contains("click") || cleaned.contains("v2.") || cleaned.contains("v1.") ||
            cleaned.contains("Lv.") || cleaned.contains("HP") || cleaned.contains("Mana") || 
            cleaned.equals("Search...") || cleaned.contains("Craft Items") || cleaned.contains("XP") ||
            (cleaned.contains("/") && cleaned.length() < 15) // Likely "1/2" or coordinate parts
        ) return;
        
        // Example: 'Mini-Quest - Lost Key' gives type 'Mini-Quest' and name 'Lost Key'. The
        // keyword must be followed by a dash, and case is ignored. The first rule that matches
        // returns, so later rules only see lines that are not titles.
        Matcher typeMatcher = QUEST_TYPE_PATTERN.matcher(cleaned);
        if (typeMatcher.find()) {
            capturedType = typeMatcher.group(1);
            capturedName = typeMatcher.group(2).trim();
            IxnozaTranslatorClient.LOGGER.info("[Marlo] CAPTURED QUEST: type='{}' name='{}'", capturedType, capturedName);
            updateOverlay();
            return;
        }
        
        // Try simpler quest title split on the dash
        if (cleaned.contains("Quest -") || cleaned.contains("Quest —") || cleaned.contains("Quest –")) {
            // Split and capture
            int dashIdx = cleaned.indexOf(" -");
            // A spaced hyphen is preferred over the other dashes even if it comes later in the
            // line.
            if (dashIdx == -1) dashIdx = cleaned.indexOf(" —");
            if (dashIdx == -1) dashIdx = cleaned.indexOf(" –");
            
            if (dashIdx > 0) {
                String beforeDash = cleaned.substring(0, dashIdx).trim();
                // dashIdx + 2 skips the space and the one-char dash. If nothing follows the dash,
                // the name comes out empty.
                String afterDash = cleaned.substring(dashIdx + 2).trim();
                
                // Check if beforeDash contains "Quest"
                if (beforeDash.toLowerCase().contains("quest")) {
                    // Only 'Quest' or 'Mini-Quest' can come out of this path.
                    capturedType = beforeDash.contains("Mini") ? "Mini-Quest" : "Quest";
                    capturedName = afterDash;
                    IxnozaTranslatorClient.LOGGER.info("[Marlo] CAPTURED QUEST (simple): type='{}' name='{}'", capturedType, capturedName);
                    updateOverlay();
                    return;
                }
            }
        }
        
        // Try to match "Objective at [coords]" pattern (e.g., "Talk to Ortho at [0, 616, 0]")
        Matcher objWithCoordsMatcher = OBJECTIVE_WITH_COORDS_PATTERN.matcher(cleaned);
        // Example: 'Go to the gate at [10, 64, -3]' gives objective 'Go to the gate' and coords
        // '[10, 64, -3]'. The bracketed part must run to the end of the line.
        if (objWithCoordsMatcher.find()) {
            capturedObjective = objWithCoordsMatcher.group(1).trim();
            capturedCoords = objWithCoordsMatcher.group(2).trim();
            IxnozaTranslatorClient.LOGGER.info("[Marlo] CAPTURED OBJECTIVE: '{}' coords='{}'", capturedObjective, capturedCoords);
            updateOverlay();
            return;
        }
        
        // Try to match standalone coordinates
        Matcher coordMatcher = COORDS_PATTERN.matcher(cleaned);
        if (coordMatcher.find()) {
            // Rebuilt with ', ' separators, so '[1,64,-3]' becomes '[1, 64, -3]'. This way
            // differently spaced coordinates form the same overlay key.
            capturedCoords = "[" + coordMatcher.group(1) + ", " + coordMatcher.group(2) + ", " + coordMatcher.group(3) + "]";
            // The text before coords is likely the objective
            String beforeCoords = cleaned.substring(0, coordMatcher.start()).trim();
            // Remove trailing "at" if present
            if (beforeCoords.toLowerCase().endsWith(" at")) {
                // Cuts the 3 chars of ' at'.
                beforeCoords = beforeCoords.substring(0, beforeCoords.length() - 3).trim();
            }
            // An objective of 3 chars or fewer keeps the previous objective, though the
            // coordinates are still replaced.
            if (!beforeCoords.isEmpty() && beforeCoords.length() > 3) {
                capturedObjective = beforeCoords;
            }
            IxnozaTranslatorClient.LOGGER.info("[Marlo] CAPTURED COORDS: obj='{}' coords='{}'", capturedObjective, capturedCoords);
            updateOverlay();
            return;
        }
        
        // Check if this looks like an objective without coords (broader keywords)
        String cleanLower = cleaned.toLowerCase();
        // These are substring checks on lower-cased text. Any remaining line containing one of
        // these words becomes the objective.
        if (cleanLower.contains("talk to") || cleanLower.contains("speak to") || 
            cleanLower.contains("go to") || cleanLower.contains("find") || 
            cleanLower.contains("kill") || cleanLower.contains("slay") || 
            cleanLower.contains("collect") || cleanLower.contains("return to") ||
            cleanLower.contains("enter") || cleanLower.contains("exit") ||
            cleanLower.contains("defeat")) {
            // This is likely the objective text without coordinates
            capturedObjective = cleaned;
            // Clears the previous coordinates so this objective is neither shown nor keyed with an
            // old location.
            capturedCoords = "";
            IxnozaTranslatorClient.LOGGER.info("[Marlo] CAPTURED OBJECTIVE (no coords): '{}'", capturedObjective);
            updateOverlay();
        }
    }
    
    @Unique 
    private void updateOverlay() {
        // Throttle overlay updates to at most one per 100ms
        long now = System.currentTimeMillis();
        // Throttled calls still leave the captured fields updated. The next call that passes
        // pushes all four together.
        if (now - lastCaptureTime < 100) return; 
        lastCaptureTime = now;
        
        QuestTrackerOverlay overlay = QuestTrackerOverlay.getInstance();
        // The overlay hides captured data 1 s after the last push, so the tracker must keep being
        // drawn for it to stay visible.
        overlay.setTrackedQuest(capturedType, capturedName, capturedObjective, capturedCoords);
    }
    
    /**
     * Strip Minecraft color/formatting codes and clean special characters
     */
    @Unique
    private String stripColorCodes(String text) {
        // Order matters: colour codes go first, so '§6Quest' becomes 'Quest'. Stripping leading
        // symbols first would leave '6Quest'. The leading strip keeps '[', so coordinate-only
        // lines survive.
        if (text == null) return "";
        // Remove Minecraft color codes
        String result = text.replaceAll("§[0-9a-fklmnorA-FK-OR]", "");
        // Remove leading special symbols (◀ ▶, etc.)
        result = result.replaceAll("^[^a-zA-Z0-9\\[]+", "");
        // Remove private use area Unicode (icons like E005, etc.)
        result = result.replaceAll("[\\uE000-\\uF8FF]", "");
        // Trimmed last, so spaces left around removed icons are dropped too.
        return result.trim();
    }
}
