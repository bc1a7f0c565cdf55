/*
 * Sorts an open screen into ability tree, character info, NPC menu or plain inventory, and for NPC
 * menus picks a menu id. detect sends screens from the listed Wynntils packages straight to
 * INVENTORY_ITEM. Otherwise it cleans the title with TranslatedTooltipRenderer.cleanText and
 * passes both raw and clean forms to detectFromTitles. That method tests the ability tree first,
 * then character info, then NPC menu, so titles that fit more than one category take the earliest.
 * The regex patterns are run against the raw title and the plain word checks against the cleaned
 * one.
 */
package com.ixnoza.translator.render;

import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_437;

public final class ScreenContext {
    /**
     * INVENTORY_ITEM is the fallback for anything not recognised, including a null screen.
     */
    public enum Type { ABILITY_TREE, NPC_MENU, CHARACTER_INFO, INVENTORY_ITEM }
    /**
     * (?!) is an empty negative lookahead that can never match, so every pattern built from it
     * adds nothing to the checks that use it.
     */
    static final Pattern ABILITY_TREE_PATTERN           = Pattern.compile("(?!)");
    /**
     * These escaped character sequences are searched for anywhere in the raw title with find().
     */
    static final Pattern ITEM_IDENTIFIER_PATTERN         = Pattern.compile("\uDAFF\uDFF8\uE018");
    static final Pattern BLACKSMITH_PATTERN              = Pattern.compile("\uDAFF\uDFF8\uE016");
    static final Pattern TRADE_MARKET_PATTERN            = Pattern.compile("\uDAFF\uDFE8\uE011");
    static final Pattern TRADE_MARKET_FILTERS_PATTERN    = Pattern.compile("(?!)");
    static final Pattern CHARACTER_BANK_PATTERN          = Pattern.compile("\uDAFF\uDFF0\uE00F\uDAFF\uDF68\uF001");
    static final Pattern ACCOUNT_BANK_PATTERN            = Pattern.compile("\uDAFF\uDFF0\uE00F\uDAFF\uDF68\uF000");
    static final Pattern CHARACTER_INFO_PATTERN          = Pattern.compile("(?!)");
    static final Pattern MASTERY_TOMES_PATTERN           = Pattern.compile("(?!)");
    /**
     * The dots are escaped so they match only literal dots.
     */
    static final Pattern SEASKIPPER_PATTERN              = Pattern.compile("V\\.S\\.S\\. Seaskipper");
    /**
     * For example, "Oak: Bank (Tier 2)" matches; there must be text before the colon and inside
     * the parentheses.
     */
    static final Pattern GUILD_BANK_PATTERN              = Pattern.compile(".+: Bank \\(.+\\)");
    static final Pattern STORE_PATTERN                   = Pattern.compile("(?!)");
    static final Pattern STORE_PAGE_PATTERN              = Pattern.compile("(?!)");
    static final Pattern COSMETIC_PATTERN                = Pattern.compile("(?!)");
    /**
     * Only letters and whitespace are allowed before the colon here and in the Diplomacy pattern,
     * whereas Members, Badges and Territories accept any characters.
     */
    static final Pattern GUILD_MANAGE_PATTERN            = Pattern.compile("[a-zA-Z\\s]+: Manage");
    static final Pattern GUILD_MEMBERS_PATTERN           = Pattern.compile(".+: Members");
    static final Pattern GUILD_BADGES_PATTERN            = Pattern.compile(".+: Badges");
    static final Pattern GUILD_TERRITORIES_PATTERN       = Pattern.compile(".+: Territories");
    static final Pattern GUILD_DIPLOMACY_PATTERN         = Pattern.compile("[a-zA-Z\\s]+: Diplomacy");
    /**
     * The s after the apostrophe is optional, so both "Ocean's Log: Deposits" and "Guards' Log:
     * Deposits" match.
     */
    static final Pattern GUILD_LOG_PATTERN               = Pattern.compile(".+'s? Log: .+");
    static final Pattern NPC_PUA_ITEM_ID_AUGMENTS       = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_BLACKSMITH_REPAIR      = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_TRADE_MARKET_BUY       = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_TRADE_MARKET_SELL      = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_TRADE_MARKET_TRADE     = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_TRADE_MARKET_ORDER     = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_CONTENT_BOOK            = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_LOOTRUN_CHEST           = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_RAID_START              = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_RAID_REWARD_CHEST       = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_SCRAP_MENU              = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_ASPECTS                 = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_PARTY_FINDER            = Pattern.compile("(?!)");
    static final Pattern NPC_PUA_CHAR_SELECT             = Pattern.compile("(?!)");
    /**
     * A match by any one of these marks a title as an NPC menu in isNpcMenuTitle;
     * SEASKIPPER_PATTERN and GUILD_BANK_PATTERN are not in this array and are checked separately.
     */
    static final Pattern[] ALL_NPC_PUA_PATTERNS = {
        ITEM_IDENTIFIER_PATTERN, NPC_PUA_ITEM_ID_AUGMENTS,
        BLACKSMITH_PATTERN, NPC_PUA_BLACKSMITH_REPAIR,
        TRADE_MARKET_PATTERN, NPC_PUA_TRADE_MARKET_BUY,
        NPC_PUA_TRADE_MARKET_SELL, TRADE_MARKET_FILTERS_PATTERN,
        NPC_PUA_TRADE_MARKET_TRADE, NPC_PUA_TRADE_MARKET_ORDER,
        NPC_PUA_CONTENT_BOOK, NPC_PUA_LOOTRUN_CHEST,
        NPC_PUA_RAID_START, NPC_PUA_RAID_REWARD_CHEST,
        NPC_PUA_SCRAP_MENU, NPC_PUA_ASPECTS,
        NPC_PUA_PARTY_FINDER, NPC_PUA_CHAR_SELECT,
        CHARACTER_BANK_PATTERN, ACCOUNT_BANK_PATTERN
    };
    /**
     * Matched as substrings of the cleaned title, case-sensitively. Set.of gives no fixed
     * iteration order and fails at class initialisation if an entry is duplicated.
     */
    static final Set<String> NPC_MENU_TITLES = Set.of(
        "Blacksmith", "Item Identifier", "Powder Master",
        "Trade Market", "Seaskipper", "Party Finder",
        "Bank", "Guild Bank", "Character Info", "Combat Information",
        "Profession Info", "Loot Chest", "Ability Tree", "Abilities",
        "Merchant", "Accessory Merchant", "Weapon Merchant",
        "Armour Merchant", "Potion Merchant", "Scroll Merchant",
        "Emerald Merchant", "Dungeon", "Raid", "Housing"
    );
    /**
     * The three booleans are derived from type in the constructor, so at most one of them is true.
     */
    public final Type type;
    public final boolean isAbilityTree;
    public final boolean isCharacterInfo;
    public final boolean isNpcMenu;
    /**
     * Set only for NPC_MENU, and even then null when resolveMenuId finds nothing.
     */
    public final String menuId;
    private ScreenContext(Type type, String menuId) {
        this.type = type;
        this.isAbilityTree  = (type == Type.ABILITY_TREE);
        this.isCharacterInfo = (type == Type.CHARACTER_INFO);
        this.isNpcMenu      = (type == Type.NPC_MENU);
        this.menuId         = menuId;
    }
    /** Create a ScreenContext for a character info screen. */
    public static ScreenContext forCharacterInfo() {
        return new ScreenContext(Type.CHARACTER_INFO, null);
    }
    /** Wynntils custom screen package prefixes. */
    private static final Set<String> WYNNTILS_SCREEN_PACKAGES = Set.of(
        "com.wynntils.screens.activities.",
        "com.wynntils.screens.settings."
    );

