package com.ixnoza.translator.render;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;

/**
 * Парсер тултипов Ixnoza для структурированной обработки
 */
public class WynnTooltipParser {
    
    // === Паттерны для парсинга элементов ===
    
    // Здоровье (с символом ❤)
    public static final Pattern HEALTH_PATTERN = Pattern.compile(
        "^§4❤ Health: ([+-]?\\d+)(?:§r)?$"
    );
    
    // Скорость атаки  
    public static final Pattern ATTACK_SPEED_PATTERN = Pattern.compile(
        "^§7(.+ Attack Speed)(?:§r)?$"
    );
    
    // Урон
    public static final Pattern DAMAGE_PATTERN = Pattern.compile(
        "^§.([\\uE005\\uE001\\uE003\\uE004\\uE002\\uE000✤✦❉✹❋]+) (.+) Damage: (\\d+)-(\\d+)(?:§r)?$"
    );
    
    // Защита  
    public static final Pattern DEFENCE_PATTERN = Pattern.compile(
        "^§.([\\uE001\\uE003\\uE004\\uE002\\uE000✤✦❉✹❋]+) (.+)§7 Defence: ([+-]?\\d+)(?:§r)?$"
    );
    
    // Статы после идентификации (зеленые/красные)
    public static final Pattern IDENTIFICATION_STAT_PATTERN = Pattern.compile(
        "^§[ac]([+-]?\\d+)(%| tier|/[35]s)?(?:§8/([+-]?\\d+)(?:%| tier|/[35]s)?)?(?:§[24](\\*{1,3}))? ?§7 ?(.*)$"
    );
    
    // Тир и тип предмета  
    public static final Pattern TIER_AND_TYPE_PATTERN = Pattern.compile(
        "^(§fNormal|§eUnique|§dRare|§bLegendary|§cFabled|§5Mythic|§aSet|§3Crafted) ([A-Za-z\\d _]+)(?: §8)?(?:\\[(\\d+)(?:/(\\d+) Durability)?\\])?(?:§r)?$"
    );
    
    // Фрума паттерны
    public static final Pattern TIER_AND_TYPE_FRUMA_PATTERN = Pattern.compile(
        "^§?[edbcf5a3]?(NORMAL|UNIQUE|RARE|LEGENDARY|FABLED|MYTHIC|SET|CRAFTED)\\s*§?[7l]?(HELMET|CHESTPLATE|LEGGINGS|BOOTS|RING|BRACELET|NECKLACE|BOW|WAND|SPEAR|DAGGER|RELIK)(?:§r)?$", 
        Pattern.CASE_INSENSITIVE
    );
    
    public static final Pattern FRUMA_STAT_VALUE_PATTERN = Pattern.compile(
        "^§?[a7]?([A-Za-z][A-Za-z ]+[A-Za-z])\\s{2,}([+-]?\\d+%?)(?:§r)?$"
    );
    
    // Фрума формат: +10% Speed (значение + описание)
    public static final Pattern FRUMA_VALUE_STAT_PATTERN = Pattern.compile(
        "^§?[ac]?([+-]\\d+%?)\\s+§?7?([A-Za-z][A-Za-z ]*[A-Za-z])(?:§r)?$"
    );
    
    // Слоты для порошков
    public static final Pattern POWDER_PATTERN = Pattern.compile(
        "^§7\\[(\\d+)/(\\d+)\\] Powder Slots(?: \\[§(.*)§7\\])?(?:§r)?$"
    );
    
    // Требования
    public static final Pattern MIN_LEVEL_PATTERN = Pattern.compile(
        "^§([ca])([✖✔]) ?§7 ?Combat Lv\\. Min: (?:§f)?(\\d+)(?:§r)?$"
    );
    
    public static final Pattern COMBAT_LEVEL_FRUMA_PATTERN = Pattern.compile(
        "^[✔✓]?\\s*Combat Level\\s+(\\d+)$"
    );
    
    public static final Pattern CLASS_REQ_PATTERN = Pattern.compile(
        "^§([ca])([✖✔]) ?§7 ?Class Req: (?:§f)?(.+)/(.+)(?:§r)?$"
    );
    
