/*
 * Hooks the return of class_1799.method_7950, which yields a list of tooltip lines, and builds a
 * translated copy when the mod is enabled, tooltip translation is switched on in the config, the
 * lines look like a recognised item tooltip and LicenseManager accepts the first line. The
 * returned list is left as it is; the translated list and the original go to TooltipStorage, and
 * that storage is cleared if translation throws. Translation works line by line: the first line is
 * treated as the item name, and later lines are looked up in TranslationManager or passed through.
 * String helpers strip § formatting codes, private-use glyphs and surrogate pairs to build lookup
 * keys, while parseColoredText and applyColorCode turn § codes back into styled components. Shared
 * state is reached only through the IxnozaTranslatorClient and LicenseManager singletons and
 * TooltipStorage's static methods.
 */
package com.ixnoza.translator.mixin;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.license.LicenseManager;
import com.ixnoza.translator.translation.TranslationManager;
import com.ixnoza.translator.util.TooltipStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public abstract class ItemStackMixin {
    
    /**
     * Matches a single § code (0-9, a-f, k-o or r, either case) or the fourteen-character hex form
     * §x followed by six § plus hex digit pairs, so "§x§1§2§3§4§5§6" is removed whole rather than
     * leaving digits behind.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("§[0-9a-fk-orA-FK-OR]|§[xX](§[0-9a-fA-F]){6}");
    private static final char NEGATIVE_SPACE_HIGH_SURROGATE = '\uDAFF';
    private static final char POSITIVE_SPACE_HIGH_SURROGATE = '\uDB00';
    
    /**
     * Runs after method_7950 has built its list and reads that list through cir.getReturnValue();
     * cir is never cancelled and no return value is set, so callers still receive the untranslated
     * lines.
     */
    @Inject(method = "method_7950(Lnet/minecraft/class_1792$class_9635;Lnet/minecraft/class_1657;Lnet/minecraft/class_1836;)Ljava/util/List;", at = @At("RETURN"), cancellable = true)
    private void translateTooltipLines(
        class_1792.class_9635 context,
        class_1657 player,
        class_1836 type,
        CallbackInfoReturnable<List<class_2561>> cir
    ) {
        // The checks run from cheapest to most specific, and every failed check returns without
        // touching TooltipStorage, so a value stored by an earlier tooltip stays in place.
        if (!IxnozaTranslatorClient.getInstance().isEnabled()) {
            return;
        }
        
        if (!IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().translateTooltips) {
            return;
        }
        
        List<class_2561> originalLines = cir.getReturnValue();
        if (originalLines == null || originalLines.isEmpty()) {
            return;
        }
        
        // Tooltip detection runs before the TranslationManager lookup, so non-matching tooltips
        // never reach the manager or the license check.
        if (!isIxnozaItemTooltip(originalLines)) {
            return;
        }
        
        TranslationManager manager = IxnozaTranslatorClient.getInstance().getTranslationManager();
        if (manager == null) {
            return;
        }
        
        String firstLine = originalLines.get(0).getString();
        // The license decision is made on the flattened text of the first line, with any icon and
        // alignment characters still in it.
        if (!LicenseManager.getInstance().shouldTranslate(firstLine)) {
            return;
        }
        
        try {
            List<class_2561> translatedLines = translateLines(originalLines, manager);
            // The translated list is stored before the original; both are set only after
            // translateLines has finished without throwing.
            TooltipStorage.setLastTranslatedTooltip(translatedLines);
            TooltipStorage.setLastOriginalTooltip(originalLines);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Error translating tooltip", e);
            // Any exception from the translation path clears TooltipStorage, so a failure never
            // leaves a stale pair from an earlier tooltip in storage.
            TooltipStorage.clear();
        }
    }
    
    private boolean isStatRequirementRow(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        
        int puaCount = 0; // Private Use Area icons
        int digitCount = 0;
        int letterCount = 0;
        
        // Every letter counts, including the letter of a § code such as the a in "§a", so a row
        // carrying three lettered codes exceeds the limit of two.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // Check for PUA icons (E000-F8FF)
            if (c >= '\uE000' && c <= '\uF8FF') {
                puaCount++;
            } else if (Character.isDigit(c)) {
                digitCount++;
            } else if (Character.isLetter(c) && c != '§') {
                letterCount++;
            }
        }
        
        // Stat requirement rows have: multiple PUA icons, multiple digits, minimal letters
        return puaCount >= 3 && digitCount >= 2 && letterCount <= 2;
    }
    
    /**
     * Returns true as soon as any line contains one of the tier words or stat markers; a tooltip
     * with fewer than two lines is always rejected, even if its one line matches.
     */
    private boolean isIxnozaItemTooltip(List<class_2561> lines) {
        if (lines.size() < 2) {
            return false;
        }
        
        for (class_2561 line : lines) {
            String text = line.getString();
            
            // These are case-sensitive substring tests, so a word that merely contains one of the
            // markers, such as "RESET" containing "SET", also qualifies.
            if (text.contains("NORMAL") || text.contains("UNIQUE") || text.contains("RARE") ||
                text.contains("LEGENDARY") || text.contains("FABLED") || text.contains("MYTHIC") ||
                text.contains("SET") || text.contains("CRAFTED")) {
                return true;
            }
            
            if (text.contains("Combat Level") || text.contains("Combat Lv.") ||
                text.contains("Health") || text.contains("\u2764") ||
                text.contains("Powder Slots") || text.contains("\u2739") ||
                text.contains("\u2726") || text.contains("Elemental") ||
                text.contains("Defences")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Builds a new list the same length as the input, one output component per input line, in the
     * same order. Each line is either the original component reused, a rebuilt plain component, or
     * a rebuilt component that keeps its icons around translated text.
     */
    private List<class_2561> translateLines(List<class_2561> originalLines, TranslationManager manager) {
        List<class_2561> result = new ArrayList<>();
        boolean isFirstLine = true;
        class_2561 iconFromFirstLine = null;
        
        System.out.println("[v0] ItemStackMixin.translateLines called with " + originalLines.size() + " lines");
        
        for (class_2561 line : originalLines) {
            String lineStr = line.getString();
            System.out.println("[v0] Processing line: '" + lineStr + "'");
            System.out.println("[v0]   siblings: " + line.method_10855().size());
            
            // Log raw characters for debugging
            StringBuilder codes = new StringBuilder();
            for (int ci = 0; ci < Math.min(lineStr.length(), 30); ci++) {
                char c = lineStr.charAt(ci);
                if (c >= '\uE000' && c <= '\uE00F') {
                    codes.append(String.format("ICON(%04X) ", (int)c));
                } else if (c >= '\uE010' && c <= '\uF8FF') {
                    codes.append(String.format("ALIGN(%04X) ", (int)c));
                } else if (Character.isHighSurrogate(c)) {
                    codes.append("SURR ");
                }
            }
            if (codes.length() > 0) {
                System.out.println("[v0]   char types: " + codes.toString());
            }
            
            // Log sibling details for deep debugging
            for (int si = 0; si < line.method_10855().size(); si++) {
                class_2561 sib = line.method_10855().get(si);
                System.out.println("[v0]   sibling[" + si + "]: '" + sib.getString() + "' font=" + sib.method_10866().method_27708());
            }
            
            // The first line is always rebuilt as a single literal with the original line's style,
            // whether or not a translation exists, so any icons and child components on the name
            // line are dropped.
            if (isFirstLine) {
                isFirstLine = false;
                String nameText = stripIconsFromText(line.getString());
                nameText = stripColorCodes(nameText);
                nameText = stripIxnozaAlignmentChars(nameText).trim();
                String translatedName = manager.translateItem(nameText);
                System.out.println("[v0] First line name: '" + nameText + "' -> translation: '" + translatedName + "'");
                
                // A translation equal to the cleaned name counts as no translation; both branches
                // give the same kind of component and differ only in the text.
                if (translatedName != null && !translatedName.equals(nameText)) {
                    class_2561 translatedComponent = class_2561.method_43470(translatedName)
                        .method_27696(line.method_10866()); // Apply original item color as base
                    result.add(translatedComponent);
                } else {
                    class_2561 cleanedComponent = class_2561.method_43470(nameText)
                        .method_27696(line.method_10866());
                    result.add(cleanedComponent);
                }
                continue;
            }
            
            String originalText = line.getString();
            
            // Stat rows are tested on the raw string, before any stripping, because the
            // private-use icons that identify them are removed by the later steps.
            if (isStatRequirementRow(originalText)) {
                result.add(line);
                continue;
            }
            
            String stripped = stripColorCodes(originalText);
            String cleanedForLookup = stripIxnozaAlignmentChars(stripped);
            
            // A line made only of codes, icons and whitespace is kept unchanged, which preserves
            // spacer rows.
            if (cleanedForLookup.isEmpty()) {
                result.add(line);
                continue;
            }
            
            List<class_2561> allSiblings = line.method_10855();
            System.out.println("[v0]   Original line has " + allSiblings.size() + " siblings to preserve");
            
            String translated = manager.translateItemPartial(cleanedForLookup);
            
            // Like the first line, a result equal to the key means no translation, and the line
            // falls through to the kept or rebuilt branches below.
            if (translated != null && !translated.equals(cleanedForLookup)) {
                class_2561 translatedComponent = createTranslatedLinePreservingSiblings(translated, allSiblings, line.method_10866());
                System.out.println("[v0]   Created translated line: '" + translatedComponent.getString() + "'");
                result.add(translatedComponent);
            } else if (isElementalValuesLine(cleanedForLookup)) {
                result.add(line);
            } else if (!allSiblings.isEmpty()) {
                System.out.println("[v0]   Keeping original line (has siblings, no translation)");
                result.add(line);
            } else {
                // Here alignment characters are stripped from the original text, not the code-free
                // string, so parseColoredText can rebuild the colours from the § codes that
                // remain.
                String cleanedOriginal = stripIxnozaAlignmentChars(originalText);
                class_2561 cleanedComponent = parseColoredText(cleanedOriginal, line.method_10866());
                result.add(cleanedComponent);
            }
        }
        
        return result;
    }
    
    /**
     * Walks the string once, buffering plain characters and flushing them as a child literal with
     * the running style each time a § code changes that style. For example, "§aHi §lYo" yields "Hi
     * " with the a colour and then "Yo" with that colour plus one extra flag. A null or empty
     * input returns an empty component.
     */
    private class_2561 parseColoredText(String text, class_2583 baseStyle) {
        if (text == null || text.isEmpty()) {
            return class_2561.method_43473();
        }
        
        class_5250 result = class_2561.method_43473();
        StringBuilder currentText = new StringBuilder();
        // A null baseStyle starts from field_24360 instead.
        class_2583 currentStyle = baseStyle != null ? baseStyle.method_27704(null) : class_2583.field_24360;
        
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            
            // A § in the last position has no code after it, so it is appended as ordinary text.
            if (c == '§' && i + 1 < text.length()) {
                if (currentText.length() > 0) {
                    result.method_10852(class_2561.method_43470(currentText.toString()).method_10862(currentStyle));
                    currentText = new StringBuilder();
                }
                
                char code = text.charAt(i + 1);
                // A hex colour §x§R§R§G§G§B§B is one colour, not seven codes
                String hex = i + 13 < text.length() ? text.substring(i + 2, i + 14).replace("§", "") : "";
                if ((code == 'x' || code == 'X') && hex.matches("[0-9a-fA-F]{6}")) {
                    currentStyle = class_2583.field_24360.method_27704(null).method_36139(Integer.parseInt(hex, 16));
                    i += 14;
                    continue;
                }
                // Every other code, including an unknown one, consumes exactly two chars;
                // applyColorCode decides how the style changes.
                currentStyle = applyColorCode(currentStyle, code);
                i += 2;
            } else {
                currentText.append(c);
                i++;
            }
        }
        
        // Flushes text after the last code; without this, the tail of the string would be lost.
        if (currentText.length() > 0) {
            result.method_10852(class_2561.method_43470(currentText.toString()).method_10862(currentStyle));
        }
        
        return result;
    }
    
    /**
     * Maps one § code, either case, to the next style. The colour codes 0-9 and a-f each build a
     * fresh style from field_24360 with a fixed RGB value, which discards flags set before them,
     * the same reset the platform applies when a colour code appears.
     */
    private class_2583 applyColorCode(class_2583 style, char code) {
        class_2583 styled;
        switch (Character.toLowerCase(code)) {
            case '0' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x000000);
            }
            case '1' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x0000AA);
            }
            case '2' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x00AA00);
            }
            case '3' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x00AAAA);
            }
            case '4' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xAA0000);
            }
            case '5' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xAA00AA);
            }
            case '6' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xFFAA00);
            }
            case '7' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xAAAAAA);
            }
            case '8' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x555555);
            }
            case '9' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x5555FF);
            }
            case 'a' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x55FF55);
            }
            case 'b' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0x55FFFF);
            }
            case 'c' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xFF5555);
            }
            case 'd' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xFF55FF);
            }
            case 'e' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xFFFF55);
            }
            case 'f' -> {
                styled = class_2583.field_24360.method_27704(null);
                styled = styled.method_36139(0xFFFFFF);
            }
            // The codes k to o each keep the current style and set one boolean flag on it, so
            // flags stack until a colour code or r.
            case 'k' -> styled = style.method_27704(null).method_36141(true);
            case 'l' -> styled = style.method_27704(null).method_10982(true);
            case 'm' -> styled = style.method_27704(null).method_36140(true);
            case 'n' -> styled = style.method_27704(null).method_30938(true);
            case 'o' -> styled = style.method_27704(null).method_10978(true);
            // r returns to field_24360 with no colour; any other character keeps the incoming
            // style.
            case 'r' -> styled = class_2583.field_24360.method_27704(null);
            default -> styled = style.method_27704(null);
        }
        return styled;
    }
    
    /**
     * A null input returns an empty string, so callers can chain further string calls without a
     * null check.
     */
    private String stripColorCodes(String text) {
        if (text == null) return "";
        return COLOR_PATTERN.matcher(text).replaceAll("");
    }
    
    private class_2561 extractIconFromComponent(class_2561 component) {
        if (component == null) {
            return null;
        }
        
        for (class_2561 sibling : component.method_10855()) {
            String fontStr = sibling.method_10866().method_27708().toString();
            
            if (fontStr.contains("space")) {
                continue;
            }
            
            String text = sibling.getString();
            for (char c : text.toCharArray()) {
                if (c >= '\uE000' && c <= '\uE00F') {
                    return sibling;
                }
            }
            
            class_2561 found = extractIconFromComponent(sibling);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }
    
    /**
     * Removes every surrogate pair, lone surrogate and char in U+E000 to U+F8FF, then trims;
     * unlike stripIxnozaAlignmentChars, nothing is replaced with a space, so text on either side
     * of an icon joins directly. Null and empty inputs are returned unchanged.
     */
    private String stripIconsFromText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // A high surrogate and the low surrogate after it are skipped together; a high
            // surrogate without a pair is dropped alone.
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    i++;
                }
                continue;
            }
            
            if (Character.isLowSurrogate(c)) {
                continue;
            }
            
            if (c >= '\uE000' && c <= '\uF8FF') {
                continue;
            }
            
            sb.append(c);
        }
        
        return sb.toString().trim();
    }
    
    /**
     * Matches one or more signed integers separated by whitespace, such as "+5" or "+12 -4 +3";
     * unsigned numbers and any letters fail, so "12" and "+5 Fire" return false.
     */
    private boolean isElementalValuesLine(String cleanedText) {
        if (cleanedText == null || cleanedText.isEmpty()) {
            return false;
        }
        
        return cleanedText.matches("^[+-]\\d+(?:\\s+[+-]\\d+)*$");
    }
    
    /**
     * Rebuilds a line as leading icons, then the translated text, then trailing icons. Children
     * whose font id string contains "space" are ignored. An icon child goes to the start list
     * until the first child with visible text is seen, and to the end list after it, while text
     * children are dropped because the translation replaces them. For example, [icon A, "Health",
     * icon B] becomes A, a space, the translation, then B.
     */
    private class_2561 createTranslatedLinePreservingSiblings(String translatedText, List<class_2561> originalSiblings, class_2583 baseStyle) {
        class_5250 result = class_2561.method_43473();
        
        System.out.println("[v0] createTranslatedLinePreservingSiblings: text='" + translatedText + "', siblings=" + originalSiblings.size());
        
        List<class_2561> iconSiblingsAtStart = new ArrayList<>();
        List<class_2561> iconSiblingsAtEnd = new ArrayList<>();
        boolean foundText = false;
        
        for (int i = 0; i < originalSiblings.size(); i++) {
            class_2561 sibling = originalSiblings.get(i);
            String sibText = sibling.getString();
            String fontStr = sibling.method_10866().method_27708().toString();
            
            // The font id is compared through its toString() value, so any font whose id contains
            // "space" is skipped.
            if (fontStr.contains("space")) {
                System.out.println("[v0]   Skipping sibling[" + i + "] (space font)");
                continue;
            }
            
            boolean hasIcon = containsRealIcon(sibText);
            
            // Log the actual codepoints for debugging
            StringBuilder codePoints = new StringBuilder();
            for (int ci = 0; ci < sibText.length(); ci++) {
                char ch = sibText.charAt(ci);
                if (Character.isHighSurrogate(ch) && ci + 1 < sibText.length()) {
                    char low = sibText.charAt(ci + 1);
                    if (Character.isLowSurrogate(low)) {
                        int cp = Character.toCodePoint(ch, low);
                        codePoints.append(String.format("U+%X ", cp));
                        ci++;
                        continue;
                    }
                }
                codePoints.append(String.format("U+%04X ", (int)ch));
            }
            System.out.println("[v0]   sibling[" + i + "]: '" + sibText + "' codePoints=[" + codePoints.toString().trim() + "] hasIcon=" + hasIcon);
            
            // A text child sets foundText only when something remains after alignment stripping,
            // so spacer children between icons do not move later icons into the end list.
            if (hasIcon) {
                if (!foundText) {
                    iconSiblingsAtStart.add(sibling);
                    System.out.println("[v0]     -> Added to iconSiblingsAtStart");
                } else {
                    iconSiblingsAtEnd.add(sibling);
                    System.out.println("[v0]     -> Added to iconSiblingsAtEnd");
                }
            } else {
                String cleaned = stripIxnozaAlignmentChars(sibText);
                if (!cleaned.isEmpty()) {
                    foundText = true;
                    System.out.println("[v0]     -> Text sibling (skipping, using translation)");
                } else {
                    System.out.println("[v0]     -> Empty/alignment sibling (skipping)");
                }
            }
        }
        
        System.out.println("[v0]   Icons at start: " + iconSiblingsAtStart.size() + ", at end: " + iconSiblingsAtEnd.size());
        
        // Only children that pass isPureIconSibling are copied; each leading icon is followed by
        // one space to separate it from the text.
        for (class_2561 icon : iconSiblingsAtStart) {
            String sibText = icon.getString();
            
            if (isPureIconSibling(sibText)) {
                result.method_10852(icon);
                result.method_27693(" ");
                System.out.println("[v0]   Added PURE icon sibling at start (original preserved)");
            } else {
                System.out.println("[v0]   Skipped mixed icon+text sibling at start: '" + sibText.substring(0, Math.min(20, sibText.length())) + "...'");
            }
        }
        
        // The translated text may contain color codes - parse them properly
        if (translatedText != null && !translatedText.isEmpty()) {
            // The translation may carry § codes, so it is parsed into styled children on top of
            // the original line's style instead of being added as one literal.
            class_2561 translatedPart = parseColoredText(translatedText, baseStyle);
            result.method_10852(translatedPart);
        }
        
        // Trailing icons are appended with no separating space, directly after the translated
        // text.
        for (class_2561 icon : iconSiblingsAtEnd) {
            String sibText = icon.getString();
            
            if (isPureIconSibling(sibText)) {
                result.method_10852(icon);
                System.out.println("[v0]   Added PURE icon sibling at end (original preserved)");
            } else {
                System.out.println("[v0]   Skipped mixed icon+text sibling at end");
            }
        }
        
        System.out.println("[v0]   Final result: '" + result.getString() + "'");
        return result;
    }
    
    private boolean isPureIconSibling(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        
        boolean hasRealIcon = false;
        boolean hasText = false;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            // A complete surrogate pair is passed over without affecting either flag, even if it
            // forms an icon by containsRealIcon's rules.
            if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                char low = text.charAt(i + 1);
                if (Character.isLowSurrogate(low)) {
                    // Surrogate pairs are skipped entirely
                    i++;
                    continue;
                }
            }
            
            if (c >= '\uE000' && c <= '\uE00F') {
                hasRealIcon = true;
            } else if (c >= '\uE010' && c <= '\uF8FF') {
                // Alignment characters - ignore
            } else if (Character.isWhitespace(c)) {
                // Whitespace - compatible with pure icons
            } else if (c >= 0x20 && c <= 0x7F) {
                hasText = true;
            } else if (c >= 0x80 && c <= 0xDFFF) {
                // This range also covers an unpaired high or low surrogate, so one of those marks
                // the text as containing visible text.
                hasText = true;
            }
        }
        
        return hasRealIcon && !hasText;
    }
    
    private String extractIconCharactersOnly(String text) {
        if (text == null) return "";
        
        StringBuilder icons = new StringBuilder();
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c >= '\uE000' && c <= '\uE00F') {
                icons.append(c);
                continue;
            }
            
            if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                char low = text.charAt(i + 1);
                if (Character.isLowSurrogate(low)) {
                    int codePoint = Character.toCodePoint(c, low);
                    boolean isIcon = false;
                    
                    if (codePoint >= 0x10000 && codePoint <= 0x1FFFF) {
                        isIcon = true;
                    } else if (codePoint >= 0xD0000 && codePoint <= 0xEFFFF) {
                        isIcon = true;
                    } else if (codePoint >= 0xF0000 && codePoint <= 0xFFFFF) {
                        isIcon = true;
                    }
                    
                    if (isIcon) {
                        icons.append(c);
                        icons.append(low);
                    }
                    i++;
                }
            }
        }
        
        return icons.toString();
    }
    
    private boolean containsRealIcon(String text) {
        if (text == null) return false;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c >= '\uE000' && c <= '\uE00F') {
                return true;
            }
            
            // The code point is computed only when a low surrogate follows; the index then moves
            // past the pair so its low half is not examined again.
            if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                char low = text.charAt(i + 1);
                if (Character.isLowSurrogate(low)) {
                    int codePoint = Character.toCodePoint(c, low);
                    
                    if (codePoint >= 0x10000 && codePoint <= 0x1FFFF) {
                        return true;
                    } else if (codePoint >= 0xD0000 && codePoint <= 0xEFFFF) {
                        return true;
                    } else if (codePoint >= 0xF0000 && codePoint <= 0xFFFFF) {
                        return true;
                    }
                }
                i++;
            }
        }
        
        return false;
    }
    
    private String stripIxnozaAlignmentCharsPreserveIcons(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c == '§' && i + 1 < text.length()) {
                char nextChar = text.charAt(i + 1);
                if ((nextChar >= '0' && nextChar <= '9') ||
                    (nextChar >= 'a' && nextChar <= 'f') || (nextChar >= 'A' && nextChar <= 'F') ||
                    (nextChar >= 'k' && nextChar <= 'o') || (nextChar >= 'K' && nextChar <= 'O') ||
                    nextChar == 'r' || nextChar == 'R' ||
                    nextChar == 'x' || nextChar == 'X') {
                    sb.append(c);
                    sb.append(nextChar);
                    i++;
                    continue;
                }
            }
            
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    sb.append(' ');
                    i++;
                } else {
                    sb.append(' ');
                }
                continue;
            }
            
            if (Character.isLowSurrogate(c)) {
                sb.append(' ');
                continue;
            }
            
            sb.append(c);
        }
        
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
    
    private String stripIxnozaAlignmentChars(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (c == '§' && i + 1 < text.length()) {
                char nextChar = text.charAt(i + 1);
                if ((nextChar >= '0' && nextChar <= '9') ||
                    (nextChar >= 'a' && nextChar <= 'f') || (nextChar >= 'A' && nextChar <= 'F') ||
                    (nextChar >= 'k' && nextChar <= 'o') || (nextChar >= 'K' && nextChar <= 'O') ||
                    nextChar == 'r' || nextChar == 'R' ||
                    nextChar == 'x' || nextChar == 'X') {
                    // A §x with at least twelve chars after it is copied as one fourteen-char
                    // block, so the hex pairs are never tested one by one; a shorter §x copies
                    // just its two chars.
                    if ((nextChar == 'x' || nextChar == 'X') && i + 13 < text.length()) {
                        sb.append(text, i, i + 14);
                        i += 13;
                        continue;
                    }
                    sb.append(c);
                    sb.append(nextChar);
                    i++;
                    continue;
                }
            }
            
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    sb.append(' ');
                    i++;
                } else {
                    sb.append(' ');
                }
                continue;
            }
            
            if (Character.isLowSurrogate(c)) {
                sb.append(' ');
                continue;
            }
            
            if (c >= '\uE000' && c <= '\uF8FF') {
                sb.append(' ');
                continue;
            }
            
            sb.append(c);
        }
        
        // The final collapse and trim turn runs of icons into a single space or nothing, so a line
        // made only of icons ends up empty and translateLines keeps it unchanged.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