    public static ScreenContext detect(class_437 screen) {
        // A null screen is treated as a plain inventory, never as a special screen.
        if (screen == null) return new ScreenContext(Type.INVENTORY_ITEM, null);
        // Wynntils custom activity/settings screens are treated as plain inventory screens
        String screenClassName = screen.getClass().getName();
        // The class-name check runs before the title is read, so these screens are never
        // classified by their titles.
        for (String pkg : WYNNTILS_SCREEN_PACKAGES) {
            if (screenClassName.startsWith(pkg)) {
                return new ScreenContext(Type.INVENTORY_ITEM, null);
            }
        }
        // A null from method_25440 becomes an empty title, which fails every check and gives
        // INVENTORY_ITEM.
        String rawTitle = screen.method_25440() != null ? screen.method_25440().getString() : "";
        String cleanTitle = TranslatedTooltipRenderer.cleanText(rawTitle);
        return detectFromTitles(rawTitle, cleanTitle);
    }

    /** Classifies a screen from its raw and cleaned titles. */
    static ScreenContext detectFromTitles(String rawTitle, String cleanTitle) {
        // Ability Tree
        if (cleanTitle.contains("Ability Tree") ||
            cleanTitle.contains("Abilities") ||
            ABILITY_TREE_PATTERN.matcher(rawTitle).find()) {
            // Returned before the NPC check, so "Ability Tree" and "Abilities", although both
            // listed in NPC_MENU_TITLES, always give ABILITY_TREE.
            return new ScreenContext(Type.ABILITY_TREE, null);
        }
        // Character Info
        if (isCharacterInfoTitle(rawTitle, cleanTitle)) {
            // Checked before NPC menus, so "Character Info", "Combat Information" and "Profession
            // Info" from NPC_MENU_TITLES end up here.
            return new ScreenContext(Type.CHARACTER_INFO, null);
        }
        // NPC Menu
        if (isNpcMenuTitle(rawTitle, cleanTitle)) {
            String menuId = resolveMenuId(rawTitle);
            return new ScreenContext(Type.NPC_MENU, menuId);
        }
        return new ScreenContext(Type.INVENTORY_ITEM, null);
    }

