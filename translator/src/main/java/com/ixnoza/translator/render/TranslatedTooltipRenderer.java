/*
 * Draws a second tooltip box, holding translated lines, beside the game's own tooltip.
 * renderTranslatedTooltip takes ready-made translated lines from TooltipStorage and uses cleanText
 * to confirm that at least one line differs from the original. It then wraps overwide lines with
 * wrapLines, places the box right of the original or flips it left near the screen edge, clamps it
 * vertically, and fills background, border and text. The other helpers parse § formatting codes
 * into styled components, detect icon characters and rebuild lines around the original icons. They
 * also map formatting onto translated words. Of these helpers, renderTranslatedTooltip itself
 * calls only cleanText and wrapLines.
 */
package com.ixnoza.translator.render;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.translation.TranslationManager;
import com.ixnoza.translator.util.TooltipStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/**
 * 在原始tooltip附近渲染翻译版本
 */
public class TranslatedTooltipRenderer {

    /**
     * Horizontal space between the original tooltip's right edge (originalX + originalWidth) and
     * the translated text; also subtracted when the box flips to the left side of the original.
     */
    private static final int TOOLTIP_GAP = 10;
    /**
     * Space between the text area and the background edge; every screen-edge test adds it twice
     * because the box extends PADDING beyond the text on both sides.
     */
    private static final int PADDING = 4;
    private static final int BACKGROUND_COLOR = 0xF0100010;
    private static final int BORDER_COLOR = 0xFF2E8B57;

    /**
     * Matches one § code: a single color or format letter, or the §x form followed by six §-hex
     * pairs, 14 characters in all.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("§[0-9a-fk-orA-FK-OR]|§[xX](§[0-9a-fA-F]){6}");
    /**
     * Matches a BMP private-use character or a surrogate pair; cleanText runs it after
     * COLOR_PATTERN and its own loop then removes any surrogates or private-use characters still
     * left.
     */
    private static final Pattern PUA_PATTERN = Pattern.compile("[\\uE000-\\uF8FF]|[\\uD800-\\uDBFF][\\uDC00-\\uDFFF]");

    /**
     * Keys are upper-case gear type names, the form extractGearTypeFromTooltip returns, so its
     * result can be looked up here directly; each value is a single private-use character, and
     * TOME and MASTERY_TOME share one.
     */
    private static final Map<String, String> GEAR_TYPE_ICONS = new HashMap<>();

    static {
        GEAR_TYPE_ICONS.put("HELMET", "\uE000");
        GEAR_TYPE_ICONS.put("CHESTPLATE", "\uE001");
        GEAR_TYPE_ICONS.put("LEGGINGS", "\uE002");
        GEAR_TYPE_ICONS.put("BOOTS", "\uE003");
        GEAR_TYPE_ICONS.put("BOW", "\uE004");
        GEAR_TYPE_ICONS.put("DAGGER", "\uE005");
        GEAR_TYPE_ICONS.put("WAND", "\uE006");
        GEAR_TYPE_ICONS.put("RELIK", "\uE007");
        GEAR_TYPE_ICONS.put("SPEAR", "\uE008");
        GEAR_TYPE_ICONS.put("RING", "\uE014");
        GEAR_TYPE_ICONS.put("BRACELET", "\uE015");
        GEAR_TYPE_ICONS.put("NECKLACE", "\uE016");
        GEAR_TYPE_ICONS.put("MASTERY_TOME", "\uE028");
        GEAR_TYPE_ICONS.put("TOME", "\uE028");
        GEAR_TYPE_ICONS.put("CHARM", "\uE029");
    }

