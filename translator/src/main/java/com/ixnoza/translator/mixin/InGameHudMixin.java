/*
 * Translates NPC dialogue passed to class_329.method_1758 before it is stored. The injected hook
 * collects siblings whose font id contains body_ and waits until their joined text stays the same.
 * It then translates that text, rebuilds those siblings as wrapped lines with width-correcting
 * control pairs, re-invokes method_1758 with the result and cancels the first call. When no such
 * sibling exists, it matches "[page] Name: text" and hands the parts to NpcDialogueRenderer
 * instead. The ModifyVariable hook swaps the argument for one translated literal. Static fields
 * hold the re-entry flag and the stability and result caches, shared across calls.
 */
package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.license.LicenseManager;
import com.ixnoza.translator.render.NpcDialogueRenderer;
import com.ixnoza.translator.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_11719;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for InGameHud to translate NPC dialogues displayed as overlay messages.
 * 
 * Ixnoza shows NPC dialogues as overlay text in format:
 * [1/5] NPC Name: Dialogue text here
 * 
 * The message argument is replaced at the head of the overlay setter,
 * before it is stored for display.
 */
@Mixin(value = class_329.class, priority = 1500)
public abstract class InGameHudMixin {

    /**
     * Widest a wrapped translation line may render, as measured by getRenderWidth;
     * splitTextIntoLines breaks any text wider than this.
     */
    @Unique private static final int MAX_WIDTH = 234;
    @Unique private static final char NEGATIVE_SPACE_HIGH_SURROGATE = '\uDAFF';
    @Unique private static final char ZERO_W_CHAR = '\uE000';
    /**
     * The key must be seen on this many consecutive calls, the first included, before a
     * translation is built: calls one to three return null and the fourth proceeds.
     */
    @Unique private static final int STABLE_TICKS = 4;
    /**
     * DOTALL lets the dialogue group run across line breaks; group 1 is the page counter, group 2
     * everything before the first colon, group 3 the rest.
     */
    @Unique private static final Pattern STRUCTURED =
        Pattern.compile("^\\[(\\d+/\\d+)]\\s*([^:]+):\\s*(.+)$", Pattern.DOTALL);

    /**
     * Five line styles, where index i carries the id with namespace ixnoza_translator and path
     * dialogue/body_i. The sibling scan and the cursor-reset search both recognise dialogue by the
     * body_ substring of such an id, so the rebuilt lines still match.
     */
    @Unique private static final class_2583[] BODY_STYLES = new class_2583[5];
    static {
        for (int i = 0; i < 5; i++) {
            BODY_STYLES[i] = class_2583.field_24360.method_27704(new class_11719.class_11721(
                class_2960.method_60655("ixnoza_translator", "dialogue/body_" + i)));
        }
    }

    /**
     * Static, so it is shared by every instance; it is set only around the re-entrant method_1758
     * call so both hooks let the rebuilt message through untouched.
     */
    @Unique private static boolean isModifying = false;
    /**
     * Normalised key from the previous call; any change resets the counter and all three caches.
     */
    @Unique private static String lastKey = null;
    @Unique private static int stableCount = 0;
    @Unique private static String cachedTranslation = null;
    /**
     * Root returned again for cachedSourceKey; null while no translation that differs from the key
     * has been found.
     */
    @Unique private static class_2561 cachedReplaced = null;
    @Unique private static String cachedSourceKey = null;