    public static final Pattern SKILL_REQ_PATTERN = Pattern.compile(
        "^§([ca])([✖✔]) ?§7 ?([a-zA-Z]+) Min: (?:§f)?(\\d+)(?:§r)?$"
    );
    
    public static final Pattern QUEST_REQ_PATTERN = Pattern.compile(
        "^§([ca])([✖✔]) ?§7 ?Quest Req: (.+)(?:§r)?$"
    );
    
    public static final Pattern QUEST_FRUMA_PATTERN = Pattern.compile(
        "^[✔✓]\\s*Quest\\s+(.+?)(?:\\s*\\(Lv\\.?\\s*(\\d+)\\))?(?:§r)?$"
    );
    
    // Set equipment pattern
    public static final Pattern SET_PATTERN = Pattern.compile(
        "§a(.+) Set §7\\((\\d)/(\\d)\\)"
    );
    
    // Elemental Defences header
    public static final Pattern ELEMENTAL_DEFENCES_PATTERN = Pattern.compile(
        "^Elemental Defences?(.*)$",
        Pattern.CASE_INSENSITIVE
    );
    
    // Многозначные строки защит типа "+60 +60 +60 +60 +60" 
    public static final Pattern ELEMENTAL_VALUES_PATTERN = Pattern.compile(
        "^[+-]\\d+(?:\\s+[+-]\\d+)+$"
    );
    
    // Shiny Stats
    public static final Pattern SHINY_STAT_PATTERN = Pattern.compile(
        "^§f⬡ §7([a-zA-Z ]+): §f(\\d+)(?:§8 \\[(\\d+)\\])?$"
    );
    
    // Skill tooltips - уровень навыка и описательный текст
    public static final Pattern SKILL_UPGRADE_HEADER_PATTERN = Pattern.compile(
        "^Upgrade your (Intelligence|Strength|Dexterity|Defence|Agility) skill$"
    );
    
    public static final Pattern SKILL_NOW_NEXT_PATTERN = Pattern.compile(
        "^(\\d+\\.?\\d*)%\\s*>+\\s*(\\d+\\.?\\d*)%$"
    );
    
    // Очки навыка: "5 points 6 points"
    public static final Pattern SKILL_POINTS_PATTERN = Pattern.compile(
        "^(\\d+) points?\\s+(\\d+) points?$"
    );
    
    // Pattern for individual skill descriptions (like "Spell Cost Reduction:", etc.)
    public static final Pattern SPELL_COST_REDUCTION_PATTERN = Pattern.compile(
        "^Spell Cost Reduction: (\\d+\\.?\\d*)%$"
    );
    
    // Типы строк тултипа
    public enum LineType {
        ITEM_NAME,           // Название предмета
        TIER_AND_TYPE,       // Тир и тип предмета
        EMPTY,               // Пустая строка
        HEALTH,              // Здоровье
        ATTACK_SPEED,        // Скорость атаки
        DAMAGE,              // Урон
        DEFENCE,             // Защита
        IDENTIFICATION,      // Статы после идентификации
        POWDER_SLOTS,        // Слоты для порошков
        COMBAT_LEVEL_REQ,    // Требование уровня
        CLASS_REQ,           // Требование класса
        SKILL_REQ,           // Требование навыка
        QUEST_REQ,           // Требование квеста
        SET_INFO,            // Информация о сете
        SHINY_STAT,          // Shiny stats
        ELEMENTAL_DEFENCES,  // Elemental Defences header
        ELEMENTAL_VALUES,    // Многозначные защиты 
        LORE,                // Описание предмета
        COMBAT_LEVEL_FRUMA,  // Фрума: Combat Level
        TIER_TYPE_FRUMA,     // Фрума: тир и тип
        FRUMA_STAT,          // Фрума: статы
        QUEST_FRUMA,         // Фрума: квест требования
        SKILL_UPGRADE_HEADER,  // "Upgrade your X skill"
        SKILL_NOW_NEXT,        // "50% > 61%" строки
        SKILL_NOW_NEXT_VALUES, // Значения now > next
        SKILL_POINTS,          // "5 points 6 points" строки
        SKILL_DESCRIPTION,     // Описание скилла
        SPELL_COST_REDUCTION,  // Описание снижения стоимости заклинаний
        SKILL_INSTRUCTION,     // "Left-Click to add..." инструкции
        UNKNOWN              // Неопределенный тип
    }
    