    /**
     * Finds a tier word followed by a gear type, e.g. "LEGENDARY WAND"; group 1 is the type, and
     * CASE_INSENSITIVE lets mixed case match too.
     */
    private static final Pattern TIER_TYPE_FRUMA_PATTERN = Pattern.compile(
            "(?:NORMAL|UNIQUE|RARE|LEGENDARY|FABLED|MYTHIC|SET|CRAFTED)\\s+(HELMET|CHESTPLATE|LEGGINGS|BOOTS|RING|BRACELET|NECKLACE|BOW|WAND|SPEAR|DAGGER|RELIK|TOME|CHARM)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Same tier and type lists in title case, also case-insensitive; extractGearTypeFromTooltip
     * tries it second on each line.
     */
    private static final Pattern TIER_TYPE_CLASSIC_PATTERN = Pattern.compile(
            "(?:Normal|Unique|Rare|Legendary|Fabled|Mythic|Set|Crafted)\\s+(Helmet|Chestplate|Leggings|Boots|Ring|Bracelet|Necklace|Bow|Wand|Spear|Dagger|Relik|Tome|Charm)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Null gives an empty component. A class_5250 is returned after method_10862 is called with
     * its own current style, so its formatting stays; any other component is rebuilt as a literal
     * of its getString text in the default style field_24360, which drops its formatting.
     */
    private static class_2561 applyUnicodeFont(class_2561 component) {
        if (component == null) {
            return class_2561.method_43473();
        }
        
        class_2583 unicodeStyle = class_2583.field_24360;
        
        if (component instanceof class_5250) {
            class_5250 mutable = (class_5250) component;
            return mutable.method_10862(mutable.method_10866());
        }
        
        return class_2561.method_43470(component.getString()).method_10862(unicodeStyle);
    }

    /**
     * Turns a string carrying § codes into a component with one styled child per run of plain
     * text. Each § and the character after it are consumed and passed to applyColorCode; text
     * gathered before that is flushed with the style in force while it was read. Example: "§lA§cB"
     * yields "A" bold and "B" in the §c color without bold. Null or empty input gives an empty
     * component; a § as the last character stays as text.
     */
    private static class_2561 createUnicodeComponent(String text) {
        if (text == null || text.isEmpty()) {
            return class_2561.method_43473();
        }

        class_5250 result = class_2561.method_43473();
        StringBuilder currentText = new StringBuilder();
        class_2583 currentStyle = class_2583.field_24360;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '§' && i + 1 < text.length()) {
                if (currentText.length() > 0) {
                    result.method_10852(class_2561.method_43470(currentText.toString()).method_10862(currentStyle));
                    currentText = new StringBuilder();
                }

                char code = text.charAt(i + 1);
                currentStyle = applyColorCode(currentStyle, code);
                // Skips the code character so it is not appended as text.
                i++;
            } else {
                currentText.append(c);
            }
        }

        // Flushes the final run, which has no following § to trigger it.
        if (currentText.length() > 0) {
            result.method_10852(class_2561.method_43470(currentText.toString()).method_10862(currentStyle));
        }

        return result;
    }

    /**
     * Color codes 0–9 and a–f start from the default style, so they clear any bold, italic or
     * other flags set earlier. Codes k–o add one flag to the incoming style, r returns the default
     * style, and any other code returns the style unchanged. Upper-case codes work through the
     * toLowerCase call.
     */
    private static class_2583 applyColorCode(class_2583 style, char code) {
        class_2583 newStyle = class_2583.field_24360;
        switch (Character.toLowerCase(code)) {
            case '0': return newStyle.method_10977(class_124.field_1074);
            case '1': return newStyle.method_10977(class_124.field_1058);
            case '2': return newStyle.method_10977(class_124.field_1077);
            case '3': return newStyle.method_10977(class_124.field_1062);
            case '4': return newStyle.method_10977(class_124.field_1079);
            case '5': return newStyle.method_10977(class_124.field_1064);
            case '6': return newStyle.method_10977(class_124.field_1065);
            case '7': return newStyle.method_10977(class_124.field_1080);
            case '8': return newStyle.method_10977(class_124.field_1063);
            case '9': return newStyle.method_10977(class_124.field_1078);
            case 'a': return newStyle.method_10977(class_124.field_1060);
            case 'b': return newStyle.method_10977(class_124.field_1075);
            case 'c': return newStyle.method_10977(class_124.field_1061);
            case 'd': return newStyle.method_10977(class_124.field_1076);
            case 'e': return newStyle.method_10977(class_124.field_1054);
            case 'f': return newStyle.method_10977(class_124.field_1068);
            case 'k': return style.method_36141(true);
            case 'l': return style.method_10982(true);
            case 'm': return style.method_36140(true);
            case 'n': return style.method_30938(true);
            case 'o': return style.method_10978(true);
            case 'r': return newStyle;
            default: return style;
        }
    }

    /**
     * Wraps the component in a new empty parent whose only child is the result of method_27661 on
     * it, added only when its text is non-empty; null or empty input gives an empty component.
     */
    private static class_2561 applyUnicodeFontRecursive(class_2561 component) {
        if (component == null) {
            return class_2561.method_43473();
        }

        class_5250 result = class_2561.method_43473();

        String content = component.getString();
        
        if (!content.isEmpty()) {
            result.method_10852(component.method_27661());
        }

        return result;
    }