    @Inject(method = "method_1758", at = @At("HEAD"), cancellable = true)
    private void ixnoza_translator$translateOverlay(class_2561 message, boolean tinted, CallbackInfo ci) {
        // Returning here lets the re-entrant call store the rebuilt message unchanged.
        if (message == null || isModifying) return;
        IxnozaTranslatorClient mod = IxnozaTranslatorClient.getInstance();
        if (mod == null || !mod.isEnabled()) return;
        if (!mod.getConfigManager().getConfig().translateDialogues) return;

        try {
            // Null means leave the message as it is: still unstable, untranslated, or only handed
            // to NpcDialogueRenderer.
            class_2561 replaced = tryReplaceDialogue(message, mod.getTranslationManager());
            if (replaced != null) {
                // Re-enter with the replaced message; the flag keeps this hook from handling it again
                isModifying = true;
                ((class_329)(Object)this).method_1758(replaced, tinted);
                isModifying = false;
                // Cancelling stops the outer call from storing the untranslated message after the
                // inner call has stored the replacement.
                ci.cancel();
            }
        } catch (Exception e) {
            // Reset here too, since an exception from the inner call would otherwise leave the
            // flag set and make both hooks skip every later message.
            isModifying = false;
            IxnozaTranslatorClient.LOGGER.error("[InGameHudMixin] error: {}", e.getMessage());
        }
    }