    // Результат парсинга одной строки
    public static class ParsedLine {
        public final LineType type;
        public final String originalText;
        public final String cleanText;
        public final String prefix;     // Формат и пробелы перед основным текстом
        public final String mainText;   // Основной текст для перевода  
        public final String value;      // Числовые значения если есть
        /**
         * The meaning of value and suffix depends on the type. For stats suffix holds the unit,
         * for TIER_TYPE_FRUMA it holds the item type, for skill now/next and points lines it holds
         * the next value, and for QUEST_FRUMA it holds the "(Lv. N)" part.
         */
        public final String suffix;     // Дополнительная информация после значений
        public final boolean requirementMet; // Для строк требований
        /**
         * matcher is null for ITEM_NAME, EMPTY, SKILL_INSTRUCTION, SKILL_DESCRIPTION, LORE and
         * UNKNOWN. For every other type it holds the successful match, so groups not copied into
         * the fields can still be read from it.
         */
        public final Matcher matcher;   // Matcher для дополнительного доступа к группам
        
        public ParsedLine(LineType type, String originalText, String cleanText, 
                         String prefix, String mainText, String value, String suffix, 
                         boolean requirementMet, Matcher matcher) {
            this.type = type;
            this.originalText = originalText;
            this.cleanText = cleanText;
            this.prefix = prefix;
            this.mainText = mainText;
            this.value = value;
            this.suffix = suffix;
            this.requirementMet = requirementMet;
            this.matcher = matcher;
        }
    }
    
    // Результат парсинга всего тултипа
    public static class ParsedTooltip {
        public final List<ParsedLine> lines;
        public final String itemName;
        public final String tier;           // common/legendary/set/etc
        public final String itemType;       // helmet/chestplate/etc  
        public final boolean isGear;        // Это экипировка?
        public final boolean isConsumable;  // Это расходник?
        public final boolean isSkillUpgrade; // Это тултип апгрейда скилла?
        
        public ParsedTooltip(List<ParsedLine> lines, String itemName, String tier, 
                           String itemType, boolean isGear, boolean isConsumable, boolean isSkillUpgrade) {
            this.lines = lines;
            this.itemName = itemName;
            this.tier = tier;
            this.itemType = itemType;
            this.isGear = isGear;
            this.isConsumable = isConsumable;
            this.isSkillUpgrade = isSkillUpgrade;
        }
    }
    
    /**
     * Парсит весь тултип на структурированные части
     * 
     * @param tooltipLines Исходные строки тултипа
     * @return Структурированный результат парсинга
     */
    public static ParsedTooltip parseTooltip(List<class_2561> tooltipLines) {
        List<ParsedLine> parsedLines = new ArrayList<>();
        String itemName = "";
        String tier = "";
        String itemType = "";
        boolean isGear = false;
        boolean isConsumable = false;
        boolean isSkillUpgrade = false;
        
        for (int i = 0; i < tooltipLines.size(); i++) {
            class_2561 line = tooltipLines.get(i);
            String originalText = line.getString();
            String cleanText = stripFormatting(originalText);
            
            // Первая строка обычно название предмета
            if (i == 0) {
                // The first line is always taken as the item name without any pattern check, even
                // when it is empty. An empty list yields no lines and an empty name, tier and
                // type.
                itemName = cleanText;
                ParsedLine parsed = new ParsedLine(
                    LineType.ITEM_NAME, originalText, cleanText, "", cleanText, "", "", true, null
                );
                parsedLines.add(parsed);
                continue;
            }
            
            // Парсим остальные строки
            ParsedLine parsed = parseLine(originalText, cleanText);
            parsedLines.add(parsed);
            
            // Извлекаем информацию о типе предмета
            if (parsed.type == LineType.TIER_AND_TYPE && parsed.matcher != null) {
                // The tier keeps its colour code: "§cFabled Helmet §8[8/8 Durability]" gives tier
                // "§cFabled" and itemType "Helmet". A later TIER_AND_TYPE line overwrites both
                // values. Fruma tier lines set neither of them, and they do not set isGear.
                tier = parsed.matcher.group(1);
                itemType = parsed.matcher.group(2);
                isGear = true;
            }
            
            // Определяем, является ли тултип апгрейдом скилла
            if (cleanText.contains("Upgrade your") && cleanText.contains("skill")) {
                // This test is looser than SKILL_UPGRADE_HEADER_PATTERN. Any line after the first
                // that contains both substrings sets the flag, whatever type it was parsed as.
                isSkillUpgrade = true;
            }
        }
        
        return new ParsedTooltip(parsedLines, itemName, tier, itemType, isGear, isConsumable, isSkillUpgrade);
    }
    
