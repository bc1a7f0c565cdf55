/*
 * Keeps the latest original and translated tooltip lines in static fields shared by all callers,
 * under one timestamp that either setter refreshes. Getters return a stored list only within 500
 * ms of the last set, otherwise a new empty list.
 */
package com.ixnoza.translator.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

/**
 * Stores the last original and translated tooltip for a short time
 */
public class TooltipStorage {
    private static List<class_2561> originalTooltip = new ArrayList<>();
    private static List<class_2561> translatedTooltip = new ArrayList<>();
    private static long lastUpdateTime = 0;
    private static final long TOOLTIP_EXPIRY_MS = 500; // Tooltip data valid for 500ms

    public static void setLastOriginalTooltip(List<class_2561> tooltip) {
        // Copies the input so later edits by the caller don't change what is stored; null becomes
        // an empty list.
        originalTooltip = tooltip != null ? new ArrayList<>(tooltip) : new ArrayList<>();
        lastUpdateTime = System.currentTimeMillis();
    }

    public static void setLastTranslatedTooltip(List<class_2561> tooltip) {
        translatedTooltip = tooltip != null ? new ArrayList<>(tooltip) : new ArrayList<>();
        lastUpdateTime = System.currentTimeMillis();
    }

    public static List<class_2561> getOriginalTooltip() {
        if (isExpired()) {
            return new ArrayList<>();
        }
        return originalTooltip;
    }

    public static List<class_2561> getTranslatedTooltip() {
        if (isExpired()) {
            return new ArrayList<>();
        }
        return translatedTooltip;
    }

    public static boolean hasTranslatedTooltip() {
        return !isExpired() && !translatedTooltip.isEmpty();
    }

    private static boolean isExpired() {
        // The strict comparison keeps data readable at exactly 500 ms; after clear, the zero
        // timestamp makes every read count as expired.
        return (System.currentTimeMillis() - lastUpdateTime) > TOOLTIP_EXPIRY_MS;
    }

    /**
     * Clear stored tooltips
     */
    public static void clear() {
        // Empties the held lists in place, so lists handed out earlier by the getters are emptied
        // too.
        originalTooltip.clear();
        translatedTooltip.clear();
        lastUpdateTime = 0;
    }
}