    /**
     * Works on root, obtained from message by method_27661, and edits root's sibling list in
     * place, so the returned root carries the replacements. Only siblings whose font id contains
     * body_ and whose cleaned text is not blank count as dialogue. Their indices are kept so the
     * first can be overwritten and the rest cleared.
     */
    @Unique
    private class_2561 tryReplaceDialogue(class_2561 message, TranslationManager tm) {
        class_5250 root = message.method_27661();
        List<class_2561> siblings = root.method_10855();

        ArrayList<Integer> textIndices = new ArrayList<>();
        ArrayList<class_2561> textSibs = new ArrayList<>();

        for (int i = 0; i < siblings.size(); i++) {
            class_2561 sib = siblings.get(i);
            if (sib.method_10866().method_27708() != null
                && sib.method_10866().method_27708().toString().contains("body_")) {
                String clean = extractCleanText(sib.getString());
                if (!clean.trim().isEmpty()) {
                    textIndices.add(i);
                    textSibs.add(sib);
                }
            }
        }

        // With no dialogue siblings the structured fallback runs, and its null result leaves the
        // message as is.
        if (textSibs.isEmpty()) {
            return tryStructuredFallback(message, tm);
        }

        StringBuilder keyBuilder = new StringBuilder();
        for (class_2561 sib : textSibs) {
            if (keyBuilder.length() > 0) keyBuilder.append(" ");
            keyBuilder.append(extractCleanText(sib.getString()));
        }

        // Texts are joined with single spaces and runs of spaces collapsed, so "Hi  " and " there"
        // give the key "Hi there".
        String key = keyBuilder.toString().trim().replaceAll(" +", " ");
        if (key.isEmpty()) return null;

        String playerName = getPlayerName();
        if (playerName != null && !playerName.isEmpty()) {
            // A placeholder keeps the lookup key the same whatever the player is called; the real
            // name is put back into the translation before wrapping.
            key = key.replace(playerName, "<playername>");
        }

        // Dialogue text is typed out progressively; only translate once it stays unchanged for a few updates
        if (!key.equals(lastKey)) {
            lastKey = key;
            stableCount = 1;
            cachedTranslation = null;
            cachedReplaced = null;
            cachedSourceKey = null;
            return null;
        }

        stableCount++;
        if (stableCount < STABLE_TICKS) return null;

        // The same root object is returned on every later call with an unchanged key, so the reply
        // is rebuilt only once per key.
        if (key.equals(cachedSourceKey) && cachedReplaced != null) {
            return cachedReplaced;
        }

        // A found translation is looked up once per key; while none exists, cachedTranslation
        // stays null and the lookup repeats on each later call with that key.
        if (cachedTranslation == null) {
            cachedTranslation = getTranslation(tm, key);
        }

        // getTranslation never returns a value equal to its input, so this branch is taken only
        // when nothing was found.
        if (cachedTranslation == null || cachedTranslation.equals(key)) {
            cachedSourceKey = key;
            cachedReplaced = null;
            return null;
        }

        String translation = cachedTranslation;
        if (playerName != null && !playerName.isEmpty()) {
            translation = translation.replace("<playername>", playerName);
        }

        // At most five lines come back, since any overflow is joined onto the fifth, so the
        // five-style loops below drop no text.
        ArrayList<String> lines = splitTextIntoLines(translation, BODY_STYLES[0]);
        if (lines.isEmpty()) return null;

        // The first dialogue sibling's colour, when it has one, is laid over each line style so
        // the translation keeps it.
        class_5251 origColor = textSibs.get(0).method_10866().method_10973();

        class_5250 copy;
        if (textSibs.size() == 1) {
            String rawText = textSibs.get(0).getString();
            String startPos;
            // When the sibling starts with a high surrogate, its first two chars are copied so the
            // replacement begins with the same pair as the original.
            if (rawText.length() >= 2 && Character.isHighSurrogate(rawText.charAt(0))) {
                startPos = rawText.substring(0, 2);
            } else {
                startPos = "";
            }

            // Width is taken before the rebuild so the difference can be padded back at the end.
            int originalWidth = getRenderWidth(textSibs.get(0));

            copy = class_2561.method_43470(startPos).method_10862(BODY_STYLES[0]);
            for (int i = 0; i < lines.size() && i < 5; i++) {
                class_2583 ls = origColor != null
                    ? BODY_STYLES[i].method_27703(origColor)
                    : BODY_STYLES[i];
                class_5250 line = parseBrackets(lines.get(i), ls);
                // Each line gets its own control pair from manageWidth, so the next line, with its
                // own body style, starts from the same position.
                line = manageWidth(line);
                copy.method_10852(line);
            }

            int newWidth = getRenderWidth(copy);
            int adjust = originalWidth - newWidth;
            // Example: original width 120 and rebuilt width 8 give adjust 112, so 28 spaces are
            // appended; a negative adjust appends one pair instead.
            copy = applyWidthAdjust(copy, adjust, BODY_STYLES[0]);

            siblings.set(textIndices.get(0), copy);
        } else {
            // The whole message is measured here, because several siblings change and the padding
            // must cover their combined width.
            int originalTotalWidth = getRenderWidth(message);

            class_2583 ls0 = origColor != null
                ? BODY_STYLES[0].method_27703(origColor)
                : BODY_STYLES[0];
            copy = parseBrackets(lines.get(0), ls0);

            for (int i = 1; i < lines.size() && i < 5; i++) {
                // Unlike the single-sibling branch, manageWidth is applied to the growing copy
                // before each new line, so each control pair offsets everything already appended;
                // the last line gets none.
                copy = manageWidth(copy);
                class_2583 ls = origColor != null
                    ? BODY_STYLES[i].method_27703(origColor)
                    : BODY_STYLES[i];
                copy.method_10852(parseBrackets(lines.get(i), ls));
            }

            siblings.set(textIndices.get(0), copy);

            // Find the short cursor-reset sibling that follows the original body text
            int lastTextIdx = textIndices.get(textIndices.size() - 1);
            int cursorResetIdx = -1;
            for (int i = lastTextIdx + 1; i < siblings.size(); i++) {
                class_2561 sib = siblings.get(i);
                String sibStr = sib.getString();
                boolean hasSurrogate = sibStr.chars().anyMatch(c -> c >= 0xD800 && c <= 0xDFFF);
                // A cursor-reset sibling is body-styled, at most two chars long and contains a
                // surrogate; the search starts after the last dialogue sibling and stops at the
                // first match.
                if (sib.method_10866().method_27708() != null
                    && sib.method_10866().method_27708().toString().contains("body_")
                    && sibStr.length() <= 2
                    && hasSurrogate) {
                    cursorResetIdx = i;
                    break;
                }
            }

            // With a reset sibling found, clearing stops just before it so it survives; otherwise
            // it runs through the last dialogue sibling. A match can never sit at index 0 because
            // the search starts past a text index, so the > 0 test only separates found from -1.
            int clearEnd = cursorResetIdx > 0 ? cursorResetIdx : lastTextIdx + 1;
            // Every body-styled sibling after the first dialogue one, short spacing siblings
            // included, becomes an empty literal, since the first now holds the whole translation.
            for (int i = textIndices.get(0) + 1; i < clearEnd; i++) {
                class_2561 sib = siblings.get(i);
                if (sib.method_10866().method_27708() != null
                    && sib.method_10866().method_27708().toString().contains("body_")) {
                    siblings.set(i, class_2561.method_43470(""));
                }
            }

            // root already holds copy at the first index, so this measures the rebuilt message;
            // copy is stored again so that index holds whatever applyWidthAdjust returned.
            int newTotalWidth = getRenderWidth(root);
            int diff = originalTotalWidth - newTotalWidth;
            copy = applyWidthAdjust(copy, diff, BODY_STYLES[0]);
            siblings.set(textIndices.get(0), copy);
        }

        // After a successful in-place rebuild, NpcDialogueRenderer is cleared and the key and root
        // are cached for later calls.
        NpcDialogueRenderer.clear();
        cachedSourceKey = key;
        cachedReplaced = root;
        return root;
    }

