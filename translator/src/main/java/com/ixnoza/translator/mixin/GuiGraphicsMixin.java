package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.integration.WynntilsIntegration;
import com.ixnoza.translator.render.QuestTrackerOverlay;
import com.ixnoza.translator.render.TranslatedTooltipRenderer;
import com.ixnoza.translator.translation.TranslationManager;
import com.ixnoza.translator.util.TooltipStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_5632;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into GuiGraphics for translating location names, skill text and dialogue on HUD overlays.
 * Also captures quest data and tooltip translations.
 */
@Mixin(class_332.class)
public abstract class GuiGraphicsMixin {

    // Cache for translated location strings to avoid repeated lookups during rendering
    @Unique
    private static final Map<String, String> ixnoza_translator$locationCache = new ConcurrentHashMap<>();
    /**
     * Once 500 entries are held, new texts are still translated but no longer cached; entries
     * leave only when a new load clears the cache.
     */
    @Unique
    private static final int LOCATION_CACHE_MAX_SIZE = 500;
    // The translation load the cache was filled from
    @Unique
    private static int ixnoza_translator$locationCacheLoad = -1;
    
    /**
     * Modify the String variant text.
     */
    @ModifyVariable(method = "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private String ixnoza_translator$translateLocationString(String text) {
        // Each step gets the previous step's output, so a translated location name can still be
        // changed by the skill and dialogue steps.
        String result = ixnoza_translator$tryTranslateLocationName(text);
        result = ixnoza_translator$tryTranslateSkillText(result);
        result = ixnoza_translator$tryTranslateNpcDialogue(result);
        return result;
    }

    /**
     * Modify the String variant (no shadow).
     */
    @ModifyVariable(method = "method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private String ixnoza_translator$translateLocationStringNoShadow(String text) {
        String result = ixnoza_translator$tryTranslateLocationName(text);
        result = ixnoza_translator$tryTranslateSkillText(result);
        result = ixnoza_translator$tryTranslateNpcDialogue(result);
        return result;
    }

    /**
     * Modify the Component variant - text is at index 2 (after GuiGraphics, Font).
     */
    @ModifyVariable(method = "method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_2561 ixnoza_translator$translateLocationComponent(class_2561 text) {
        // Same order as the String variants; each step hands the component on unchanged when it
        // has no translation.
        class_2561 result = ixnoza_translator$tryTranslateLocationComponent(text);
        result = ixnoza_translator$tryTranslateSkillComponent(result);
        result = ixnoza_translator$tryTranslateNpcDialogueComponent(result);
        return result;
    }

    /**
     * Modify the Component variant (no shadow).
     */
    @ModifyVariable(method = "method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_2561 ixnoza_translator$translateLocationComponentNoShadow(class_2561 text) {
        class_2561 result = ixnoza_translator$tryTranslateLocationComponent(text);
        result = ixnoza_translator$tryTranslateSkillComponent(result);
        result = ixnoza_translator$tryTranslateNpcDialogueComponent(result);
        return result;
    }

    /**
     * Try to translate location name from string.
     */
    @Unique
    private String ixnoza_translator$tryTranslateLocationName(String text) {
        // Texts shorter than 3 characters are never looked up or cached.
        if (text == null || text.isEmpty() || text.length() < 3) return text;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return text;
        
        // Wynntils check
        if (!WynntilsIntegration.isOnIxnozaServer()) return text;
        // Must run before the cache read, so entries from an earlier translation load are never
        // served.
        ixnoza_translator$dropStaleLocationCache(client.getTranslationManager());
        
        // Fast cache check first (avoid repeated client lookups during render)
        String cached = ixnoza_translator$locationCache.get(text);
        // ConcurrentHashMap cannot hold null values, so "" stands for a known miss; both hits and
        // misses skip the manager.
        if (cached != null) {
            return cached.isEmpty() ? text : cached; // Empty means "no translation exists"
        }
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return text;
        
        String translation = manager.getLocationTranslation(text);
        // Cache result (empty string means no translation)
        if (ixnoza_translator$locationCache.size() < LOCATION_CACHE_MAX_SIZE) {
            ixnoza_translator$locationCache.put(text, translation != null ? translation : "");
        }
        
        return translation != null ? translation : text;
    }