    /**
     * Draws the translated box for a tooltip whose left edge, top and width are originalX,
     * originalY and originalWidth. Nothing is drawn if the original list is empty, the client
     * instance is missing or disabled, no translation manager exists, TooltipStorage holds no
     * lines, or no line differs from the original after cleaning.
     */
    public static void renderTranslatedTooltip(class_332 context, List<class_2561> originalTooltip,
                                               int originalX, int originalY, int originalWidth) {
        if (originalTooltip == null || originalTooltip.isEmpty()) {
            return;
        }

        IxnozaTranslatorClient instance = IxnozaTranslatorClient.getInstance();
        if (instance == null || !instance.isEnabled()) {
            return;
        }

        TranslationManager manager = instance.getTranslationManager();
        if (manager == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_327 font = client.field_1772;

        // The translated lines are taken as stored, in their own count and order; this method only
        // checks, lays out and draws them.
        List<class_2561> translatedComponents = TooltipStorage.getTranslatedTooltip();
        if (translatedComponents == null || translatedComponents.isEmpty()) {
            return;
        }

        boolean hasAnyTranslation = false;
        // Compares line pairs only up to the shorter list's length, after cleanText removes codes,
        // icons and spacing differences, so a translation that only changed colors or icons counts
        // as no translation.
        for (int i = 0; i < Math.min(translatedComponents.size(), originalTooltip.size()); i++) {
            String original = originalTooltip.get(i).getString();
            String translated = translatedComponents.get(i).getString();

            String cleanOriginal = cleanText(original);
            String cleanTranslated = cleanText(translated);

            if (!cleanOriginal.equals(cleanTranslated)) {
                hasAnyTranslation = true;
                break;
            }
        }

        if (!hasAnyTranslation) {
            return;
        }

        // Plain strings of each line, index-aligned with translatedComponents; wrapping uses them
        // as input and to tell which lines it left unchanged.
        List<String> translatedLines = new ArrayList<>();
        for (class_2561 comp : translatedComponents) {
            translatedLines.add(comp.getString());
        }

        // Vertical step between lines: the font's field_2000 plus 2. If field_2000 were 9, lines
        // would be 11 apart and ten lines would give a translatedHeight of 110.
        int lineHeight = font.field_2000 + 2;

        int translatedWidth = 0;
        for (class_2561 comp : translatedComponents) {
            int lineWidth = font.method_27525(comp);
            if (lineWidth > translatedWidth) {
                translatedWidth = lineWidth;
            }
        }

        // Enforces a minimum box width of 80 even when every line is shorter.
        if (translatedWidth < 80) {
            translatedWidth = 80;
        }

        // Above 300 the lines are wrapped at word boundaries and the box width is fixed at 300;
        // wrapLines still keeps a word wider than 300 on a line of its own.
        int maxWidth = 300;
        if (translatedWidth > maxWidth) {
            // Draw the wrapped lines: each overwide line is split in its own style, the others stay as they are
            List<class_2561> wrappedComponents = new ArrayList<>();
            for (int i = 0; i < translatedComponents.size(); i++) {
                class_2561 comp = translatedComponents.get(i);
                // Each line is wrapped alone through a one-element list, so every piece can be
                // tied back to its source component's style.
                for (String line : wrapLines(List.of(translatedLines.get(i)), font, maxWidth)) {
                    wrappedComponents.add(line.equals(translatedLines.get(i)) ? comp
                            : class_2561.method_43470(line).method_10862(comp.method_10866()));
                }
            }
            translatedComponents = wrappedComponents;
            translatedWidth = maxWidth;
        }

        int translatedHeight = translatedComponents.size() * lineHeight;

        // Default placement: right of the original, TOOLTIP_GAP past its right edge, top-aligned
        // with it.
        int translatedX = originalX + originalWidth + TOOLTIP_GAP;
        int translatedY = originalY;

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        // If the box plus padding would cross the right screen edge it moves left of the original.
        // Example: originalX 100, originalWidth 150, translatedWidth 120, screen width 380: the
        // right side gives 260 + 120 + 8 = 388 > 380, so X becomes 100 - 120 - 8 - 10 = -38, which
        // is below 0 and becomes 5.
        if (translatedX + translatedWidth + PADDING * 2 > screenWidth) {
            translatedX = originalX - translatedWidth - PADDING * 2 - TOOLTIP_GAP;
            if (translatedX < 0) {
                translatedX = PADDING + 1;
            }
        }

        // Lifts the box so its bottom stays on screen with an extra PADDING + 1 margin. Example:
        // screen height 240, translatedHeight 110, originalY 200: 200 + 110 + 8 = 318 > 240, so Y
        // becomes 240 - 110 - 8 - 4 - 1 = 117.
        if (translatedY + translatedHeight + PADDING * 2 > screenHeight) {
            translatedY = screenHeight - translatedHeight - PADDING * 2 - PADDING - 1;
        }

        // Runs after the bottom clamp, so a box taller than the screen keeps its top visible. At
        // PADDING + 1 the border row (translatedY - PADDING - 1) lands exactly on 0; the left-side
        // fallback for X uses the same value.
        if (translatedY < PADDING + 1) {
            translatedY = PADDING + 1;
        }

        // Background corners: the text area grown by PADDING on each side.
        int x1 = translatedX - PADDING;
        int y1 = translatedY - PADDING;
        int x2 = translatedX + translatedWidth + PADDING;
        int y2 = translatedY + translatedHeight + PADDING;

        context.method_25294(x1, y1, x2, y2, BACKGROUND_COLOR);
        // Four one-pixel strips just outside the background form the border; top and bottom span
        // the full width including corners, left and right only the background height, so no strip
        // overlaps another or the background.
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y1, BORDER_COLOR);
        context.method_25294(x1 - 1, y2, x2 + 1, y2 + 1, BORDER_COLOR);
        context.method_25294(x1 - 1, y1, x1, y2, BORDER_COLOR);
        context.method_25294(x2, y1, x2 + 1, y2, BORDER_COLOR);

        int lineY = translatedY;
        // Empty lines are not drawn but still advance lineY, so blank lines in the translation
        // stay as gaps.
        for (class_2561 comp : translatedComponents) {
            if (comp != null && !comp.getString().isEmpty()) {
                context.method_51439(font, comp, translatedX, lineY, 0xFFFFFF, true);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Returns the upper-cased type from the first line whose cleaned text holds a tier word
     * followed by a type, matching the GEAR_TYPE_ICONS keys; null when no line matches. Cleaning
     * first matters: "§5Legendary §fWand" only matches the \s+ between the words once the codes
     * are gone, and then gives "WAND".
     */
    private static String extractGearTypeFromTooltip(List<class_2561> tooltip) {
        for (class_2561 line : tooltip) {
            String text = line.getString();

            String cleanText = cleanText(text);

            Matcher matcher = TIER_TYPE_FRUMA_PATTERN.matcher(cleanText);
            if (matcher.find()) {
                return matcher.group(1).toUpperCase();
            }

            matcher = TIER_TYPE_CLASSIC_PATTERN.matcher(cleanText);
            if (matcher.find()) {
                return matcher.group(1).toUpperCase();
            }
        }

        return null;
    }

    /**
     * Searches only the tooltip's first line; null for a null or empty list or when no icon is
     * found.
     */
    private static class_2561 extractIconFromFirstLine(List<class_2561> tooltip) {
        if (tooltip == null || tooltip.isEmpty()) {
            return null;
        }

        class_2561 firstLine = tooltip.get(0);
        return findIconInComponent(firstLine);
    }

    /**
     * Depth-first search for a private-use character (U+E000–U+F8FF). Children from method_10855
     * are checked in order, each by its getString text and then recursively; the first matching
     * child is returned whole, with any other text it holds. Only when no child matches is the
     * component's own text scanned, giving a new one-character literal in the component's style.
     * Null input or no match gives null.
     */
    private static class_2561 findIconInComponent(class_2561 component) {
        if (component == null) {
            return null;
        }

        List<class_2561> siblings = component.method_10855();

        for (class_2561 sibling : siblings) {
            String text = sibling.getString();

            for (char c : text.toCharArray()) {
                if (c >= 0xE000 && c <= 0xF8FF) {
                    return sibling;
                }
            }

            class_2561 found = findIconInComponent(sibling);
            if (found != null) {
                return found;
            }
        }

        String ownText = component.getString();
        for (int i = 0; i < ownText.length(); i++) {
            char c = ownText.charAt(i);
            if (c >= 0xE000 && c <= 0xF8FF) {
                class_5250 iconOnly = class_2561.method_43470(String.valueOf(c));
                iconOnly.method_10862(component.method_10866());
                return iconOnly;
            }
        }

        return null;
    }

    /**
     * Builds icon, one space, then headerText parsed by createUnicodeComponent so its § codes
     * become styles; originalIcon is appended as given.
     */
    private static class_2561 createHeaderWithOriginalIcon(String headerText, class_2561 originalIcon) {
        class_5250 result = class_2561.method_43473();
        result.method_10852(originalIcon);
        result.method_27693(" ");
        result.method_10852(createUnicodeComponent(headerText));
        return result;
    }

    /**
     * Same layout as createHeaderWithOriginalIcon, but the icon is a literal of iconChar and
     * headerText is appended raw, so its § codes are not turned into styles here.
     */
    private static class_2561 createHeaderWithIcon(String headerText, String iconChar) {
        class_5250 result = class_2561.method_43473();
        class_5250 iconComponent = class_2561.method_43470(iconChar);
        result.method_10852(iconComponent);
        result.method_27693(" ");
        result.method_27693(headerText);
        return result;
    }

    /**
     * Collects the leading run of § codes, icon characters and spaces, stopping at the first other
     * character; null or empty gives "". Surrogate pairs and private-use characters are stepped
     * over without being copied. Example: "§a✦ §lDamage" gives "§a✦ §l". A §x code is taken only
     * when all 14 characters are there; otherwise, as with a § before an unknown code, the scan
     * stops.
     */
    private static String extractFormattingPrefix(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        StringBuilder prefix = new StringBuilder();
        int i = 0;

        while (i < text.length()) {
            char c = text.charAt(i);

            if ((c == '§' || c == '\u00a7') && i + 1 < text.length()) {
                char code = text.charAt(i + 1);

                if ((code == 'x' || code == 'X') && i + 13 < text.length()) {
                    prefix.append(text, i, i + 14);
                    i += 14;
                    continue;
                }

                if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') ||
                        (code >= 'A' && code <= 'F') || (code >= 'k' && code <= 'o') ||
                        (code >= 'K' && code <= 'O') || code == 'r' || code == 'R') {
                    prefix.append(c).append(code);
                    i += 2;
                    continue;
                }
            }

            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                i += 2;
                continue;
            }

            if (c >= 0xE000 && c <= 0xF8FF) {
                i++;
                continue;
            }

            if (isIconCharacter(c)) {
                prefix.append(c);
                i++;
                continue;
            }

            if (c == ' ') {
                prefix.append(c);
                i++;
                continue;
            }

            break;
        }

        return prefix.toString();
    }

    /**
     * Shared test: cleanText strips these characters, extractFormattingPrefix and
     * removeUnrenderableCharacters keep them, and extractIconComponentsFromLine treats them as
     * icons. Besides the listed code points, everything from U+2600 to U+27BF counts.
     */
    private static boolean isIconCharacter(char c) {
        return c == 0x2764   // ❤ Heart
                || c == 0x2665   // ♥ Heart Suit
                || c == 0x2714   // ✔ Check Mark
                || c == 0x2716   // ✖ Multiplication X
                || c == 0x2724   // ✤ Four Balloon-Spoked Asterisk
                || c == 0x2726   // ✦ Black Four Pointed Star
                || c == 0x2749   // ❉ Balloon-Spoked Asterisk
                || c == 0x2739   // ✹ Twelve Pointed Black Star
                || c == 0x274b   // ❋ Heavy Eight Teardrop-Spoked Propeller Asterisk
                || c == 0x2727   // ✧ White Four Pointed Star
                || c == 0x2728   // ✨ Sparkles
                || c == 0x2b50   // ⭐ Star
                || c == 0x2605   // ★ Black Star
                || c == 0x2606   // ☆ White Star
                || c == 0x2738   // ✸ Heavy Eight Pointed Rectilinear Black Star
                || c == 0x273a   // ✺ Sixteen Pointed Asterisk
                || c == 0x2b20   // ⬠ White Pentagon
                || c == 0x2b21   // ⬡ White Hexagon
                || c == 0x2b22   // ⬢ Black Hexagon
                || c == 0x25c6   // ◆ Black Diamond
                || c == 0x25c7   // ◇ White Diamond
                || c == 0x25cf   // ● Black Circle
                || c == 0x25cb   // ○ White Circle
                || c == 0x2022   // • Bullet
                || c == 0x27a4   // ➤ Black Rightwards Arrowhead
                || c == 0x2794   // ➔ Heavy Wide-Headed Rightwards Arrow
                || c == 0x279c   // ➜ Heavy Round-Tipped Rightwards Arrow
                || c == 0x25b6   // ▶ Black Right-Pointing Triangle
                || c == 0x25ba   // ► Black Right-Pointing Pointer
                || (c >= 0x2700 && c <= 0x27bf)  // Dingbats
                || (c >= 0x2600 && c <= 0x26ff); // Miscellaneous Symbols
    }

    /**
     * Returns, in order, each flattened part of the line from method_44746 that holds an icon: a
     * BMP private-use character, a supplementary one in U+F0000–U+FFFFF, or a character accepted
     * by isIconCharacter or the extra check marks. The whole part is kept, including plain text
     * beside the icon. Null gives an empty list; each call prints diagnostics to standard output.
     */
    private static List<class_2561> extractIconComponentsFromLine(class_2561 originalLine) {
        if (originalLine == null) {
            return new ArrayList<>();
        }

        List<class_2561> iconComponents = new ArrayList<>();

        final int ICON_RANGE_START = 0xE000;
        final int ICON_RANGE_END = 0xF8FF;

        String origStr = originalLine.getString();
        System.out.println("[v0] extractIconComponentsFromLine: original='" + origStr + "'");
        System.out.println("[v0]   siblings count: " + originalLine.method_10855().size());

        // Debug: 打印字符编码
        StringBuilder charCodes = new StringBuilder();
        for (int i = 0; i < origStr.length(); i++) {
            char c = origStr.charAt(i);
            charCodes.append(String.format("U+%04X ", (int) c));
        }
        System.out.println("[v0]   char codes: " + charCodes.toString());

        List<class_2561> flatList = originalLine.method_44746();
        System.out.println("[v0]   flatList size: " + flatList.size());

        for (int partIdx = 0; partIdx < flatList.size(); partIdx++) {
            class_2561 part = flatList.get(partIdx);
            String text = part.getString();

            System.out.println("[v0]   part[" + partIdx + "]: '" + text + "' style=" + part.method_10866());

            if (text.isEmpty()) continue;

            boolean hasIcon = false;

            String foundIconType = "";

            // Stops at the first icon, so a part is added once however many icons it holds.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                // 检查BMP字符 (U+E000 - U+F8FF) - 使用单个char
                if (c >= ICON_RANGE_START && c <= ICON_RANGE_END) {
                    hasIcon = true;
                    foundIconType = "PUA U+" + String.format("%04X", (int)c);
                    break;
                }

                // 检查补充平面字符 (U+F0000 - U+FFFFF) 使用Surrogate Pair
                // 这个范围包含了更多可能的图标
                if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                    char low = text.charAt(i + 1);
                    if (Character.isLowSurrogate(low)) {
                        // A high surrogate followed by a low one is combined into its code point;
                        // an unpaired high surrogate never counts as an icon here.
                        int codePoint = Character.toCodePoint(c, low);
                        // 补充平面的Private Use Area是 U+F0000 - U+FFFFF 和 U+100000 - U+10FFFF
                        if (codePoint >= 0xF0000 && codePoint <= 0xFFFFF) {
                            hasIcon = true;
                            foundIconType = "ExtPUA U+" + String.format("%06X", codePoint);
                            break;
                        }
                    }
                }

                // 其他常见图标字符 - 单个BMP字符
                if (isIconCharacter(c) ||
                    c == 0x2713 || // ✓ CHECK MARK
                    c == 0x2714 || // ✔ HEAVY CHECK MARK
                    c == 0x2705) { // ✅ WHITE HEAVY CHECK MARK
                    hasIcon = true;
                    foundIconType = "IconChar U+" + String.format("%04X", (int)c);
                    break;
                }
            }

            if (hasIcon) {
                System.out.println("[v0]     FOUND ICON: " + foundIconType);
                iconComponents.add(part);
            }
        }