    /**
     * Used only when no body-styled sibling holds text. It always returns null, so the overlay
     * message itself is left alone. The normalised name and dialogue go to NpcDialogueRenderer,
     * and the translation goes too when one differs from the source.
     */
    @Unique
    private class_2561 tryStructuredFallback(class_2561 message, TranslationManager tm) {
        String raw = message.getString();
        Matcher m = STRUCTURED.matcher(raw);
        if (!m.find()) return null;

        String npcRaw = NpcDialogueRenderer.normalizeDialogue(m.group(2).trim());
        String diagRaw = NpcDialogueRenderer.normalizeDialogue(m.group(3).trim());

        String diagTr = getTranslation(tm, diagRaw);
        // Falling back to the source text makes the comparison below the single test for
        // "translated".
        if (diagTr == null || diagTr.equals(diagRaw)) diagTr = diagRaw;

        NpcDialogueRenderer.setCurrentDialogue(npcRaw, diagRaw);
        if (!diagTr.equals(diagRaw)) {
            NpcDialogueRenderer.updateCurrentDialogue(npcRaw, diagRaw, diagTr);
        }
        return null;
    }

    // Strips positioning/private-use glyphs; a spacing control pair becomes a single space
    @Unique
    private String extractCleanText(String text) {
        // Strings of two chars or fewer, such as a lone control pair, count as empty, which also
        // keeps them out of the sibling scan and the key.
        if (text.length() <= 2) return "";
        StringBuilder out = new StringBuilder();
        boolean skipNext = false;
        for (char c : text.toCharArray()) {
            if (skipNext) { skipNext = false; continue; }
            if (c == NEGATIVE_SPACE_HIGH_SURROGATE) { out.append(" "); skipNext = true; continue; }
            // Any other high surrogate is dropped along with the char after it, and a stray low
            // surrogate is dropped alone.
            if (c >= 0xD800 && c <= 0xDBFF) { skipNext = true; continue; }
            if (c >= 0xDC00 && c <= 0xDFFF) continue;
            if (c >= ZERO_W_CHAR && c <= 0xF8FF) continue;
            out.append(c);
        }
        return out.toString();
    }

    @Unique
    private ArrayList<String> splitTextIntoLines(String text, class_2583 style) {
        ArrayList<String> lines = new ArrayList<>();
        String remaining = text;

        while (!remaining.isEmpty()) {
            // Past five lines the remainder is not wrapped further but joined to the fifth line
            // with a space.
            if (lines.size() == 5) {
                lines.set(4, lines.get(4) + " " + remaining);
                break;
            }

            int w = getRenderWidth(class_2561.method_43470(remaining).method_10862(style));
            if (w <= MAX_WIDTH) {
                lines.add(remaining);
                break;
            }

            int split = findBestSplitIndex(remaining, style, MAX_WIDTH);
            // Forcing at least one char makes the loop advance even when a single char is wider
            // than the limit.
            if (split <= 0) split = 1;

            // Spaces on both sides of the break are removed, so a split at a space leaves no space
            // at either line edge.
            lines.add(remaining.substring(0, split).stripTrailing());
            remaining = remaining.substring(split).stripLeading();
        }

        return lines;
    }