    /**
     * Парсит одну строку тултипа
     */
    private static ParsedLine parseLine(String originalText, String cleanText) {
        // Пустые строки
        if (cleanText.trim().isEmpty()) {
            // cleanText has codes and private-use glyphs removed, so a line made only of those
            // counts as EMPTY.
            return new ParsedLine(LineType.EMPTY, originalText, cleanText, "", "", "", "", true, null);
        }
        
        // Здоровье: "§4❤ Health: +95"
        Matcher matcher = HEALTH_PATTERN.matcher(originalText);
        // Checks run in a fixed order and the first match returns, so reordering changes how
        // overlapping lines are typed. For example, any §7 line ending in "Attack Speed" becomes
        // ATTACK_SPEED before the grey LORE check is reached, and the SKILL_DESCRIPTION substring
        // tests run ahead of the Spell Cost Reduction, Elemental Defences and LORE checks.
        if (matcher.matches()) {
            return new ParsedLine(LineType.HEALTH, originalText, cleanText,
                "§4❤ ", "Health", matcher.group(1), "", true, matcher);
        }
        
        // Скорость атаки: "§7Normal Attack Speed"
        matcher = ATTACK_SPEED_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            return new ParsedLine(LineType.ATTACK_SPEED, originalText, cleanText,
                "§7", matcher.group(1), "", "", true, matcher);
        }
        