    /**
     * Try to translate location name from component.
     */
    @Unique
    private class_2561 ixnoza_translator$tryTranslateLocationComponent(class_2561 text) {
        if (text == null) return text;
        
        // The component's plain string, without style, is the cache key, and it shares one map
        // with the String variants.
        String strippedText = text.getString();
        if (strippedText == null || strippedText.isEmpty() || strippedText.length() < 3) return text;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return text;
        
        // Wynntils check
        if (!WynntilsIntegration.isOnIxnozaServer()) return text;
        ixnoza_translator$dropStaleLocationCache(client.getTranslationManager());
        
        // Fast cache check first
        String cached = ixnoza_translator$locationCache.get(strippedText);
        if (cached != null) {
            if (cached.isEmpty()) return text; // No translation exists
            // A cached translation is rebuilt as a literal carrying the original component's
            // style, so color and formatting stay.
            return class_2561.method_43470(cached).method_10862(text.method_10866());
        }
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return text;
        
        String translation = manager.getLocationTranslation(strippedText);
        // Cache result
        if (ixnoza_translator$locationCache.size() < LOCATION_CACHE_MAX_SIZE) {
            ixnoza_translator$locationCache.put(strippedText, translation != null ? translation : "");
        }
        
        if (translation != null) {
            // Create a literal component with the translated text, preserving the original style
            return class_2561.method_43470(translation).method_10862(text.method_10866());
        }
        return text;
    }

    /**
     * Empty the location cache once the translations were loaded again.
     */
    @Unique
    private static void ixnoza_translator$dropStaleLocationCache(TranslationManager manager) {
        // A null manager leaves the cache as it is. The initial -1 makes the first call with a
        // manager clear the cache and record its count, as long as that count differs from -1.
        if (manager == null || manager.getLoadCount() == ixnoza_translator$locationCacheLoad) return;
        ixnoza_translator$locationCache.clear();
        ixnoza_translator$locationCacheLoad = manager.getLoadCount();
    }