    /**
     * Binary search for the longest prefix whose render width is within maxWidth; mid rounds up,
     * so lo = mid always moves and the loop ends.
     */
    @Unique
    private int findBestSplitIndex(String text, class_2583 style, int maxWidth) {
        int lo = 0;
        int hi = text.length();

        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            String sub = text.substring(0, mid);
            int w = getRenderWidth(class_2561.method_43470(sub).method_10862(style));
            if (w <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }

        // Example: "hello world foo" with lo 13 gives lastIndexOf(' ', 13) = 11, so the break
        // falls before "foo"; with no space past index 0 the prefix length lo is used.
        int space = text.lastIndexOf(' ', lo);
        return space > 0 ? space : lo;
    }

    // Appends a control sequence that moves the cursor back by the component's rendered width
    @Unique
    private class_5250 manageWidth(class_5250 component) {
        int width = getRenderWidth(component);
        if (width == 0) return component;
        String ctrl;
        if (width > 0) {
            ctrl = NEGATIVE_SPACE_HIGH_SURROGATE + String.valueOf((char)(ZERO_W_CHAR - width));
        } else {
            // A negative width becomes ceil(needed / 4) spaces plus, when needed is not a multiple
            // of 4, a pair offset by 4 - needed % 4; needed 6 gives 2 spaces and a pair offset by
            // 2.
            int needed = -width;
            int spaces = (needed + 3) / 4;
            int mod = needed % 4;
            StringBuilder sb = new StringBuilder(" ".repeat(spaces));
            if (mod != 0) {
                sb.append(NEGATIVE_SPACE_HIGH_SURROGATE).append((char)(ZERO_W_CHAR - (4 - mod)));
            }
            ctrl = sb.toString();
        }
        // The control text takes the component's own style, so it is measured in the same style as
        // the text it follows.
        return component.method_10852(class_2561.method_43470(ctrl).method_10862(component.method_10866()));
    }

    /**
     * Mirror of manageWidth with the signs swapped: a positive diff pads with spaces and an
     * optional pair, while a negative one appends a single pair offset by -diff. The style passed
     * in is used rather than the text's own.
     */
    @Unique
    private class_5250 applyWidthAdjust(class_5250 text, int diff, class_2583 style) {
        if (diff == 0) return text;
        String ctrl;
        if (diff > 0) {
            int spaces = (diff + 3) / 4;
            int mod = diff % 4;
            StringBuilder sb = new StringBuilder(" ".repeat(spaces));
            if (mod != 0) {
                sb.append(NEGATIVE_SPACE_HIGH_SURROGATE).append((char)(ZERO_W_CHAR - (4 - mod)));
            }
            ctrl = sb.toString();
        } else {
            ctrl = NEGATIVE_SPACE_HIGH_SURROGATE + String.valueOf((char)(ZERO_W_CHAR - (-diff)));
        }
        return text.method_10852(class_2561.method_43470(ctrl).method_10862(style));
    }

