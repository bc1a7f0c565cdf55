// Stand-in for Wynntils' com.wynntils.core.text.StyledText: a legacy-formatted string (§ colour codes kept).
package com.wynntils.core.text;

import java.util.regex.Pattern;

public final class StyledText {
    private static final Pattern HEX_CODE = Pattern.compile("§[xX](§[0-9a-fA-F]){6}");
    private static final Pattern CODE = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

    private final String string;

    private StyledText(String string) {
        this.string = string;
    }

    public static StyledText fromString(String string) {
        return new StyledText(string == null ? "" : string);
    }

    /** The text with its formatting codes. */
    public String getString() {
        return string;
    }

    /** The text with every formatting code (hex §x§R§R§G§G§B§B first, then §c) removed. */
    public String getStringWithoutFormatting() {
        return CODE.matcher(HEX_CODE.matcher(string).replaceAll("")).replaceAll("");
    }

    @Override
    public String toString() {
        return string;
    }
}