    // Quest pattern: "<type> - <name>", where type is Quest, Mini-Quest, Cave or Discovery
    @Unique
    private static final Pattern QUEST_PATTERN = Pattern.compile(
            "^.*?(Quest|Mini-Quest|Cave|Discovery)\\s*[-–—]\\s*(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    @Unique
    private static final Pattern COORDS_PATTERN = Pattern.compile(
            "\\[(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\]");

    /**
     * Capture String variant (with shadow).
     */
    @Inject(method = "method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)V", at = @At("HEAD"))
    private void ixnoza_translator$captureStringWithShadow(class_327 font, String text, int x, int y, int color, boolean shadow, CallbackInfo ci) {
        ixnoza_translator$captureQuestData(text);
    }
    
    /**
     * Capture Component variant (with shadow).
     */
    @Inject(method = "method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", at = @At("HEAD"))
    private void ixnoza_translator$captureComponentWithShadow(class_327 font, class_2561 text, int x, int y, int color, boolean shadow, CallbackInfo ci) {
        if (text != null) ixnoza_translator$captureQuestData(text.getString());
    }

    /**
     * Capture String variant.
     */
    @Inject(method = "method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V", at = @At("HEAD"))
    private void ixnoza_translator$captureStringNoShadow(class_327 font, String text, int x, int y, int color, CallbackInfo ci) {
        ixnoza_translator$captureQuestData(text);
    }

    /**
     * Capture Component variant (no shadow).
     */
    @Inject(method = "method_27535(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V", at = @At("HEAD"))
    private void ixnoza_translator$captureComponentNoShadow(class_327 font, class_2561 text, int x, int y, int color, CallbackInfo ci) {
        if (text != null) ixnoza_translator$captureQuestData(text.getString());
    }
    
    /**
     * Last capture time for throttling.
     */
    @Unique
    private static long ixnoza_translator$lastCaptureTime = 0;
    
    /**
     * Capture quest data for the Quest Tracker overlay.
     */
    @Unique
    private void ixnoza_translator$captureQuestData(String text) {
        if (text == null || text.isEmpty() || text.length() < 5) return;
        
        // Skip if in GUI screen
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return;
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return;
        
        String strippedText = manager.stripColorCodes(text);
        if (strippedText.length() < 5) return;
        
        // Only capture quest-related text
        boolean isQuestRelated = strippedText.contains("Quest") || strippedText.contains("Mini-Quest") ||
                                 strippedText.contains("Cave") || strippedText.contains("Discovery");
        // Only the four type words count here, matched case-sensitively; objective phrases are not
        // captured by this path.
        if (!isQuestRelated) return;
        
        // Skip UI elements
        if (strippedText.contains("Click") || strippedText.contains("Lv.") || 
            strippedText.contains("HP") || strippedText.contains("Mana")) return;
        
        long now = System.currentTimeMillis();
        // This throttle has its own timestamp, separate from the Font capture's, and it advances
        // only when a title is published.
        if (now - ixnoza_translator$lastCaptureTime < 100) return;
        
        Matcher questMatcher = QUEST_PATTERN.matcher(strippedText);
        if (questMatcher.find()) {
            String type = questMatcher.group(1);
            String name = questMatcher.group(2).trim();
            ixnoza_translator$lastCaptureTime = now;
            // The objective and coordinates are always passed empty from here.
            QuestTrackerOverlay.getInstance().setTrackedQuest(
                    type, name, "", "");
        }
    }

    /**
     * Capture and translate tooltip text when first displayed.
     * Stores the original and translated versions in TooltipStorage.
     */
    @Inject(method = "method_51437(Lnet/minecraft/class_327;Ljava/util/List;Ljava/util/Optional;II)V",
            at = @At("HEAD"))
    private void ixnoza_translator$captureAndTranslateTooltip(class_327 font, List<class_2561> tooltipLines,
            Optional<class_5632> visualTooltipComponent, int mouseX, int mouseY, CallbackInfo ci) {
        if (tooltipLines == null || tooltipLines.isEmpty()) return;
        
        String firstLineText = tooltipLines.get(0).getString();
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return;
        
        // Check tooltip translation setting
        if (!client.getConfigManager().getConfig().translateTooltips) return;
        
        // Apply Wynntils check
        if (!WynntilsIntegration.isOnIxnozaServer()) return;
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return;
        
        // An empty first line stores nothing, so the previously stored tooltip pair stays.
        if (firstLineText == null || firstLineText.isEmpty()) return;
        
        // Always use original lines as base
        List<class_2561> translatedLines = ixnoza_translator$translateTooltipLines(tooltipLines, manager);
        
        // translateTooltipLines returns one entry per input line, so this holds whenever the input
        // was non-empty.
        if (!translatedLines.isEmpty()) {
            // Store BOTH original and translated for comparison
            TooltipStorage.setLastOriginalTooltip(tooltipLines);
            // Original and translated lines are stored as a pair; the render hook compares the
            // stored original with the lines it draws.
            TooltipStorage.setLastTranslatedTooltip(translatedLines);
        }
    }
    
    /**
     * Draw the translated panel beside the tooltip, once the tooltip itself is drawn.
     */
    @Inject(method = "method_51437(Lnet/minecraft/class_327;Ljava/util/List;Ljava/util/Optional;IILnet/minecraft/class_2960;)V",
            at = @At("TAIL"))
    private void ixnoza_translator$renderTranslatedTooltip(class_327 font, List<class_2561> tooltipLines,
            Optional<class_5632> visualTooltipComponent, int mouseX, int mouseY, class_2960 background, CallbackInfo ci) {
        // Only beside the tooltip whose lines were translated
        if (!TooltipStorage.hasTranslatedTooltip() || !TooltipStorage.getOriginalTooltip().equals(tooltipLines)) return;
        // The panel is drawn at TAIL of the overload that takes a class_2960, while the lines were
        // stored at HEAD of the other overload. List equality compares each component in order, so
        // any other tooltip gets no panel. The panel sits 12 px right of and 12 px above the
        // mouse.
        TranslatedTooltipRenderer.renderTranslatedTooltip((class_332) (Object) this, tooltipLines, mouseX + 12, mouseY - 12,
                TranslatedTooltipRenderer.calculateTooltipWidth(tooltipLines));
    }

    /**
     * Translate tooltip lines using the translation manager.
     * 
     * Does NOT translate line 0 (item name).
     */
    @Unique
    private List<class_2561> ixnoza_translator$translateTooltipLines(
            List<class_2561> lines,
            TranslationManager manager) {
            
        // The result keeps the size and order of lines, so index i in one matches index i in the
        // other.
        List<class_2561> result = new ArrayList<>();
        
        for (int i = 0; i < lines.size(); i++) {
            class_2561 line = lines.get(i);
            String text = line.getString();
            
            // Blank lines are passed through as they are to keep the indices aligned.
            if (text == null || text.trim().isEmpty()) {
                result.add(line);
                continue;
            }
            
            // Get stripped text for translation lookup
            String cleanedText = manager.stripColorCodes(text);
            
            // Keep line 0 (item name) untranslated
            if (i == 0) {
                result.add(line);
                continue;
            }
            
            // Try translation for other lines (skill costs, descriptions, etc.)
            String translated = ixnoza_translator$translateSkillLine(cleanedText, manager);
            // translateSkillLine returns its input on a miss, which is what this compares against;
            // a hit becomes a literal carrying the line's style.
            if (translated != null && !translated.equals(cleanedText)) {
                class_5250 translatedComponent = class_2561.method_43470(translated);
                translatedComponent.method_10862(line.method_10866());
                result.add(translatedComponent);
            } else {
                result.add(line);
            }
        }
        
        return result;
    }
    
    /**
     * Translate a single line of skill text.
     */
    @Unique
    private static String ixnoza_translator$translateSkillLine(String text, TranslationManager manager) {
        if (text == null || text.isEmpty()) return text;
        
        // 1. Try exact match
        String exactTranslation = manager.getSkillTranslation(text);
        // An exact entry wins even when it equals the input; pattern matching runs only when there
        // is no exact entry.
        if (exactTranslation != null) {
            return exactTranslation;
        }
        
        // 2. Try pattern matching
        String translated = manager.translateWithPatterns(text, "skills");
        if (translated != null && !translated.equals(text)) {
            return translated;
        }
        
        return text;
    }
    
    /**
     * ItemStack tooltip hook; does nothing.
     */
    @Inject(method = "method_51446(Lnet/minecraft/class_327;Lnet/minecraft/class_1799;II)V",
            at = @At("HEAD"))
    private void ixnoza_translator$captureItemStackTooltip(class_327 font, class_1799 stack, 
            int mouseX, int mouseY, CallbackInfo ci) {
    }
    // Also try the List variant (for custom tooltips)
    @Inject(method = "method_51434(Lnet/minecraft/class_327;Ljava/util/List;II)V",
            at = @At("HEAD"),
            require = 0)
    private void ixnoza_translator$captureSimpleTooltip(class_327 font, List<class_2561> tooltipLines, int mouseX, int mouseY, CallbackInfo ci) {
        // require = 0 lets the mixin apply even when this target method is absent.
        if (tooltipLines == null || tooltipLines.isEmpty()) return;
        ixnoza_translator$processTooltipLines(tooltipLines);
    }
    
    /**
     * Process tooltip lines: store original AND translated.
     */
    @Unique
    private void ixnoza_translator$processTooltipLines(List<class_2561> tooltipLines) {
        // Same steps as the HEAD tooltip hook; both write the same storage, so the later call
        // overwrites the stored pair.
        if (tooltipLines == null || tooltipLines.isEmpty()) return;
        
        String firstLineText = tooltipLines.get(0).getString();
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return;
        
        if (!client.getConfigManager().getConfig().translateTooltips) return;
        if (!WynntilsIntegration.isOnIxnozaServer()) return;
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return;
        
        if (firstLineText == null || firstLineText.isEmpty()) return;
        
        // Always use original tooltipLines as the base - translation preserves line indices
        List<class_2561> translatedLines = ixnoza_translator$translateTooltipLines(tooltipLines, manager);
        
        if (!translatedLines.isEmpty()) {
            // Store BOTH original and translated
            TooltipStorage.setLastOriginalTooltip(tooltipLines);
            TooltipStorage.setLastTranslatedTooltip(translatedLines);
        }
    }
    
    /**
     * Try to translate NPC dialogue/quest objective text.
     * Used for direct game text (not tooltips).
     */
    @Unique
    private String ixnoza_translator$tryTranslateNpcDialogue(String text) {
        // Unlike the Font path, only the raw text is looked up, with no retry on the
        // color-stripped form.
        if (text == null || text.isEmpty() || text.length() < 5) return text;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return text;
        
        if (!client.getConfigManager().getConfig().translateDialogues) return text;
        if (!WynntilsIntegration.isOnIxnozaServer()) return text;
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return text;
        
        // Try dialogue translation
        String translated = manager.getDialogueTranslationOnly(text);
        if (translated != null && !translated.equals(text)) {
            return translated;
        }
        
        // Fall back to general dialogue translation
        translated = manager.translateDialogue(text);
        if (translated != null && !translated.equals(text)) {
            return translated;
        }
        
        return text;
    }
    
    /**
     * Try to translate NPC dialogue/quest objective text from component.
     */
    @Unique
    private class_2561 ixnoza_translator$tryTranslateNpcDialogueComponent(class_2561 text) {
        if (text == null) return text;
        
        // getString drops the style, so a translated result is rebuilt with the original
        // component's style.
        String original = text.getString();
        String translated = ixnoza_translator$tryTranslateNpcDialogue(original);
        
        if (translated != null && !translated.equals(original)) {
            // Preserve original style
            return class_2561.method_43470(translated).method_10862(text.method_10866());
        }
        return text;
    }
    
    /**
     * Try to translate skill/spell text (mana costs, cooldowns, damage patterns).
     */
    @Unique
    private String ixnoza_translator$tryTranslateSkillText(String text) {
        // There is no minimum length here, unlike the location and dialogue steps; any non-empty
        // text goes to translateSkillText.
        if (text == null || text.isEmpty()) return text;
        
        IxnozaTranslatorClient client = IxnozaTranslatorClient.getInstance();
        if (client == null || !client.isEnabled()) return text;
        
        // Only translate on the Ixnoza server
        if (!WynntilsIntegration.isOnIxnozaServer()) return text;
        
        TranslationManager manager = client.getTranslationManager();
        if (manager == null) return text;
        
        String translated = manager.translateSkillText(text);
        // A null result keeps the input, so the next step in the chain still gets a string.
        return translated != null ? translated : text;
    }
    
    /**
     * Try to translate skill/spell text from component.
     */
    @Unique
    private class_2561 ixnoza_translator$tryTranslateSkillComponent(class_2561 text) {
        if (text == null) return text;
        
        String original = text.getString();
        String translated = ixnoza_translator$tryTranslateSkillText(original);
        
        // The original style is carried over as in the other component paths, here through
        // method_27696.
        if (translated != null && !translated.equals(original)) {
            // Preserve original style
            return class_2561.method_43470(translated).method_27696(text.method_10866());
        }
        return text;
    }
}