    /**
     * Splits text into literal pieces in base, except that each closed "[...]" span also gets
     * class_124.field_1075 through method_10977. "Open the [Gate] now" gives "Open the ", "[Gate]"
     * and " now". An unclosed '[' stops the scan and the rest is appended plain.
     */
    @Unique
    private class_5250 parseBrackets(String text, class_2583 base) {
        class_5250 result = class_2561.method_43470("").method_10862(base);
        int last = 0;
        for (int start = text.indexOf('['); start != -1; start = text.indexOf('[', last)) {
            int end = text.indexOf(']', start);
            if (end == -1) break;
            if (start > last) {
                result.method_10852(class_2561.method_43470(text.substring(last, start)).method_10862(base));
            }
            result.method_10852(class_2561.method_43470(text.substring(start, end + 1))
                .method_10862(base.method_10977(class_124.field_1075)));
            last = end + 1;
        }
        if (last < text.length()) {
            result.method_10852(class_2561.method_43470(text.substring(last)).method_10862(base));
        }
        return result;
    }

    @Unique
    private int getRenderWidth(class_2561 text) {
        return class_310.method_1551().field_1772.method_27525(text);
    }

    @Unique
    private String getTranslation(TranslationManager tm, String text) {
        // The dialogue-only lookup is tried before translateDialogue, and a result equal to the
        // input counts as none, so callers never get the source back.
        if (tm == null || text == null || text.isEmpty()) return null;
        String t = tm.getDialogueTranslationOnly(text);
        if (t != null && !t.equals(text)) return t;
        t = tm.translateDialogue(text);
        if (t != null && !t.equals(text)) return t;
        return null;
    }

    /**
     * Null when there is no player or any exception is raised, which makes callers skip the
     * placeholder swap.
     */
    @Unique
    private String getPlayerName() {
        try {
            class_310 mc = class_310.method_1551();
            return (mc != null && mc.field_1724 != null) ? mc.field_1724.method_5477().getString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Pattern to match Ixnoza NPC dialogue format: [1/5] NPC Name: dialogue text
    private static final Pattern NPC_DIALOGUE_PATTERN = Pattern.compile("^\\[(\\d+/\\d+)\\]\\s*([^:]+):\\s*(.+)$");
    
    /**
     * Intercept overlay messages before they're set.
     * This allows us to translate the NPC dialogue before it's displayed.
     */
    @ModifyVariable(method = "method_1758(Lnet/minecraft/class_2561;Z)V", at = @At("HEAD"), argsOnly = true)
    private class_2561 translateOverlayMessage(class_2561 message) {
        // The re-entrant call carries the message the first hook already rebuilt
        if (isModifying) {
            return message;
        }
        
        // Check if mod is enabled and translation is on
        if (!IxnozaTranslatorClient.getInstance().isEnabled()) {
            return message;
        }
        
        if (!IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().translateDialogues) {
            return message;
        }
        
        // License check
        if (!LicenseManager.getInstance().shouldTranslate(message.getString())) {
            // LicenseManager decides from the message string; a refusal leaves the argument
            // untouched.
            return message;
        }
        
        try {
            // Try to translate the NPC dialogue
            return translateNpcDialogue(message);
        } catch (Exception e) {
            // Errors are logged with the stack trace and the original argument is kept, so the
            // overlay still shows.
            IxnozaTranslatorClient.LOGGER.error("Error translating overlay message", e);
            return message;
        }
    }
    
    /**
     * Translate NPC dialogue while preserving formatting.
     */
    private class_2561 translateNpcDialogue(class_2561 message) {
        // The replacement is one literal assembled from parts of message.getString(), styled with
        // message.method_10866().
        String content = message.getString();
        TranslationManager manager = IxnozaTranslatorClient.getInstance().getTranslationManager();
        
        // Check if it matches NPC dialogue pattern
        Matcher matcher = NPC_DIALOGUE_PATTERN.matcher(content);
        // Without DOTALL, '.' stops at a line break and $ must reach the end, so a message with a
        // line break inside falls to the generic branch below.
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
        // Colour codes are stripped before lookup; a hit replaces the whole message with the
        // translation in the message's style, and a miss returns the original argument.
        String translation = manager.getTranslationOnly(stripped);
        if (translation != null) {
            return class_2561.method_43470(translation).method_10862(message.method_10866());
        }
        
        return message;
    }
}