    /** True if rawTitle/cleanTitle looks like a character/store/guild info screen. */
    static boolean isCharacterInfoTitle(String rawTitle, String cleanTitle) {
        // "Combat Information" and "Profession Info" must equal the cleaned title exactly; every
        // other word is a substring test, so "General Store" counts as character info.
        return cleanTitle.contains("Character Info") ||
            cleanTitle.contains("Skill Points") ||
            cleanTitle.contains("настройки очков") ||
            cleanTitle.contains("Mastery Tomes") ||
            cleanTitle.equals("Combat Information") ||
            cleanTitle.equals("Profession Info") ||
            cleanTitle.contains("Store") ||
            cleanTitle.contains("Wardrobe") ||
            cleanTitle.contains("Cosmetics") ||
            MASTERY_TOMES_PATTERN.matcher(rawTitle).find() ||
            STORE_PATTERN.matcher(rawTitle).find() ||
            STORE_PAGE_PATTERN.matcher(rawTitle).find() ||
            COSMETIC_PATTERN.matcher(rawTitle).find() ||
            GUILD_MANAGE_PATTERN.matcher(rawTitle).find() ||
            GUILD_MEMBERS_PATTERN.matcher(rawTitle).find() ||
            GUILD_BADGES_PATTERN.matcher(rawTitle).find() ||
            GUILD_TERRITORIES_PATTERN.matcher(rawTitle).find() ||
            GUILD_DIPLOMACY_PATTERN.matcher(rawTitle).find() ||
            GUILD_LOG_PATTERN.matcher(rawTitle).find() ||
            CHARACTER_INFO_PATTERN.matcher(rawTitle).find();
    }