        // Урон: "§6✤ Neutral Damage: 6-10"
        matcher = DAMAGE_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            String symbols = matcher.group(1);
            String damageType = matcher.group(2);
            // "§6✤ Neutral Damage: 6-10" gives prefix "✤ ", mainText "Neutral Damage" and value
            // "6-10". The colour code is left out of prefix.
            String damageRange = matcher.group(3) + "-" + matcher.group(4);
            return new ParsedLine(LineType.DAMAGE, originalText, cleanText,
                symbols + " ", damageType + " Damage", damageRange, "", true, matcher);
        }
        
        // Защита: "§2✤ Earth§7 Defence: +25"  
        matcher = DEFENCE_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            String symbols = matcher.group(1);
            String elementType = matcher.group(2);
            String defenceValue = matcher.group(3);
            return new ParsedLine(LineType.DEFENCE, originalText, cleanText,
                symbols + " ", elementType + " Defence", defenceValue, "", true, matcher);
        }
        
        // Тир и тип: "§cFabled Helmet §8[8/8 Durability]"
        matcher = TIER_AND_TYPE_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            return new ParsedLine(LineType.TIER_AND_TYPE, originalText, cleanText,
                "", matcher.group(1) + " " + matcher.group(2), "", "", true, matcher);
        }
        
        // Фрума: "UNIQUE HELMET"
        matcher = TIER_AND_TYPE_FRUMA_PATTERN.matcher(cleanText);
        // The Fruma patterns run on cleanText, which has no § codes, so their optional § parts
        // never match anything. The match is case-insensitive, so tier and type are uppercased.
        // Here value carries the tier and suffix carries the item type.
        if (matcher.matches()) {
            String tier = matcher.group(1).toUpperCase();
            String itemType = matcher.group(2).toUpperCase();
            return new ParsedLine(LineType.TIER_TYPE_FRUMA, originalText, cleanText,
                "", tier + " " + itemType, tier, itemType, true, matcher);
        }
        
        // Фрума: "✔ Combat Level 30"
        matcher = COMBAT_LEVEL_FRUMA_PATTERN.matcher(cleanText);
        // This pattern matches with or without a check mark, yet the line always gets the met
        // prefix and requirementMet true.
        if (matcher.matches()) {
            String level = matcher.group(1);
            return new ParsedLine(LineType.COMBAT_LEVEL_FRUMA, originalText, cleanText,
                "§a✔ §7", "Combat Level", level, "", true, matcher);
        }
        
        // Требования уровня: "§a✔ §7Combat Lv. Min: §f60"
        matcher = MIN_LEVEL_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            // The check mark decides met, not the colour group, and the prefix is rebuilt from
            // met.
            boolean met = matcher.group(2).equals("✔");
            return new ParsedLine(LineType.COMBAT_LEVEL_REQ, originalText, cleanText,
                met ? "§a✔ §7" : "§c✖ §7", "Combat Lv. Min", matcher.group(3), "", met, matcher);
        }
        
        // Требования класса: "§c✖ §7Class Req: Mage/Shaman"
        matcher = CLASS_REQ_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            boolean met = matcher.group(2).equals("✔");
            // Both groups are greedy, so the split happens at the last '/'; "Mage/Shaman" comes
            // back as "Mage/Shaman".
            String classes = matcher.group(3) + "/" + matcher.group(4);
            return new ParsedLine(LineType.CLASS_REQ, originalText, cleanText,
                met ? "§a✔ §7" : "§c✖ §7", "Class Req", classes, "", met, matcher);
        }
        
        // Требования навыков: "§c✖ §7Strength Min: §f45"
        matcher = SKILL_REQ_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            boolean met = matcher.group(2).equals("✔");
            String skillName = matcher.group(3);
            return new ParsedLine(LineType.SKILL_REQ, originalText, cleanText,
                met ? "§a✔ §7" : "§c✖ §7", skillName + " Min", matcher.group(4), "", met, matcher);
        }
        
        // Квест требования: "§c✖ §7Quest Req: Love for the Colors"
        matcher = QUEST_REQ_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            boolean met = matcher.group(2).equals("✔");
            return new ParsedLine(LineType.QUEST_REQ, originalText, cleanText,
                met ? "§a✔ §7" : "§c✖ §7", "Quest Req", matcher.group(3), "", met, matcher);
        }
        
        // Фрума: "✔ Quest Love for Adelis (Lv. 13)"
        matcher = QUEST_FRUMA_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            // The lazy name stops before an optional "(Lv. 13)", which moves to suffix. "✔ Quest
            // Love for Adelis (Lv. 13)" gives name "Love for Adelis" and suffix " (Lv. 13)". A
            // check mark is required here, unlike the Fruma Combat Level form.
            String questName = matcher.group(1).trim();
            String level = matcher.group(2);
            String suffix = level != null ? " (Lv. " + level + ")" : "";
            return new ParsedLine(LineType.QUEST_FRUMA, originalText, cleanText,
                "§a✔ §7", questName, questName, suffix, true, matcher);
        }
        
        // Слоты для порошков: "§7[2/2] Powder Slots"
        matcher = POWDER_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            // "§7[2/2] Powder Slots" gives value "[2/2]". The bracketed powder list in group 3 is
            // only reachable through matcher.
            return new ParsedLine(LineType.POWDER_SLOTS, originalText, cleanText,
                "§7", "Powder Slots", "[" + matcher.group(1) + "/" + matcher.group(2) + "]", "", true, matcher);
        }
        
        // Информация о сете: "§aDivine Paladin Set §7(4/4)"
        matcher = SET_PATTERN.matcher(originalText);
        // matches() requires the whole line even though the pattern has no anchors. Set counts are
        // single digits only, e.g. "(4/4)".
        if (matcher.matches()) {
            return new ParsedLine(LineType.SET_INFO, originalText, cleanText,
                "§a", matcher.group(1) + " Set", "(" + matcher.group(2) + "/" + matcher.group(3) + ")", "", true, matcher);
        }
        
        // Shiny Stats: "§f⬡ §7Mobs Killed: §f57§8 [3]"
        matcher = SHINY_STAT_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            return new ParsedLine(LineType.SHINY_STAT, originalText, cleanText,
                "§f⬡ §7", matcher.group(1), matcher.group(2), "", true, matcher);
        }
        
        // Статы после идентификации (зеленые/красные)
        matcher = IDENTIFICATION_STAT_PATTERN.matcher(originalText);
        if (matcher.matches()) {
            // "§a+12%§2**§7 Mana Regen" gives value "+12", unit "%", stars "**" in group 4 and
            // name "Mana Regen". The optional second value after "§8/" is in group 3. Group 5 can
            // be empty.
            String firstValue = matcher.group(1);           // "50"
            String unit1 = matcher.group(2) != null ? matcher.group(2) : "";        // "%"
            String statName = matcher.group(5);             // "Mana Regen"
            
            // Определяем цвет префикса
            String prefix = originalText.startsWith("§a") ? "§a" : "§c";
            
            return new ParsedLine(LineType.IDENTIFICATION, originalText, cleanText,
                prefix, statName, firstValue, unit1, true, matcher);
        }
        
        // Фрума формат с сначала значение, потом описание: "§a+10% Speed"
        matcher = FRUMA_VALUE_STAT_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            // The sign is required, and value keeps it: "+10% Speed" gives value "+10", unit "%"
            // and prefix §a.
            String value = matcher.group(1);           // "+10%"
            String statName = matcher.group(2);        // "Speed"
            
            // Определяем единицу измерения
            String valueUnit = value.endsWith("%") ? "%" : "";
            String numericValue = value.replace("%", "");
            
            // Определяем цвет префикса
            String prefix = numericValue.startsWith("-") ? "§c" : "§a";
            
            return new ParsedLine(LineType.FRUMA_STAT, originalText, cleanText,
                prefix, statName, numericValue, valueUnit, true, matcher);
        }
        
        // Фрума формат с описанием, а потом значения с двумя пробелами: "§aSpeed  +10%"
        matcher = FRUMA_STAT_VALUE_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            // There must be two or more spaces between name and value, and the sign is optional.
            // "Speed  10%" therefore counts as positive and gets §a.
            String statName = matcher.group(1);
            String value = matcher.group(2);
            
            // Определяем единицу измерения
            String unit = value.endsWith("%") ? "%" : "";
            String numericValue = value.replace("%", "");
            
            // Определяем цвет на основе знака (отрицательное = красный, положительное = зеленый)
            String prefix = numericValue.startsWith("-") ? "§c" : "§a";
            
            return new ParsedLine(LineType.FRUMA_STAT, originalText, cleanText,
                prefix, statName, numericValue, unit, true, matcher);
        }
        
        // Skill tooltip headers: "Upgrade your Intelligence skill"
        matcher = SKILL_UPGRADE_HEADER_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            String skillName = matcher.group(1);
            return new ParsedLine(LineType.SKILL_UPGRADE_HEADER, originalText, cleanText,
                "", "Upgrade your " + skillName + " skill", skillName, "", true, matcher);
        }
        
        // Skill Now>Next lines: "50% > 61%"
        matcher = SKILL_NOW_NEXT_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            String nowValue = matcher.group(1);
            String nextValue = matcher.group(2);
            // Создаем полную строку с оригинальными значениями, но отформатированными для перевода
            String formattedText = nowValue + "% → " + nextValue + "%";
            // "50% > 61%" gives mainText "50% → 61%", value "50" and suffix "61"; one or more '>'
            // are accepted. The type returned is SKILL_NOW_NEXT_VALUES, and this parser never
            // returns SKILL_NOW_NEXT.
            return new ParsedLine(LineType.SKILL_NOW_NEXT_VALUES, originalText, cleanText,
                "", formattedText, nowValue, nextValue, true, matcher);
        }
        
        
        // Skill points lines: "5 points 6 points"
        matcher = SKILL_POINTS_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            String nowPoints = matcher.group(1);
            String nextPoints = matcher.group(2);
            // Форматируем строку: "X очков → Y очков"
            String formattedText = nowPoints + " очков → " + nextPoints + " очков";
            // "5 points 6 points" gives "5 очков → 6 очков". The word is the same whatever the
            // number, and the singular "point" also matches.
            return new ParsedLine(LineType.SKILL_POINTS, originalText, cleanText,
                "", formattedText, nowPoints, nextPoints, true, matcher);
        }
        
        // Skill instruction lines: "Left-Click to add", "Right-Click to remove", etc.
        if (cleanText.contains("Left-Click to add") || 
            cleanText.contains("Right-Click to remove") ||
            cleanText.contains("Hold Shift") ||
            cleanText.contains("inside a town")) {
            return new ParsedLine(LineType.SKILL_INSTRUCTION, originalText, cleanText,
                "", cleanText, "", "", true, null);
        }
        
        // Individual skill descriptions to skip: "Each point in this skill", "increase", etc.
        if (cleanText.contains("Each point in this skill") || 
            cleanText.contains("increase") ||
            cleanText.contains("reduce") ||
            cleanText.contains("damage you") ||
            cleanText.contains("mana")) {
            // These substring tests are case-sensitive and match anywhere in the line. Any line
            // containing "increase", "reduce", "mana" or "damage you" lands here, including grey
            // lore. "Spell Cost Reduction: ..." gets past this check because "Reduction" does not
            // contain "reduce".
            return new ParsedLine(LineType.SKILL_DESCRIPTION, originalText, cleanText,
                "", cleanText, "", "", true, null);
        }
        
        // Spell Cost Reduction: "Spell Cost Reduction: 30.00%"
        matcher = SPELL_COST_REDUCTION_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            String value = matcher.group(1);
            // mainText here is already the Russian label. "Spell Cost Reduction: 30.00%" gives
            // value "30.00%".
            return new ParsedLine(LineType.SPELL_COST_REDUCTION, originalText, cleanText,
                "§a", "Снижение стоимости заклинаний", value + "%", "", true, matcher);
        }
        
        // Elemental Defences header: "Elemental Defences"
        matcher = ELEMENTAL_DEFENCES_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            // The match is case-insensitive. Whatever follows "Defence" or "Defences" is trimmed
            // into value, so the bare header gives "".
            String suffix = matcher.group(1);
            return new ParsedLine(LineType.ELEMENTAL_DEFENCES, originalText, cleanText,
                "", "Elemental Defences", suffix.trim(), "", true, matcher);
        }
        
        // Серые строки считаем описанием предмета (лором)
        if (originalText.startsWith("§8") || originalText.startsWith("§7")) {
            return new ParsedLine(LineType.LORE, originalText, cleanText,
                "", cleanText, "", "", true, null);
        }
        
        // Многозначные строки Elemental Defences: "+60 +60 +60 +60 +60"
        matcher = ELEMENTAL_VALUES_PATTERN.matcher(cleanText);
        if (matcher.matches()) {
            // Only lines that do not start with §7 or §8 reach this point, since those were
            // already returned as LORE. Every value needs its own sign, e.g. "+60 -20 +60".
            return new ParsedLine(LineType.ELEMENTAL_VALUES, originalText, cleanText,
                "", cleanText, "", "", false, matcher);
        }
        
        // Все остальное считаем неизвестным типом
        return new ParsedLine(LineType.UNKNOWN, originalText, cleanText,
            "", cleanText, "", "", true, null);
    }
    
    /**
     * Убирает все форматирование Minecraft из текста
     */
    public static String stripFormatting(String text) {
        // Null is treated as an empty line, so the EMPTY check never sees null.
        if (text == null) return "";
        
        StringBuilder cleaned = new StringBuilder();
        boolean skipNext = false;
        
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (skipNext) {
                skipNext = false;
                continue;
            }
            
            // Пропускаем символы форматирования
            if (c == '§') {
                // The § and the one character after it are dropped, whatever that character is,
                // and a § at the very end is dropped alone. If the next character is a high
                // surrogate, only that is skipped, and its low surrogate is later kept.
                skipNext = true;
                continue;
            }
            
            // Пропускаем символы из Unicode PUA диапазона (U+E000-U+F8FF)
            if (c >= '\uE000' && c <= '\uF8FF') {
                continue;
            }
            
            // Символы за пределами BMP (суррогатные пары) отбрасываются целиком
            if (Character.isHighSurrogate(c)) {
                // Проверяем, есть ли следующий символ и является ли он low surrogate
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    // A full pair is dropped. A lone high surrogate is also dropped, while a lone
                    // low surrogate falls through and is appended.
                    i++; // Переходим к low surrogate
                }
                continue;
            }
            
            cleaned.append(c);
        }
        
        // Spaces left at either end after removing codes are trimmed, e.g. "§7 Lore §r" gives
        // "Lore".
        return cleaned.toString().trim();
    }
}