        System.out.println("[v0]   total icons found: " + iconComponents.size());
        return iconComponents;
    }

    /**
     * Rebuilds a translated line so it starts with the original line's icon parts in their own
     * styles. With no icons it is just createUnicodeComponent of the translation. Otherwise each
     * icon part is appended, followed by a space unless its text already ends in one, and then the
     * parsed translation.
     */
    private static class_2561 createTranslatedLineWithIcons(
            String translatedText,
            class_2561 originalLine) {
        System.out.println("[v0] createTranslatedLineWithIcons: translatedText='" + translatedText + "'");

        List<class_2561> iconComponents = extractIconComponentsFromLine(originalLine);

        if (iconComponents.isEmpty()) {
            System.out.println("[v0]   No icons found, returning plain text");
            return createUnicodeComponent(translatedText);
        }

        System.out.println("[v0]   Found " + iconComponents.size() + " icon components to preserve");

        class_5250 result = class_2561.method_43473();

        for (int i = 0; i < iconComponents.size(); i++) {
            class_2561 icon = iconComponents.get(i);
            System.out.println("[v0]   Adding icon[" + i + "]: '" + icon.getString() + "' style=" + icon.method_10866());
            result.method_10852(icon);

            String iconText = icon.getString();
            if (!iconText.isEmpty() && !iconText.endsWith(" ")) {
                result.method_27693(" ");
            }
        }

        String cleanTranslation = translatedText;
        // Removes icon strings from the start of the translation in the order found, trimming
        // after each, so icons are not shown twice. Example: icon "✦" and translation "✦ Attack
        // Speed" give "✦", " ", "Attack Speed". An icon not at the current start stays in place.
        for (class_2561 icon : iconComponents) {
            String iconStr = icon.getString();
            if (cleanTranslation.startsWith(iconStr)) {
                cleanTranslation = cleanTranslation.substring(iconStr.length()).trim();
            }
        }

        if (!cleanTranslation.isEmpty()) {
            result.method_10852(createUnicodeComponent(cleanTranslation));
        }

        System.out.println("[v0]   Final result: '" + result.getString() + "'");
        return result;
    }

    /**
     * 从文本中移除Minecraft无法渲染的字符（如BMP之外的emoji）
     */
    private static String removeUnrenderableCharacters(String text) {
        // Null or empty text comes back unchanged. Otherwise the checks below run in order for
        // each character: complete § codes, private-use icons and isIconCharacter symbols are
        // kept; surrogates, paired or lone, and control characters are dropped; the rest is kept.
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // 保留所有格式化代码
            if ((c == '§' || c == '\u00a7') && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                if (code == 'x' || code == 'X') {
                    // RGB 颜色代码
                    if (i + 13 < text.length()) {
                        sb.append(text, i, i + 14);
                        // Advances 13 here and 1 in the loop header, skipping all 14 characters of
                        // the §x code.
                        i += 13;
                        continue;
                    }
                } else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') ||
                        (code >= 'A' && code <= 'F') || (code >= 'k' && code <= 'o') ||
                        (code >= 'K' && code <= 'O') || code == 'r' || code == 'R') {
                    sb.append(c).append(code);
                    // Together with the loop's increment this skips the code letter already
                    // copied.
                    i++;
                    continue;
                }
            }

            // 移除Surrogate Pairs（BMP之外的字符，通常是emoji）
            if (c >= 0xD800 && c <= 0xDBFF) {
                // 这是高位代理，检查是否有低位代理
                if (i + 1 < text.length()) {
                    char next = text.charAt(i + 1);
                    if (next >= 0xDC00 && next <= 0xDFFF) {
                        // 跳过整个 surrogate pair
                        i++;
                        continue;
                    }
                }
                // 孤立的高位代理，也跳过
                continue;
            }

            // 移除孤立的低位代理
            if (c >= 0xDC00 && c <= 0xDFFF) {
                continue;
            }

            // 保留Private Use Area图标（Wynncraft使用的自定义图标）
            if (c >= 0xE000 && c <= 0xF8FF) {
                sb.append(c);
                continue;
            }

            // 移除其他可能无法渲染的控制字符
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                continue;
            }

            // 保留已知的图标字符
            if (isIconCharacter(c)) {
                sb.append(c);
                continue;
            }

            if (c < 0x20) {
                // 跳过非打印控制字符
                continue;
            }

            sb.append(c);
        }

        // Runs of two or more spaces shrink to one and the ends are trimmed; e.g. dropping an
        // emoji from "a 😀 b" leaves "a b", not two spaces.
        String result = sb.toString();

        // 清理多余的空格
        result = result.replaceAll("  +", " ").trim();

        return result;
    }

    /**
     * Normalizes a line for comparison: removes § codes, private-use icons, surrogates,
     * isIconCharacter symbols and control characters, then collapses whitespace to single spaces
     * and trims. Null gives "". Example: "§6§lRare Helmet ✦" becomes "Rare Helmet".
     * Package-visible; renderTranslatedTooltip and extractGearTypeFromTooltip both depend on it.
     */
    static String cleanText(String text) {
        if (text == null) {
            return "";
        }

        String cleaned = COLOR_PATTERN.matcher(text).replaceAll("");
        cleaned = PUA_PATTERN.matcher(cleaned).replaceAll("");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);

            // Drops a high surrogate together with the low surrogate after it, so a supplementary
            // character disappears whole.
            if (c >= 0xD800 && c <= 0xDBFF) {
                if (i + 1 < cleaned.length()) {
                    char next = cleaned.charAt(i + 1);
                    if (next >= 0xDC00 && next <= 0xDFFF) {
                        i++;
                    }
                }
                continue;
            } else if (c >= 0xDC00 && c <= 0xDFFF) {
                continue;
            } else if (c >= 0xE000 && c <= 0xF8FF) {
                continue;
            } else if (isIconCharacter(c)) {
                continue;
            } else if (Character.isISOControl(c) && c != ' ') {
                continue;
            }

            sb.append(c);
        }

        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * 保持原始文本的格式化结构，只替换可翻译的文本部分
     */
    private static String preserveFormattingWithTranslation(String originalText, String cleanedText, String translation) {
        // Null original or translation returns the translation, as does an originalText equal to
        // cleanedText. Otherwise the original is split by parseFormattingSegments; formatting
        // segments are copied, and each text segment, left to right, is replaced by the next word
        // of the translation.
        if (originalText == null || translation == null) {
            return translation;
        }

        if (originalText.equals(cleanedText)) {
            return translation;
        }

        List<FormattingSegment> segments = parseFormattingSegments(originalText);

        String[] translatedWords = translation.split("\\s+");
        int translatedWordIndex = 0;

        StringBuilder result = new StringBuilder();

        // Example: original "§aHello §lWorld" and translation "Bonjour le monde" give segments §a,
        // Hello, " ", §l, World, so "§aBonjour §lle", then the leftover word makes "§aBonjour §lle
        // monde". With fewer words, later text segments keep their original words.
        for (FormattingSegment segment : segments) {
            if (segment.isFormatting) {
                result.append(segment.content);
            } else {
                if (translatedWordIndex < translatedWords.length) {
                    result.append(translatedWords[translatedWordIndex]);
                    translatedWordIndex++;
                } else {
                    result.append(segment.content);
                }
            }
        }

        for (int i = translatedWordIndex; i < translatedWords.length; i++) {
            result.append(" ").append(translatedWords[i]);
        }

        return result.toString();
    }

    /**
     * One piece of a line: content is either a word to translate (isFormatting false) or material
     * copied as is, such as § codes, icons or whitespace.
     */
    private static class FormattingSegment {
        final String content;
        final boolean isFormatting;

        FormattingSegment(String content, boolean isFormatting) {
            this.content = content;
            this.isFormatting = isFormatting;
        }
    }

    /**
     * Splits text into formatting and word segments with a two-state scan that starts in
     * formatting mode, so leading spaces join the first formatting segment. A § takes the next
     * character whatever it is, or 14 for a full §x code; a § at the very end counts as a word
     * character. Surrogates and private-use characters are formatting. Whitespace after a word
     * closes it and becomes its own one-character formatting segment. Neighboring formatting
     * segments are not merged.
     */
    private static List<FormattingSegment> parseFormattingSegments(String text) {
        List<FormattingSegment> segments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean currentIsFormatting = true;

        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);

            if ((c == '§' || c == '\u00a7') && i + 1 < text.length()) {
                if (!currentIsFormatting && current.length() > 0) {
                    segments.add(new FormattingSegment(current.toString(), false));
                    current = new StringBuilder();
                }
                currentIsFormatting = true;

                char code = text.charAt(i + 1);
                if (code == 'x' || code == 'X') {
                    if (i + 13 < text.length()) {
                        current.append(text, i, i + 14);
                        i += 14;
                        continue;
                    }
                }

                current.append(c).append(code);
                i += 2;
                continue;
            }

            if (Character.isHighSurrogate(c)) {
                if (!currentIsFormatting && current.length() > 0) {
                    segments.add(new FormattingSegment(current.toString(), false));
                    current = new StringBuilder();
                }
                currentIsFormatting = true;

                current.append(c);
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    current.append(text.charAt(i + 1));
                    i += 2;
                    continue;
                }
                i++;
                continue;
            }

            if (c >= 0xE000 && c <= 0xF8FF) {
                if (!currentIsFormatting && current.length() > 0) {
                    segments.add(new FormattingSegment(current.toString(), false));
                    current = new StringBuilder();
                }
                currentIsFormatting = true;

                current.append(c);
                i++;
                continue;
            }

            if (Character.isWhitespace(c)) {
                if (currentIsFormatting) {
                    current.append(c);
                } else {
                    if (current.length() > 0) {
                        segments.add(new FormattingSegment(current.toString(), false));
                        current = new StringBuilder();
                    }
                    segments.add(new FormattingSegment(String.valueOf(c), true));
                    currentIsFormatting = true;
                }
                i++;
                continue;
            }

            if (currentIsFormatting && current.length() > 0) {
                segments.add(new FormattingSegment(current.toString(), true));
                current = new StringBuilder();
            }
            currentIsFormatting = false;
            current.append(c);
            i++;
        }

        // Flushes the last segment in the mode it was built in.
        if (current.length() > 0) {
            segments.add(new FormattingSegment(current.toString(), currentIsFormatting));
        }

        return segments;
    }

    /**
     * Greedy word wrap: empty lines and lines within maxWidth, measured by font.method_1727, pass
     * through. Longer ones are split on single spaces, and words are joined while the joined width
     * stays within maxWidth. Example: if "a b" fits and "a b c" does not, the result is "a b" then
     * "c". A word too wide by itself ends up on a line of its own.
     */
    private static List<String> wrapLines(List<String> lines, class_327 font, int maxWidth) {
        List<String> result = new ArrayList<>();

        for (String line : lines) {
            if (line.isEmpty() || font.method_1727(line) <= maxWidth) {
                result.add(line);
                continue;
            }

            String[] words = line.split(" ");
            StringBuilder currentLine = new StringBuilder();

            for (String word : words) {
                String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
                if (font.method_1727(testLine) <= maxWidth) {
                    if (currentLine.length() > 0) {
                        currentLine.append(" ");
                    }
                    currentLine.append(word);
                } else {
                    if (currentLine.length() > 0) {
                        result.add(currentLine.toString());
                        currentLine = new StringBuilder(word);
                    } else {
                        result.add(word);
                    }
                }
            }

            if (currentLine.length() > 0) {
                result.add(currentLine.toString());
            }
        }

        return result;
    }

    /**
     * Widest line as measured by method_27525 on the client font, the same measure
     * renderTranslatedTooltip uses for translated lines; 0 for an empty list, and a null list
     * throws NullPointerException.
     */
    public static int calculateTooltipWidth(List<class_2561> tooltip) {
        class_310 client = class_310.method_1551();
        class_327 font = client.field_1772;

        int maxWidth = 0;
        for (class_2561 line : tooltip) {
            int width = font.method_27525(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }
}