    /** True if rawTitle/cleanTitle looks like an NPC menu screen. */
    public static boolean isNpcMenuTitle(String rawTitle, String cleanTitle) {
        // cleanTitle is not null-checked, so callers must pass a non-null cleanTitle whenever
        // rawTitle is non-empty.
        if (rawTitle == null || rawTitle.isEmpty()) return false;
        // Exclusion check — char info / store / guild screen titles must never match
        if (MASTERY_TOMES_PATTERN.matcher(rawTitle).find()) return false;
        if (STORE_PATTERN.matcher(rawTitle).find())         return false;
        if (STORE_PAGE_PATTERN.matcher(rawTitle).find())    return false;
        if (COSMETIC_PATTERN.matcher(rawTitle).find())      return false;
        if (GUILD_MANAGE_PATTERN.matcher(rawTitle).find())  return false;
        if (GUILD_MEMBERS_PATTERN.matcher(rawTitle).find()) return false;
        if (GUILD_BADGES_PATTERN.matcher(rawTitle).find())  return false;
        if (GUILD_TERRITORIES_PATTERN.matcher(rawTitle).find()) return false;
        if (GUILD_DIPLOMACY_PATTERN.matcher(rawTitle).find()) return false;
        if (GUILD_LOG_PATTERN.matcher(rawTitle).find())     return false;
        // PUA single-char resource check
        for (Pattern p : ALL_NPC_PUA_PATTERNS) {
            if (p.matcher(rawTitle).find()) return true;
        }
        if (SEASKIPPER_PATTERN.matcher(rawTitle).find())   return true;
        if (GUILD_BANK_PATTERN.matcher(rawTitle).find())   return true;
        // Any contained entry is enough, so iteration order does not matter here; "Raid Rewards"
        // matches through "Raid".
        for (String t : NPC_MENU_TITLES) {
            if (cleanTitle.contains(t)) return true;
        }
        return false;
    }

    /**
     * Specific pattern groups are tried in a fixed order and the first hit wins; after that comes
     * a search of NPC_MENU_TITLES. Titles recognised only by the content book, lootrun, raid,
     * scrap, aspects or character-select patterns therefore depend on that search and may return
     * null.
     */
    public static String resolveMenuId(String rawTitle) {
        if (rawTitle == null || rawTitle.isEmpty()) return null;
        if (ITEM_IDENTIFIER_PATTERN.matcher(rawTitle).find() ||
            NPC_PUA_ITEM_ID_AUGMENTS.matcher(rawTitle).find()) return "Item Identifier";
        if (BLACKSMITH_PATTERN.matcher(rawTitle).find() ||
            NPC_PUA_BLACKSMITH_REPAIR.matcher(rawTitle).find()) return "Blacksmith";
        if (TRADE_MARKET_PATTERN.matcher(rawTitle).find() ||
            TRADE_MARKET_FILTERS_PATTERN.matcher(rawTitle).find() ||
            NPC_PUA_TRADE_MARKET_BUY.matcher(rawTitle).find() ||
            NPC_PUA_TRADE_MARKET_SELL.matcher(rawTitle).find() ||
            NPC_PUA_TRADE_MARKET_TRADE.matcher(rawTitle).find() ||
            NPC_PUA_TRADE_MARKET_ORDER.matcher(rawTitle).find()) return "Trade Market";
        if (CHARACTER_BANK_PATTERN.matcher(rawTitle).find() ||
            ACCOUNT_BANK_PATTERN.matcher(rawTitle).find()) return "Bank";
        if (SEASKIPPER_PATTERN.matcher(rawTitle).find()) return "Seaskipper";
        if (GUILD_BANK_PATTERN.matcher(rawTitle).find()) return "Guild Bank";
        if (NPC_PUA_PARTY_FINDER.matcher(rawTitle).find()) return "Party Finder";
        // Cleaned here again because only the raw title is passed in.
        String cleanTitle = TranslatedTooltipRenderer.cleanText(rawTitle);
        // The longest title found, so "Weapon Merchant" wins over the "Merchant" it contains
        String menuId = null;
        for (String t : NPC_MENU_TITLES) {
            // The strict comparison keeps the first of two equally long matches, which depends on
            // Set.of's unspecified order.
            if (cleanTitle.contains(t) && (menuId == null || t.length() > menuId.length())) menuId = t;
        }
        return menuId;
    }
    public boolean isSpecialScreen() {
        // True for every type except INVENTORY_ITEM.
        return isAbilityTree || isCharacterInfo || isNpcMenu;
    }
}
