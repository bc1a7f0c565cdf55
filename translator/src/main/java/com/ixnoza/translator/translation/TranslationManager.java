package com.ixnoza.translator.translation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.license.LicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Translation manager optimized for Ixnoza:
 * - Dictionary-based exact and partial translations
 * - Uses {player} placeholders in dialogue translations for player names
 * - HashMap for O(1) lookups
 * 
 * License verification:
 * - Translation methods check the license before translating
 */
public class TranslationManager {
    
    // Patterns for color codes
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("§[xX](?:§[0-9a-fA-F]){6}|§[0-9a-fk-orA-FK-OR]");
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("(&#|\\{#)([0-9A-Fa-f]{6})(})?");
    // Shortest text matched inside a longer dialogue by translateDialogue
    private static final int MIN_PARTIAL_DIALOGUE_LENGTH = 5;
    
    // Translation files location
    private final Path translationsPath;
    private final Gson gson;
    
    // Dictionary storage - HashMaps for O(1) lookups
    // allTranslations: UI and simple translations
    // dialogueTranslations: for dialogues (safer - no partial translation, prevents recursion)
    // questTrackerTranslations: translations for quest tracker
    private final Map<String, String> allTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> dialogueTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> questTrackerTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> npcMenuTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> itemTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> skillTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> characterInfoTranslations = new ConcurrentHashMap<>();
    private final Map<String, String> locationTranslations = new ConcurrentHashMap<>();  // Location names and regions
    
    // Cache for quest translation results (input text -> result)
    private final Map<String, String> questTranslationCache = new ConcurrentHashMap<>();
    
    // Precompiled patterns for quest tracker translations with {coords}
    // Key: compiled Pattern, Value: translation with {coords}
    private final Map<Pattern, String> coordsPatternsCache = new ConcurrentHashMap<>();
    private volatile boolean hasCoordsPatterns = false;
    
    // Counts the loads, so a cache kept outside this class can tell that its entries are stale
    private volatile int loadCount = 0;
    
    public TranslationManager() {
        this.translationsPath = FabricLoader.getInstance().getConfigDir().resolve("ixnoza_translator");
        this.gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }
    
    /**
     * Load all translations from files
     */
    public void loadTranslations() {
        try {
            // Ensure directory exists
            Files.createDirectories(translationsPath);
            
            // Clear existing translations
            allTranslations.clear();
            dialogueTranslations.clear();
            questTrackerTranslations.clear();
            npcMenuTranslations.clear();
            itemTranslations.clear();
            skillTranslations.clear();
            characterInfoTranslations.clear();
            locationTranslations.clear();
            questTranslationCache.clear();
            coordsPatternsCache.clear();
            hasCoordsPatterns = false;
            
            // Restore config files from mod resources if they don't exist
            createExampleFiles();
            
            // Load files from bundled resources, then from the config directory
            loadItemsFile();        // items.json
            loadSkillsFile();       // skills.json
            loadQuestsFile();       // quests.json
            loadDialoguesFile();    // dialogues.json - NPC names, dialogues, UI messages
            loadNpcMenuFileWithResources();  // npc_menus.json
            loadCharacterInfoFile();  // character_info.json - Character Info menu translations
            loadLocationsFile();  // locations.json - Location names and regions
            
            // Build precompiled patterns for quest translations with {coords}
            buildCoordsPatternCache();
            loadCount++;
            
            IxnozaTranslatorClient.LOGGER.info("Loaded translations: UI={}, dialogues={}, quests={}, items={}, skills={}, npcMenus={}, characterInfo={}, locations={}, coordsPatterns={}",
                allTranslations.size(), dialogueTranslations.size(), questTrackerTranslations.size(),
                itemTranslations.size(), skillTranslations.size(), npcMenuTranslations.size(), characterInfoTranslations.size(),
                locationTranslations.size(), coordsPatternsCache.size());
                
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load translations", e);
        }
    }
    
    /**
     * Build precompiled regex patterns for quest translations containing {coords}
     */
    private void buildCoordsPatternCache() {
        coordsPatternsCache.clear();
        
        for (Map.Entry<String, String> entry : questTrackerTranslations.entrySet()) {
            String key = entry.getKey();
            if (key.contains("{coords}")) {
                try {
                    // Split by {coords} and escape each part
                    String[] parts = key.split("\\{coords\\}", -1);
                    StringBuilder regexBuilder = new StringBuilder();
                    for (int i = 0; i < parts.length; i++) {
                        regexBuilder.append(Pattern.quote(parts[i]));
                        if (i < parts.length - 1) {
                            // After each part except last, add coord pattern
                            regexBuilder.append("\\[-?\\d+,\\s*-?\\d+,\\s*-?\\d+\\]");
                        }
                    }
                    Pattern compiledPattern = Pattern.compile("(?i)" + regexBuilder.toString());
                    coordsPatternsCache.put(compiledPattern, entry.getValue());
                } catch (Exception e) {
                    IxnozaTranslatorClient.LOGGER.warn("Failed to compile coords pattern for key '{}': {}", key, e.getMessage());
                }
            }
        }
        hasCoordsPatterns = !coordsPatternsCache.isEmpty();
        IxnozaTranslatorClient.LOGGER.info("Built {} precompiled coords patterns", coordsPatternsCache.size());
    }
    
    /**
     * Load quests.json file for quest tracker
     * Supports two formats:
     * 1. Simple: {"quest_name": "translation", ...}
     * 2. Nested: {"_comment": "...", "Quest Name": {"Objective text": "Translation", ...}, ...}
     * 
     * Loading order:
     * 1. Bundled resources (jar)
     * 2. External file in config - overrides bundled data (can only add/override, not remove)
     */
    private void loadQuestsFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first
        loaded += loadQuestsFromResource("/assets/ixnoza_translator/lang/ru/quests.json");
        
        // 2. Load external file - can only ADD or OVERRIDE, not remove bundled data
        Path questsFile = translationsPath.resolve("quests.json");
        if (Files.exists(questsFile)) {
            loaded += loadQuestsFromFile(questsFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} quest tracker translations total", loaded);
        IxnozaTranslatorClient.LOGGER.info("questTrackerTranslations size after loading: {}", questTrackerTranslations.size());
    }
    
    /**
     * Load quests from a bundled resource file
     */
    private int loadQuestsFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseQuestsJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load quests from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load quests from an external file (overrides bundled data where keys match)
     */
    private int loadQuestsFromFile(Path questsFile) {
        try (Reader reader = Files.newBufferedReader(questsFile, StandardCharsets.UTF_8)) {
            return parseQuestsJson(reader, "file: " + questsFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load quests.json from {}: {}", questsFile, e.getMessage());
            IxnozaTranslatorClient.LOGGER.error("Check JSON syntax - common issues: missing commas, unclosed braces, invalid quotes");
            return 0;
        }
    }
    
    /**
     * Parse quests JSON data from a reader
     */
    private int parseQuestsJson(Reader reader, String sourceName) {
        JsonObject root = gson.fromJson(reader, JsonObject.class);
        if (root == null) {
            return 0;
        }
        
        int loaded = 0;
        
        for (Map.Entry<String, JsonElement> questEntry : root.entrySet()) {
            String questName = questEntry.getKey();
            
            // Skip comments and metadata
            if (questName.equals("_comment")) continue;
            
            JsonElement questValue = questEntry.getValue();
            
            // Handle simple string value (flat format) - for mini-quests, cave quests, etc.
            if (questValue.isJsonPrimitive()) {
                String translation = questValue.getAsString();
                if (!questName.isEmpty() && !translation.isEmpty()) {
                    addQuestTranslation(questName, translation);
                    loaded++;
                }
            }
            // Handle nested object value - quest with objectives
            else if (questValue.isJsonObject()) {
                JsonObject objectives = questValue.getAsJsonObject();
                
                for (Map.Entry<String, JsonElement> objective : objectives.entrySet()) {
                    String originalText = objective.getKey();
                    
                    // Skip comments
                    if (originalText.equals("_comment")) continue;
                    
                    if (objective.getValue().isJsonPrimitive()) {
                        String translation = objective.getValue().getAsString();
                        if (!originalText.isEmpty() && !translation.isEmpty()) {
                            addQuestTranslation(originalText, translation);
                            loaded++;
                        }
                    }
                }
            }
        }
        
        IxnozaTranslatorClient.LOGGER.debug("Loaded {} translations from {}", loaded, sourceName);
        return loaded;
    }
    
    /**
     * Add a quest translation with various key forms for better matching
     */
    private void addQuestTranslation(String originalText, String translation) {
        // Add the main entry
        questTrackerTranslations.put(originalText, translation);
        
        // Also add normalized versions for matching!
        // Ixnoza uses "sharp" apostrophes (U+2019) while JSON uses straight '
        String normalizedKey = normalizeApostrophes(originalText);
        if (!normalizedKey.equals(originalText)) {
            questTrackerTranslations.put(normalizedKey, translation);
        }
        
        // Add lowercase versions for case-insensitive matching
        String lowerOriginal = originalText.toLowerCase();
        if (!lowerOriginal.equals(originalText)) {
            questTrackerTranslations.put(lowerOriginal, translation);
        }
        String lowerNormalized = normalizedKey.toLowerCase();
        if (!lowerNormalized.equals(normalizedKey) && !lowerNormalized.equals(lowerOriginal)) {
            questTrackerTranslations.put(lowerNormalized, translation);
        }
    }
    
    /**
     * Add a dialogue translation with various key forms for better matching
     */
    private void addDialogueTranslation(String originalText, String translation) {
        // Add the main entry
        dialogueTranslations.put(originalText, translation);
        
        // Also add normalized versions for matching!
        // Ixnoza uses "sharp" apostrophes (U+2019) while JSON uses straight '
        String normalizedKey = normalizeApostrophes(originalText);
        if (!normalizedKey.equals(originalText)) {
            dialogueTranslations.put(normalizedKey, translation);
        }
        
        // Add lowercase versions for case-insensitive matching
        String lowerOriginal = originalText.toLowerCase();
        if (!lowerOriginal.equals(originalText)) {
            dialogueTranslations.put(lowerOriginal, translation);
        }
        String lowerNormalized = normalizedKey.toLowerCase();
        if (!lowerNormalized.equals(normalizedKey) && !lowerNormalized.equals(lowerOriginal)) {
            dialogueTranslations.put(lowerNormalized, translation);
        }
    }
    
    /**
     * Add NPC menu translation with all possible key variants for robust matching
     */
    private void addNpcMenuTranslation(String original, String translation) {
        // Original key
        npcMenuTranslations.put(original, translation);
        
        // Normalized apostrophes (Ixnoza uses U+2019, JSON often has ')
        String normalizedApostrophes = normalizeApostrophes(original);
        if (!normalizedApostrophes.equals(original)) {
            npcMenuTranslations.put(normalizedApostrophes, translation);
        }
        
        // Lowercase versions
        String lowerOriginal = original.toLowerCase().trim();
        npcMenuTranslations.put(lowerOriginal, translation);
        
        // Lowercase normalized
        String lowerNormalized = normalizedApostrophes.toLowerCase().trim();
        if (!lowerNormalized.equals(lowerOriginal)) {
            npcMenuTranslations.put(lowerNormalized, translation);
        }
        
        // Fully normalized (symbols stripped, whitespace collapsed)
        String fullyNormalized = normalizeForMatching(original);
        if (!fullyNormalized.equals(lowerNormalized) && !fullyNormalized.equals(lowerOriginal)) {
            npcMenuTranslations.put(fullyNormalized, translation);
        }
    }
    
    /**
     * Load skills.json file for Ability Tree translations
     * Supports nested format with categories (common, warrior, mage, etc.)
     * Loads from bundled resources first, then external file (can override)
     */
    private void loadSkillsFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first
        loaded += loadSkillsFromResource("/assets/ixnoza_translator/lang/ru/skills.json");
        
        // 2. Load external file - can only ADD or OVERRIDE
        Path skillsFile = translationsPath.resolve("skills.json");
        if (Files.exists(skillsFile)) {
            loaded += loadSkillsFromFile(skillsFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} skill translations total", loaded);
    }
    
    /**
     * Load skills from a bundled resource file
     */
    private int loadSkillsFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseSkillsJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load skills from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load skills from an external file
     */
    private int loadSkillsFromFile(Path skillsFile) {
        try (Reader reader = Files.newBufferedReader(skillsFile, StandardCharsets.UTF_8)) {
            return parseSkillsJson(reader, "file: " + skillsFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load skills.json from {}: {}", skillsFile, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse skills JSON data from a reader
     */
    private int parseSkillsJson(Reader reader, String sourceName) {
        try {
            JsonObject root = gson.fromJson(reader, JsonObject.class);
            if (root == null) return 0;
            
            int loaded = 0;
            
            // Process each category (common, warrior, mage, etc.)
            for (Map.Entry<String, JsonElement> categoryEntry : root.entrySet()) {
                String category = categoryEntry.getKey();
                
                // Skip comments and metadata
                if (category.startsWith("_")) continue;
                
                JsonElement categoryValue = categoryEntry.getValue();
                if (!categoryValue.isJsonObject()) continue;
                
                JsonObject categoryObj = categoryValue.getAsJsonObject();
                
                // Process each entry in the category
                for (Map.Entry<String, JsonElement> entry : categoryObj.entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    
                    // Skip empty keys
                    if (key.isEmpty()) continue;
                    
                    // Handle simple string format: "key": "translation"
                    if (value.isJsonPrimitive()) {
                        String translation = value.getAsString();
                        if (!translation.isEmpty()) {
                            String normalizedKey = normalizeForMatching(key);
                            skillTranslations.put(normalizedKey, translation);
                            // Also add lowercase key
                            skillTranslations.put(key.toLowerCase(), translation);
                            loaded++;
                        }
                    }
                    // Handle array format: ["Title", "Description original", "Description translation"]
                    else if (value.isJsonArray()) {
                        JsonArray arr = value.getAsJsonArray();
                        if (arr.size() >= 1) {
                            // Add title
                            String title = arr.get(0).getAsString();
                            if (!title.isEmpty()) {
                                String normalizedKey = normalizeForMatching(key);
                                skillTranslations.put(normalizedKey, title);
                                skillTranslations.put(key.toLowerCase(), title);
                                loaded++;
                            }
                        }
                        // Add description
                        if (arr.size() >= 3) {
                            String origDesc = arr.get(1).getAsString();
                            String transDesc = arr.get(2).getAsString();
                            if (!origDesc.isEmpty() && !transDesc.isEmpty()) {
                                // Normalize the original description for matching
                                String normalizedOrig = normalizeForMatching(origDesc);
                                skillTranslations.put(normalizedOrig, transDesc);
                                loaded++;
                            }
                        }
                    }
                    // Handle object format: {"original": "...", "translation": "..."}
                    else if (value.isJsonObject()) {
                        JsonObject obj = value.getAsJsonObject();
                        
                        // Check if it's the nested format with "original" and "translation" fields
                        if (obj.has("original") && obj.has("translation")) {
                            String original = obj.get("original").getAsString();
                            String translation = obj.get("translation").getAsString();
                            
                            if (!original.isEmpty() && !translation.isEmpty()) {
                                // Add by original name (normalized for matching)
                                String normalizedOriginal = normalizeForMatching(original);
                                skillTranslations.put(normalizedOriginal, translation);
                                // Also add lowercase key
                                skillTranslations.put(original.toLowerCase(), translation);
                                loaded++;
                            }
                        }
                        // Old format support: {"name": "translated name", ...}
                        else if (obj.has("name")) {
                            String name = obj.get("name").getAsString();
                            if (!name.isEmpty()) {
                                String normalizedName = normalizeForMatching(key);
                                skillTranslations.put(normalizedName, name);
                                skillTranslations.put(key.toLowerCase(), name);
                                loaded++;
                            }
                        } else {
                            // Nested category object - process its entries recursively
                            loaded += parseNestedSkillsObject(obj);
                        }
                        
                        // Add description translation if present
                        if (obj.has("description") && obj.has("description_translation")) {
                            String origDesc = obj.get("description").getAsString();
                            String transDesc = obj.get("description_translation").getAsString();
                            if (!origDesc.isEmpty() && !transDesc.isEmpty()) {
                                String normalizedOrig = normalizeForMatching(origDesc);
                                skillTranslations.put(normalizedOrig, transDesc);
                                loaded++;
                            }
                        }
                    }
                }
            }
            
            IxnozaTranslatorClient.LOGGER.debug("Loaded {} skill translations from {}", loaded, sourceName);
            return loaded;
            
        } catch (JsonSyntaxException e) {
            IxnozaTranslatorClient.LOGGER.error("JSON syntax error in {}: {}", sourceName, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse nested skills object (sub-categories with their own entries)
     */
    private int parseNestedSkillsObject(JsonObject obj) {
        int loaded = 0;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            
            if (key.startsWith("_")) continue;
            
            if (value.isJsonPrimitive()) {
                String translation = value.getAsString();
                if (!translation.isEmpty()) {
                    String normalizedKey = normalizeForMatching(key);
                    skillTranslations.put(normalizedKey, translation);
                    skillTranslations.put(key.toLowerCase(), translation);
                    loaded++;
                }
            } else if (value.isJsonObject()) {
                JsonObject nestedObj = value.getAsJsonObject();
                // Check for {"original": "...", "translation": "..."} format
                if (nestedObj.has("original") && nestedObj.has("translation")) {
                    String original = nestedObj.get("original").getAsString();
                    String translation = nestedObj.get("translation").getAsString();
                    if (!original.isEmpty() && !translation.isEmpty()) {
                        String normalizedOriginal = normalizeForMatching(original);
                        skillTranslations.put(normalizedOriginal, translation);
                        skillTranslations.put(original.toLowerCase(), translation);
                        loaded++;
                    }
                } else {
                    // Deeper nesting
                    loaded += parseNestedSkillsObject(nestedObj);
                }
            }
        }
        return loaded;
    }
    
    /**
     * Load a structured JSON file from the config directory
     */
    private void loadStructuredFile(String filename) {
        Path file = translationsPath.resolve(filename);
        loadStructuredFileFromPath(file, filename.equals("items.json"));
    }
    
    /**
     * Load items.json file for item tooltip translations
     * Loads from bundled resources first, then external file in config
     * External file can only ADD or OVERRIDE items, not remove them
     */
    private void loadItemsFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first
        loaded += loadItemsFromResource("/assets/ixnoza_translator/lang/ru/items.json");
        
        // 2. Load external file (can only add/override)
        Path filePath = translationsPath.resolve("items.json");
        if (Files.exists(filePath)) {
            loaded += loadItemsFromFile(filePath);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} item translations total", loaded);
    }
    
    /**
     * Load items from a bundled resource file
     */
    private int loadItemsFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseItemsJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load items from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load items from an external file
     */
    private int loadItemsFromFile(Path itemsFile) {
        try (Reader reader = Files.newBufferedReader(itemsFile, StandardCharsets.UTF_8)) {
            return parseItemsJson(reader, "file: " + itemsFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load items.json from {}: {}", itemsFile, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse items JSON data from a reader
     */
    private int parseItemsJson(Reader reader, String sourceName) {
        try {
            JsonObject root = gson.fromJson(reader, JsonObject.class);
            if (root == null) return 0;
            
            int loaded = 0;
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                
                // Skip comments and metadata fields (like _comment, _features, etc.)
                if (key.startsWith("_")) continue;
                
                // Skip non-string values (e.g., arrays, objects for metadata)
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String translation = value.getAsString();
                    if (!key.isEmpty() && !translation.isEmpty()) {
                        addItemTranslation(key, translation);
                        loaded++;
                    }
                }
            }
            
            IxnozaTranslatorClient.LOGGER.debug("Loaded {} item translations from {}", loaded, sourceName);
            return loaded;
            
        } catch (JsonSyntaxException e) {
            IxnozaTranslatorClient.LOGGER.error("JSON syntax error in {}: {}", sourceName, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Add item translation with all key variants for best matching
     * This ensures case-insensitive and normalized matching work correctly
     */
    private void addItemTranslation(String key, String translation) {
        itemTranslations.put(key, translation);
        
        // Also normalize apostrophes for items too
        String normalizedKey = normalizeApostrophes(key);
        if (!normalizedKey.equals(key)) {
            itemTranslations.put(normalizedKey, translation);
        }
        
        // Also store without leading space (for keys like " and recover...")
        // This helps match translateItemPartial when used on clean text
        if (key.startsWith(" ")) {
            String trimmedKey = key.substring(1);
            String trimmedValue = translation.startsWith(" ") ? translation.substring(1) : translation;
            itemTranslations.put(trimmedKey, trimmedValue);
        }
        
        // Also add lowercase version for case-insensitive matching
        String lowerKey = key.toLowerCase().trim();
        if (!lowerKey.equals(key)) {
            itemTranslations.put(lowerKey, translation);
        }
        
        // Also add normalized (trimmed, lowercase, normalized apostrophes) version
        String lowerNormalized = normalizedKey.toLowerCase().trim();
        if (!lowerNormalized.equals(lowerKey)) {
            itemTranslations.put(lowerNormalized, translation);
        }
        
        // Fully normalized version (for multi-line keys after normalizeForMatching)
        String fullyNormalized = normalizeForMatching(key);
        if (!fullyNormalized.equals(key) && !fullyNormalized.equals(lowerKey)) {
            itemTranslations.put(fullyNormalized, translation);
        }
    }
    
    private void loadStructuredFileFromPath(Path file, boolean isItemsFile) {
        if (!Files.exists(file)) return;
        
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = gson.fromJson(reader, JsonObject.class);
            if (root == null) return;
            
            int loaded = 0;
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                
                // Skip comments
                if (key.startsWith("_")) continue;
                
                // Handle simple string format: "original": "translation"
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String translation = value.getAsString();
                    if (!key.isEmpty() && !translation.isEmpty()) {
                        if (isItemsFile) {
                            // Store all key variants (case-insensitive matching)
                            itemTranslations.put(key, translation);
                            String normalizedKey = normalizeApostrophes(key);
                            if (!normalizedKey.equals(key)) {
                                itemTranslations.put(normalizedKey, translation);
                            }
                            // Also store without leading space
                            if (key.startsWith(" ")) {
                                String trimmedKey = key.substring(1);
                                String trimmedValue = translation.startsWith(" ") ? translation.substring(1) : translation;
                                itemTranslations.put(trimmedKey, trimmedValue);
                            }
                            // Also add lowercase versions for case-insensitive matching
                            String lowerKey = key.toLowerCase().trim();
                            if (!lowerKey.equals(key)) {
                                itemTranslations.put(lowerKey, translation);
                            }
                            String lowerNormalized = normalizedKey.toLowerCase().trim();
                            if (!lowerNormalized.equals(lowerKey)) {
                                itemTranslations.put(lowerNormalized, translation);
                            }
                            // Also add fully normalized version (for multi-line keys after normalizeForMatching)
                            String fullyNormalized = normalizeForMatching(key);
                            if (!fullyNormalized.equals(key) && !fullyNormalized.equals(lowerKey)) {
                                itemTranslations.put(fullyNormalized, translation);
                            }
                            // Also add version without trailing punctuation (for multi-line item text)
                            String noPunctuation = normalizeMultilineKey(key);
                            if (!noPunctuation.equals(fullyNormalized) && !noPunctuation.equals(lowerKey)) {
                                itemTranslations.put(noPunctuation, translation);
                            }
                        } else {
                            allTranslations.put(key, translation);
                        }
                        loaded++;
                    }
                }
                // Handle complex format with title/translation, description or name/translation
                else if (value.isJsonObject()) {
                    JsonObject obj = value.getAsJsonObject();
                    
                    // Format: {"title": "...", "translation": "..."}
                    if (obj.has("title") && obj.has("translation")) {
                        String title = obj.get("title").getAsString();
                        String translation = obj.get("translation").getAsString();
                        if (!title.isEmpty() && !translation.isEmpty()) {
                            if (isItemsFile) {
                                // Add raw title
                                itemTranslations.put(title, translation);
                                // Add normalized title for matching after stripping color codes + Unicode symbols
                                String normalizedTitle = normalizeForMatching(title);
                                itemTranslations.put(normalizedTitle, translation);
                            } else {
                                allTranslations.put(title, translation);
                            }
                            loaded++;
                        }
                    }
                    
                    // Check for description with translation
                    if (obj.has("description") && obj.has("description_translation")) {
                        String desc = obj.get("description").getAsString();
                        String descTranslation = obj.get("description_translation").getAsString();
                        if (!desc.isEmpty() && !descTranslation.isEmpty()) {
                            if (isItemsFile) {
                                // Add raw description
                                itemTranslations.put(desc, descTranslation);
                                // Add normalized description for matching
                                String normalizedDesc = normalizeForMatching(desc);
                                itemTranslations.put(normalizedDesc, descTranslation);
                            } else {
                                allTranslations.put(desc, descTranslation);
                            }
                            loaded++;
                        }
                    }
                    
                    // Also check for name/translation format
                    if (obj.has("name") && obj.has("translation") && !obj.has("title")) {
                        String name = obj.get("name").getAsString();
                        String translation = obj.get("translation").getAsString();
                        if (!name.isEmpty() && !translation.isEmpty()) {
                            if (isItemsFile) {
                                itemTranslations.put(name, translation);
                                String normalizedName = normalizeForMatching(name);
                                itemTranslations.put(normalizedName, translation);
                            } else {
                                allTranslations.put(name, translation);
                            }
                            loaded++;
                        }
                    }
                }
            }
            
            IxnozaTranslatorClient.LOGGER.info("Loaded {} entries from {}", loaded, file);
            
        } catch (JsonSyntaxException e) {
            IxnozaTranslatorClient.LOGGER.error("JSON syntax error in {}: {}", file, e.getMessage());
            showErrorToPlayer("JSON error in " + file + ": " + e.getMessage());
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load " + file, e);
        }
    }
    
    /**
     * Load NPC menu translations from bundled resources first, then external file.
     * External file can override or add more translations.
     */
    private void loadNpcMenuFileWithResources() {
        int loaded = 0;
        
        // 1. Load bundled NPC menu translations from resources first
        loaded += loadNpcMenusFromResource("/assets/ixnoza_translator/lang/ru/npc_menus.json");
        
        // 2. Load external file - can only ADD or OVERRIDE
        Path npcMenuFile = translationsPath.resolve("npc_menus.json");
        if (Files.exists(npcMenuFile)) {
            loaded += loadNpcMenusFromFile(npcMenuFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} NPC menu translations total", loaded);
    }
    
    /**
     * Load NPC menu translations from a bundled resource file
     */
    private int loadNpcMenusFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseNpcMenusJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load npc_menus from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load NPC menu translations from an external file
     */
    private int loadNpcMenusFromFile(Path npcMenuFile) {
        try (Reader reader = Files.newBufferedReader(npcMenuFile, StandardCharsets.UTF_8)) {
            return parseNpcMenusJson(reader, "file: " + npcMenuFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load npc_menus.json from {}: {}", npcMenuFile, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse NPC menus JSON data from a reader
     * Format: {"menu_name": {"English text": "Русский перевод", ...}, ...}
     */
    private int parseNpcMenusJson(Reader reader, String sourceName) {
        try {
            JsonObject root = gson.fromJson(reader, JsonObject.class);
            if (root == null) return 0;
            
            int loaded = 0;
            for (Map.Entry<String, JsonElement> menuEntry : root.entrySet()) {
                String menuName = menuEntry.getKey();
                
                // Skip comments and metadata
                if (menuName.startsWith("_")) continue;
                
                JsonElement menuValue = menuEntry.getValue();
                
                // Each menu is a JSON object with English -> Russian mappings
                if (menuValue.isJsonObject()) {
                    JsonObject menu = menuValue.getAsJsonObject();
                    
                    for (Map.Entry<String, JsonElement> textEntry : menu.entrySet()) {
                        String original = textEntry.getKey();
                        
                        // Skip comments
                        if (original.startsWith("_")) continue;
                        
                        if (textEntry.getValue().isJsonPrimitive()) {
                            String translation = textEntry.getValue().getAsString();
                            if (!original.isEmpty() && !translation.isEmpty()) {
                                addNpcMenuTranslation(original, translation);
                                loaded++;
                            }
                        }
                    }
                }
            }
            
            IxnozaTranslatorClient.LOGGER.debug("Loaded {} NPC menu translations from {}", loaded, sourceName);
            return loaded;
            
        } catch (JsonSyntaxException e) {
            IxnozaTranslatorClient.LOGGER.error("JSON syntax error in {}: {}", sourceName, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Loads NPC menu translations from the external file only,
     * creating a default file first if it doesn't exist.
     */
    private void loadNpcMenuFile() {
        Path menuFile = translationsPath.resolve("npc_menus.json");
        if (!Files.exists(menuFile)) {
            // Create default file if it doesn't exist
            createDefaultNpcMenusFile(menuFile);
        }
        if (!Files.exists(menuFile)) return;
        
        loadNpcMenusFromFile(menuFile);
    }
    
    /**
     * Load Character Info menu translations from character_info.json
     * Loads from bundled resources first, then external file in config (can override)
     */
    private void loadCharacterInfoFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first
        loaded += loadCharacterInfoFromResource("/assets/ixnoza_translator/lang/ru/character_info.json");
        
        // 2. Load external file - can only ADD or OVERRIDE
        Path charInfoFile = translationsPath.resolve("character_info.json");
        if (Files.exists(charInfoFile)) {
            loaded += loadCharacterInfoFromFile(charInfoFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} Character Info translations total", loaded);
    }
    
    /**
     * Load Character Info from a bundled resource file
     */
    private int loadCharacterInfoFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseCharacterInfoJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load character_info from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load Character Info from an external file
     */
    private int loadCharacterInfoFromFile(Path charInfoFile) {
        try (Reader reader = Files.newBufferedReader(charInfoFile, StandardCharsets.UTF_8)) {
            return parseCharacterInfoJson(reader, "file: " + charInfoFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load character_info.json from {}: {}", charInfoFile, e.getMessage());
            IxnozaTranslatorClient.LOGGER.error("Check JSON syntax - common issues: missing commas, unclosed braces, invalid quotes");
            return 0;
        }
    }
    
    /**
     * Parse Character Info JSON data from a reader
     * Supports two formats:
     * 1. Simple flat format: {"English Status": "Русский перевод", ...}
     * 2. Nested format: {"Статистики": {"English HP": "русский"}, "Предметы": {...}, ...}
     */
    private int parseCharacterInfoJson(Reader reader, String sourceName) {
        JsonObject root = gson.fromJson(reader, JsonObject.class);
        if (root == null) return 0;
        
        int loaded = 0;
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            
            // Skip comments and metadata
            if (key.startsWith("_")) continue;
            
            // Handle simple string format: "English text": "Русский перевод"
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String translation = value.getAsString();
                if (!key.isEmpty() && !translation.isEmpty()) {
                    // Store with case-insensitive key (lowercase for matching)
                    characterInfoTranslations.put(key.toLowerCase().trim(), translation);
                    // Also store fully normalized key
                    characterInfoTranslations.put(normalizeForMatching(key), translation);
                    loaded++;
                }
            }
            // Handle nested format: "Section": {"English": "Русский", ...}
            else if (value.isJsonObject()) {
                JsonObject section = value.getAsJsonObject();
                for (Map.Entry<String, JsonElement> sectionEntry : section.entrySet()) {
                    String original = sectionEntry.getKey();
                    if (original.startsWith("_")) continue;
                    
                    if (sectionEntry.getValue().isJsonPrimitive()) {
                        String translation = sectionEntry.getValue().getAsString();
                        if (!original.isEmpty() && !translation.isEmpty()) {
                            // Store with original key
                            characterInfoTranslations.put(original, translation);
                            // Also store lowercase for case-insensitive matching
                            characterInfoTranslations.put(original.toLowerCase().trim(), translation);
                            // Also store normalized apostrophes
                            String normalizedApos = normalizeApostrophes(original);
                            if (!normalizedApos.equals(original)) {
                                characterInfoTranslations.put(normalizedApos, translation);
                                characterInfoTranslations.put(normalizedApos.toLowerCase().trim(), translation);
                            }
                            // Also store fully normalized version
                            characterInfoTranslations.put(normalizeForMatching(original), translation);
                            loaded++;
                        }
                    }
                }
            }
        }
        
        IxnozaTranslatorClient.LOGGER.debug("Loaded {} Character Info translations from {}", loaded, sourceName);
        return loaded;
    }
    
    /**
     * Translate Character Info text - exact match only
     * Uses case-insensitive matching via lowercase keys
     */
    public String translateCharacterInfo(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        // Strip color codes for matching
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        cleanText = stripIxnozaSymbols(cleanText);
        String normalizedText = normalizeApostrophes(cleanText);
        
        // Try exact match first (case-insensitive via lowercase)
        String lowerKey = cleanText.toLowerCase().trim();
        String translation = characterInfoTranslations.get(lowerKey);
        if (translation != null) {
            return processTranslationValue(translation);
        }
        
        // Try with normalized apostrophes
        String normalizedLowerKey = normalizedText.toLowerCase().trim();
        if (!normalizedLowerKey.equals(lowerKey)) {
            translation = characterInfoTranslations.get(normalizedLowerKey);
            if (translation != null) {
                return processTranslationValue(translation);
            }
        }
        
        // Try normalized for matching (strips all symbols)
        String normalized = normalizeForMatching(cleanText);
        translation = characterInfoTranslations.get(normalized);
        if (translation != null) {
            return processTranslationValue(translation);
        }
        
        return null;
    }
    
    /**
     * Try to translate the full Character Info text with multiple translations.
     * Matched parts are replaced by their translations, each on its own line.
     * Returns null if no part was translated.
     */
    public String translateCharacterInfoFull(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        // Strip color codes for matching
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        cleanText = stripIxnozaSymbols(cleanText).trim();
        
        // Collect matching translations joined by newlines
        StringBuilder result = new StringBuilder();
        int matchedCount = 0;
        String remainingText = cleanText;
        
        // Sort keys by length (longest first) to match longer phrases first
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(characterInfoTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip category headers (they map to themselves)
            if (key.startsWith("_") || key.equals(translation)) continue;
            
            String lowerRemaining = remainingText.toLowerCase();
            String lowerKey = key.toLowerCase();
            
            if (lowerRemaining.contains(lowerKey)) {
                // Found a match! Get text before the match
                int idx = lowerRemaining.indexOf(lowerKey);
                if (idx > 0) {
                    String before = remainingText.substring(0, idx).trim();
                    if (!before.isEmpty()) {
                        if (result.length() > 0) result.append("\n");
                        result.append(before);  // Keep original text before
                    }
                }
                // Add translation
                if (result.length() > 0) result.append("\n");
                result.append(translation);
                matchedCount++;
                
                // Remove matched part from remaining text
                remainingText = remainingText.substring(idx + key.length()).trim();
                
                // Update lowerRemaining for next iteration
                lowerRemaining = remainingText.toLowerCase();
            }
        }
        
        // Add any remaining text
        if (!remainingText.isEmpty()) {
            if (result.length() > 0) result.append("\n");
            result.append(remainingText);
        }
        
        // If no translations found, return null
        if (matchedCount == 0) {
            return null;
        }
        
        // Process the final result
        return processTranslationValue(result.toString());
    }
    
    /**
     * Translate Character Info text - partial replacement of key terms
     * Handles text like "Anti Spam Chance: 1%" -> "Шанс защиты от спама: 1%"
     * Uses case-insensitive matching
     */
    public String translateCharacterInfoPartial(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Strip color codes and Ixnoza symbols for matching
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        cleanText = stripIxnozaSymbols(cleanText);
        String result = cleanText;
        
        // Sort keys by length (longest first) to avoid partial replacements
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(characterInfoTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if key equals value (category headers)
            if (key.equals(translation)) continue;
            if (key.startsWith("_")) continue;
            
            // Case-insensitive partial replacement
            String lowerResult = result.toLowerCase();
            String lowerKey = key.toLowerCase();
            int idx = lowerResult.indexOf(lowerKey);
            
            while (idx >= 0) {
                // Check word boundaries
                boolean startOk = (idx == 0) || !Character.isLetterOrDigit(result.charAt(idx - 1));
                int endIdx = idx + key.length();
                boolean endOk = (endIdx >= result.length()) || !Character.isLetterOrDigit(result.charAt(endIdx));
                
                if (startOk && endOk) {
                    // Replace case-insensitively (found at position idx with length key.length())
                    result = result.substring(0, idx) + translation + result.substring(endIdx);
                    lowerResult = result.toLowerCase();
                    // Search from after the inserted translation
                    idx = lowerResult.indexOf(lowerKey, idx + translation.length());
                } else {
                    // Find next occurrence
                    idx = lowerResult.indexOf(lowerKey, idx + 1);
                }
            }
        }
        
        return processTranslationValue(result);
    }
    
    /**
     * Check if a text exists in Character Info translations (case-insensitive)
     */
    public boolean hasCharacterInfoTranslation(String text) {
        if (text == null || text.isEmpty()) return false;
        String stripped = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        stripped = stripIxnozaSymbols(stripped);
        return characterInfoTranslations.containsKey(stripped.toLowerCase().trim()) ||
               characterInfoTranslations.containsKey(normalizeForMatching(stripped));
    }
    
    // ========== LOCATION METHODS ==========
    
    /**
     * Load locations.json file for location and region translations.
     */
    private void loadLocationsFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first
        loaded += loadLocationsFromResource("/assets/ixnoza_translator/lang/ru/locations.json");
        
        // 2. Load external file - can only ADD or OVERRIDE
        Path locationsFile = translationsPath.resolve("locations.json");
        if (Files.exists(locationsFile)) {
            loaded += loadLocationsFromFile(locationsFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} location translations total", loaded);
    }
    
    /**
     * Load locations from a bundled resource file
     */
    private int loadLocationsFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseLocationsJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load locations from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load locations from an external file
     */
    private int loadLocationsFromFile(Path locationsFile) {
        try (Reader reader = Files.newBufferedReader(locationsFile, StandardCharsets.UTF_8)) {
            return parseLocationsJson(reader, "file: " + locationsFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load locations.json from {}: {}", locationsFile, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse locations JSON data from a reader
     * Supports two formats:
     * 1. Simple flat format: {"Location Name": "Русское название", ...}
     * 2. Nested format: {"REGIONS": {"Region Name": "Регион", ...}, "DUNGEONS": {...}, ...}
     */
    private int parseLocationsJson(Reader reader, String sourceName) {
        JsonObject root = gson.fromJson(reader, JsonObject.class);
        if (root == null) return 0;
        
        int loaded = 0;
        
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            
            // Skip comments and metadata
            if (key.startsWith("_")) continue;
            
            // Handle simple string format: "English text": "Русский перевод"
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String translation = value.getAsString();
                if (!key.isEmpty() && !translation.isEmpty()) {
                    addLocationTranslation(key, translation);
                    loaded++;
                }
            }
            // Handle nested format: "Category": {"English": "Русский", ...}
            else if (value.isJsonObject()) {
                JsonObject category = value.getAsJsonObject();
                for (Map.Entry<String, JsonElement> categoryEntry : category.entrySet()) {
                    String original = categoryEntry.getKey();
                    if (original.startsWith("_")) continue;
                    
                    if (categoryEntry.getValue().isJsonPrimitive()) {
                        String translation = categoryEntry.getValue().getAsString();
                        if (!original.isEmpty() && !translation.isEmpty()) {
                            addLocationTranslation(original, translation);
                            loaded++;
                        }
                    }
                }
            }
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} location translations from {}", loaded, sourceName);
        return loaded;
    }
    
    /**
     * Add location translation with all key variants for case-insensitive matching
     */
    private void addLocationTranslation(String original, String translation) {
        // Original key
        locationTranslations.put(original, translation);
        // Lowercase for case-insensitive matching
        String lowerKey = original.toLowerCase().trim();
        locationTranslations.put(lowerKey, translation);
        // Normalized apostrophes
        String normalizedKey = normalizeApostrophes(original);
        if (!normalizedKey.equals(original)) {
            locationTranslations.put(normalizedKey, translation);
            locationTranslations.put(normalizedKey.toLowerCase().trim(), translation);
        }
        // Fully normalized
        String fullyNormalized = normalizeForMatching(original);
        locationTranslations.put(fullyNormalized, translation);
    }
    
    /**
     * Translate a location name or region name.
     */
    public String translateLocation(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        // Strip color codes
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("").trim();
        
        // Try exact match first
        String translation = locationTranslations.get(cleanText);
        if (translation != null) return translation;
        
        // Try lowercase
        String lowerKey = cleanText.toLowerCase().trim();
        translation = locationTranslations.get(lowerKey);
        if (translation != null) return translation;
        
        // Try normalized apostrophes
        String normalized = normalizeApostrophes(cleanText);
        translation = locationTranslations.get(normalized);
        if (translation != null) return translation;
        
        // Try fully normalized
        String fullyNormalized = normalizeForMatching(cleanText);
        translation = locationTranslations.get(fullyNormalized);
        if (translation != null) return translation;
        
        return null;
    }
    
    /**
     * Get location translation without checking license
     */
    public String getLocationTranslation(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Strip color codes
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("").trim();
        
        // Try exact match first
        String translation = locationTranslations.get(cleanText);
        if (translation != null) return translation;
        
        // Try lowercase
        translation = locationTranslations.get(cleanText.toLowerCase().trim());
        if (translation != null) return translation;
        
        // Try normalized apostrophes
        translation = locationTranslations.get(normalizeApostrophes(cleanText));
        if (translation != null) return translation;
        
        // Try fully normalized
        translation = locationTranslations.get(normalizeForMatching(cleanText));
        return translation;
    }
    
    /**
     * Check if a location name has a translation available
     */
    public boolean hasLocationTranslation(String text) {
        if (text == null || text.isEmpty()) return false;
        String cleanText = COLOR_CODE_PATTERN.matcher(text).replaceAll("").trim();
        return locationTranslations.containsKey(cleanText) || 
               locationTranslations.containsKey(cleanText.toLowerCase().trim()) ||
               locationTranslations.containsKey(normalizeForMatching(cleanText));
    }
    
    /**
     * Get the number of location translations for debug logging
     */
    public int getLocationTranslationsCount() {
        return locationTranslations.size();
    }
    
    /**
     * Normalize string for key matching - removes PUA and decorative symbols, normalizes apostrophes,
     * collapses whitespace and lowercases
     */
    private String normalizeForMatching(String text) {
        if (text == null) return "";
        
        // First strip surrogate pairs and Ixnoza PUA symbols (category icons)
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            
            if (Character.isHighSurrogate(c)) {
                // Skip surrogate pair (category icon)
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    i++;
                }
            } else if (Character.isLowSurrogate(c)) {
                // Skip orphan low surrogate
            } else if (c >= '\uE000' && c <= '\uF8FF') {
                // Skip BMP PUA characters
            } else {
                sb.append(c);
            }
        }
        
        String cleaned = sb.toString();
        
        // Remove common decorative symbols (stars, suits, shapes, check marks)
        cleaned = cleaned.replaceAll("[\u273A\u2724\u274B\u2726\u2749\u2739\u2742\u273F\u2605\u2606\u2666\u2663\u2660\u2665\u25C6\u25C7\u25CF\u25CB\u25A0\u25A1\u25B2\u25B3\u25BC\u25BD\u25D0\u25D1\u25D2\u25D3\u2714\u2716\u2717\u2718]", "");
        
        // Normalize apostrophe variants to straight quote
        cleaned = cleaned.replace('\u2019', '\''); // ' RIGHT SINGLE QUOTATION MARK
        cleaned = cleaned.replace('\u2018', '\''); // ' LEFT SINGLE QUOTATION MARK
        cleaned = cleaned.replace('ʼ', '\'');     // ʼ MODIFIER LETTER APOSTROPHE
        cleaned = cleaned.replace('′', '\'');     // ′ PRIME
        cleaned = cleaned.replace('`', '\'');     // ` GRAVE ACCENT
        // Normalize double quotes
        cleaned = cleaned.replace('\u201C', '"'); // " LEFT DOUBLE QUOTATION MARK
        cleaned = cleaned.replace('\u201D', '"'); // " RIGHT DOUBLE QUOTATION MARK
        // Normalize dashes
        cleaned = cleaned.replace('—', '-');      // — EM DASH
        cleaned = cleaned.replace('–', '-');      // – EN DASH
        
        // Collapse all whitespace (including newlines) into single spaces
        return cleaned.replaceAll("\\s+", " ").trim().toLowerCase();
    }
    
    /**
     * Normalize apostrophes - simpler version that preserves case
     */
    private String normalizeApostrophes(String text) {
        if (text == null) return "";
        return text
            .replace('\u2019', '\'') // ' RIGHT SINGLE QUOTATION MARK
            .replace('\u2018', '\'') // ' LEFT SINGLE QUOTATION MARK  
            .replace('ʼ', '\'')     // ʼ MODIFIER LETTER APOSTROPHE
            .replace('′', '\'')     // ′ PRIME
            .replace('`', '\'')     // ` GRAVE ACCENT
            .replace('\u201C', '"') // " LEFT DOUBLE QUOTATION MARK
            .replace('\u201D', '"') // " RIGHT DOUBLE QUOTATION MARK
            .replace('—', '-')      // — EM DASH
            .replace('–', '-');     // – EN DASH
    }
    
    /** Normalize multi-line text for key matching - removes trailing punctuation and extra spaces */
    private String normalizeMultilineKey(String text) {
        if (text == null) return "";
        String result = normalizeForMatching(text);
        // Remove trailing punctuation for more flexible matching
        result = result.replaceAll("[.,!?;:]+$", "").trim();
        return result;
    }
    
    /**
     * Translate dialogue text from dialogues.json
     * Uses a {player} placeholder for the current player's name and falls back
     * to a proportional partial match inside longer dialogues.
     */
    public String translateDialogue(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) return text;
        
        // Strip color codes
        String stripped = stripColorCodes(text).trim();
        
        // Get current player name for replacement
        String playerName = getPlayerName();
        
        // Replace player name with {player} placeholder for lookup
        String lookupKey = stripped;
        if (playerName != null && !playerName.isEmpty() && stripped.contains(playerName)) {
            lookupKey = stripped.replace(playerName, "{player}");
        }
        
        // 1. Try exact match with {player} placeholder
        String translation = findDialogueTranslation(lookupKey);
        if (translation != null) {
            // Replace {player} with actual player name in the translation
            if (playerName != null && translation.contains("{player}")) {
                translation = translation.replace("{player}", playerName);
            }
            return processTranslationValue(translation);
        }
        
        // 2. Try exact match without placeholder (full text translation)
        if (!lookupKey.equals(stripped)) {
            translation = findDialogueTranslation(stripped);
            if (translation != null) {
                return processTranslationValue(translation);
            }
        }
        
        // 3. Try partial match by converting position from original to translation
        // Find the dialogue that contains this text and translate proportionally;
        // an empty or very short fragment is found in almost any dialogue, so it is not matched
        for (Map.Entry<String, String> entry : dialogueTranslations.entrySet()) {
            String origFull = entry.getKey();
            String transFull = entry.getValue();
            
            // Check if stripped text is contained in original dialogue
            int idx = origFull.indexOf(lookupKey);
            if (idx < 0) {
                idx = origFull.indexOf(stripped);
            }
            
            if (idx >= 0 && stripped.length() >= MIN_PARTIAL_DIALOGUE_LENGTH && origFull.length() > stripped.length()) {
                // Calculate proportional position in translation
                double startPct = (double) idx / origFull.length();
                double endPct = (double) (idx + stripped.length()) / origFull.length();
                
                // Map to translation positions
                int transStart = (int) Math.round(startPct * transFull.length());
                int transEnd = (int) Math.round(endPct * transFull.length());
                
                // Adjust to word boundaries (find start of word at or before transStart)
                while (transStart > 0 && transFull.charAt(transStart - 1) != ' ') {
                    transStart--;
                }
                
                // Adjust to word boundaries (find end of word at or after transEnd)
                while (transEnd < transFull.length() && transFull.charAt(transEnd) != ' ') {
                    transEnd++;
                }
                
                String result = transFull.substring(transStart, transEnd).trim();
                
                if (!result.isEmpty()) {
                    // Replace {player} with actual player name
                    if (playerName != null && result.contains("{player}")) {
                        result = result.replace("{player}", playerName);
                    }
                    return processTranslationValue(result);
                }
            }
        }
        
        // 4. No translation found
        return text;
    }
    
    /**
     * Get the current player's name from Minecraft client
     */
    private String getPlayerName() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) {
                return null;
            }
            return mc.field_1724.method_5477().getString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Translate item name or description
     */
    public String translateItem(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        // Strip color codes
        String stripped = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        
        // Normalize Ixnoza-specific strings
        stripped = normalizeIxnozaString(stripped);
        
        // Decode PUA characters to ASCII
        stripped = decodePuaSymbols(stripped);
        
        // Create normalized version for matching (apostrophes, case)
        String normalizedApostrophes = normalizeApostrophes(stripped);
        
        // 1. Try exact match with original text
        String translation = itemTranslations.get(stripped);
        if (translation != null) return processTranslationValue(translation);
        
        // 2. Try with normalized apostrophes (Ixnoza uses ’ but JSON uses ')
        if (!normalizedApostrophes.equals(stripped)) {
            translation = itemTranslations.get(normalizedApostrophes);
            if (translation != null) return processTranslationValue(translation);
        }
        
        // 3. Try case-insensitive match (trimmed)
        String lowerKey = stripped.toLowerCase().trim();
        translation = itemTranslations.get(lowerKey);
        if (translation != null) return processTranslationValue(translation);
        
        // 4. Try case-insensitive with normalized apostrophes
        String lowerKeyNormalized = normalizedApostrophes.toLowerCase().trim();
        if (!lowerKeyNormalized.equals(lowerKey)) {
            translation = itemTranslations.get(lowerKeyNormalized);
            if (translation != null) return processTranslationValue(translation);
        }
        
        // 5. Try with normalized string (strips PUA and symbols, normalizes apostrophes)
        String normalized = normalizeForMatching(stripped);
        translation = itemTranslations.get(normalized);
        if (translation != null) return processTranslationValue(translation);
        
        // 5b. Try without trailing punctuation (for multi-line text)
        String fullyNormalized = normalizeMultilineKey(stripped);
        if (!fullyNormalized.equals(normalized)) {
            translation = itemTranslations.get(fullyNormalized);
            if (translation != null) return processTranslationValue(translation);
        }
        
        // 6. Try collapsing all whitespace and trying again (for multi-line text)
        String spacesCollapsed = stripped.replaceAll("\\s+", " ").trim().toLowerCase();
        if (!spacesCollapsed.equals(lowerKey) && !spacesCollapsed.equals(normalized)) {
            translation = itemTranslations.get(spacesCollapsed);
            if (translation != null) return processTranslationValue(translation);
        }
        
        return null;
    }
    
    /**
     * Translate item tooltip partially.
     * Uses word boundary matching to avoid replacing substrings within words.
     */
    public String translateItemPartial(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) return text;
        
        // Strip surrogate pairs and BMP PUA characters, keeping color codes
        String result = stripSurrogatePairs(text);
        
        // Normalize Ixnoza-specific strings
        result = normalizeIxnozaString(result);
        
        // Decode PUA characters to ASCII BEFORE pattern matching
        result = decodePuaSymbols(result);
        
        // Sort keys by length (longest first) to avoid partial replacements
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(itemTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // First handle pattern-based keys with {n}
            if (key.contains("{n}")) {
                // Only keys with a single {n} are supported: the number between both parts is captured
                String[] parts = key.split("\\{n\\}", -1);
                if (parts.length == 2) {
                    String before = escapeRegexWithFlexibleSpaces(parts[0]);
                    String after = escapeRegexWithFlexibleSpaces(parts[1]);
                    String regexPattern = before + "\\s*([+-]?\\d+(?:/(?:\\d+s|\\*{3}))?%?\\*{0,2})" + after;
                    
                    try {
                        Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(result);
                        
                        StringBuffer sb = new StringBuffer();
                        while (matcher.find()) {
                            // Group 1: the number (e.g., "+403%**", "+12/3s")
                            String str = matcher.group(1).trim();
                            String replacement = translation.replace("{n}", str);
                            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                        }
                        matcher.appendTail(sb);
                        result = sb.toString();
                    } catch (Exception e) {
                        // Pattern failed, skip
                    }
                }
                continue;
            }
            
            // Skip if key equals translation (already matches)
            if (key.equals(translation)) continue;
            
            // Skip comments
            if (key.startsWith("_")) continue;
            
            // Keys starting/ending with space or brackets, or containing parentheses, match anywhere
            boolean isExactMatchKey = key.startsWith(" ") || key.startsWith("(") || key.startsWith("[") || 
                                      key.endsWith(" ") || key.endsWith(")") || key.endsWith("]") ||
                                      key.contains("(") || key.contains(")");
            
            // Try matching with and without leading space
            String valueToUse = translation;
            // Create a trimmed version of the key for searching (without leading space)
            // e.g., " dungeons and lootruns" -> "dungeons and lootruns"
            String trimmedKey = key.startsWith(" ") ? key.substring(1) : null;
            
            // Find key case-insensitively
            String lowerResult = result.toLowerCase();
            String lowerKey = key.toLowerCase();
            // Try searching with original key first
            int idx = lowerResult.indexOf(lowerKey);
            
            // If not found and key starts with space, try trimmed key
            if (idx < 0 && trimmedKey != null) {
                lowerKey = trimmedKey.toLowerCase();
                idx = lowerResult.indexOf(lowerKey);
                if (idx >= 0) {
                    // Found without leading space - also remove leading space from replacement
                    if (valueToUse.startsWith(" ")) {
                        valueToUse = valueToUse.substring(1);
                    }
                }
            }
            
            while (idx >= 0) {
                // For exact match keys (starting with space, parentheses, etc.), match anywhere
                // For regular keys, check word boundaries
                boolean shouldReplace = false;
                
                if (isExactMatchKey) {
                    // Exact match keys with special chars match anywhere
                    shouldReplace = true;
                } else {
                    // Regular keys: check word boundaries
                    boolean validStart = (idx == 0) || !Character.isLetterOrDigit(result.charAt(idx - 1));
                    int endIdx = idx + lowerKey.length();
                    boolean validEnd = (endIdx >= result.length()) || !Character.isLetterOrDigit(result.charAt(endIdx));
                    // For keys ending with ":", the matched text must end with the colon as well
                    if (validEnd && key.endsWith(":")) {
                        int colonIdx = idx + lowerKey.length() - 1;
                        if (colonIdx < result.length() && result.charAt(colonIdx) != ':') {
                            validEnd = false;
                        }
                    }
                    shouldReplace = validStart && validEnd;
                }
                
                // Calculate actual end position (using matched key length for replacement)
                int endIdx = idx + lowerKey.length();
                
                if (shouldReplace) {
                    String before = result.substring(0, idx);
                    String after = result.substring(endIdx);
                    result = before + valueToUse + after;
                    
                    lowerResult = result.toLowerCase();
                    // Search from after the replacement
                    int nextSearch = idx + valueToUse.length();
                    idx = lowerResult.indexOf(lowerKey, nextSearch);
                } else {
                    idx = lowerResult.indexOf(lowerKey, idx + 1);
                }
            }
        }
        
        return processTranslationValue(result);
    }
    
    /**
     * Translate skill tree text - exact match only
     * Uses normalizeForMatching for reliable key lookup (same as NPC menus)
     * WARNING: This method checks license status
     */
    public String translateSkill(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status - return null if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        // Strip color codes for matching
        String stripped = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        
        // Create normalized version for matching (apostrophes, case)
        String normalizedApostrophes = normalizeApostrophes(stripped);
        
        // Try case-insensitive match (lowercase trimmed)
        String lowerKey = stripped.toLowerCase().trim();
        String translation = skillTranslations.get(lowerKey);
        if (translation != null) {
            return processTranslationValue(translation);
        }
        
        // Try with normalized apostrophes
        String lowerKeyNormalized = normalizedApostrophes.toLowerCase().trim();
        if (!lowerKeyNormalized.equals(lowerKey)) {
            translation = skillTranslations.get(lowerKeyNormalized);
            if (translation != null) {
                return processTranslationValue(translation);
            }
        }
        
        // Try with normalizeForMatching (handles special symbols)
        String normalized = normalizeForMatching(stripped);
        translation = skillTranslations.get(normalized);
        if (translation != null) {
            return processTranslationValue(translation);
        }
        
        // No full translation found
        return null;
    }
    
    /**
     * Find long dictionary entries that are contained in the given text.
     * Returns a map of original key to translation.
     * Used for translating long multi-line descriptions in partial mode.
     */
    public Map<String, String> findMultilineTranslations(String text) {
        Map<String, String> results = new HashMap<>();
        if (text == null || text.isEmpty()) return results;
        
        String lowerText = text.toLowerCase();
        
        // Check itemTranslations for long entries (at least 30 chars)
        for (Map.Entry<String, String> entry : itemTranslations.entrySet()) {
            String key = entry.getKey();
            // Skip short keys
            if (key.startsWith("_") || key.length() < 30 || key.contains("{n}")) continue;
            
            // Check if this key's content is in the text (case-insensitive)
            String lowerKey = key.toLowerCase();
            if (lowerText.contains(lowerKey)) {
                results.put(key, processTranslationValue(entry.getValue()));
            }
        }
        
        // Check skillTranslations for long entries
        for (Map.Entry<String, String> entry : skillTranslations.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_") || key.length() < 30) continue;
            
            String lowerKey = key.replaceAll("\\s+", " ");
            String lowerTextNorm = lowerText.replaceAll("\\s+", " ");
            if (lowerTextNorm.contains(lowerKey)) {
                results.put(key, processTranslationValue(entry.getValue()));
            }
        }
        
        // Check npcMenuTranslations for long entries
        for (Map.Entry<String, String> entry : npcMenuTranslations.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_") || key.length() < 20 || key.contains("{n}")) continue;
            
            String lowerKey = key.toLowerCase().replaceAll("\\s+", " ");
            String lowerTextNorm = lowerText.replaceAll("\\s+", " ");
            if (lowerTextNorm.contains(lowerKey)) {
                results.put(key, processTranslationValue(entry.getValue()));
            }
        }
        
        return results;
    }
    
    /**
     * Translate skill tree/ability tree item lores for partial mode.
     * Handles pattern-based translations like "[Mid Range Shot] +50% 2 enemies***" -> "Средний радиус +50% 2 монстра***"
     * WARNING: This method checks license status.
     */
    public String translateSkillPartial(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Strip color codes for the checks below
        String cleanText = text.replaceAll("§[0-9a-fklmnor]|§#[0-9a-fA-F]{6}", "").trim();
        
        // Check if this looks like a technical "Key: value" line
        boolean isTechnicalLine = false;
        
        if (cleanText.contains(":")) {
            int colonIdx = cleanText.indexOf(":");
            String afterColon = cleanText.substring(colonIdx + 1).trim();
            // Technical format: "Key: value" typically has short values or numbers
            isTechnicalLine = afterColon.isEmpty() || 
                                   (afterColon.length() <= 30) ||
                                   afterColon.matches("^[\\d\\+\\-±%.\\s\\w]+$");
        }
        
        // Long lines without a colon are left untouched
        if (!isTechnicalLine && cleanText.length() > 20 && !cleanText.contains(":")) {
            return text;
        }
        
        String result = text;
        
        // Sort keys by length (longest first) to avoid partial replacements
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(skillTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        // First pass: Handle pattern-based keys with {n} placeholders
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if key equals translation or is a comment
            if (key.startsWith("_") || key.equals(translation)) continue;
            
            // Handle pattern-based keys
            if (key.contains("{n}")) {
                result = translateWithPattern(result, key, translation);
            }
        }
        
        // Second pass: Handle simple string replacements (non-pattern keys)
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if key equals translation (already matches)
            if (key.equals(translation)) continue;
            
            // Skip comments
            if (key.startsWith("_")) continue;
            
            // Skip pattern-based keys
            if (key.contains("{n}") || key.contains("{i}") || key.contains("{s}")) continue;
            
            // Find key case-insensitively (but ignore color codes for matching)
            String cleanResult = result.replaceAll("§[0-9a-fklmnor]|§#[0-9a-fA-F]{6}", "");
            String lowerClean = cleanResult.toLowerCase();
            String lowerKey = key.toLowerCase();
            int idx = lowerClean.indexOf(lowerKey);
            
            if (idx >= 0) {
                // Found a match - now we need to find the actual position in the original text
                // accounting for color codes
                int origStart = convertCleanPosToOriginal(result, idx);
                int origEnd = convertCleanPosToOriginal(result, idx + key.length());
                
                // Check if there's a Ixnoza icon before this position
                String prefix = result.substring(0, origStart);
                String iconPrefix = "";
                // Pattern: optional color §X, then ✔ (U+2714) or ✖ (U+2716), optional color and space
                Pattern iconPattern = Pattern.compile("((?:§[0-9a-fklmnor])?[✔✖](?:§[0-9a-fklmnor])? ?)$");
                Matcher iconMatcher = iconPattern.matcher(prefix);
                if (iconMatcher.find()) {
                    iconPrefix = iconMatcher.group(1);
                    origStart -= iconPrefix.length();
                }
                
                // Replace the key with the translation, preserving icon and color codes
                result = result.substring(0, origStart) + iconPrefix + translation + result.substring(origEnd);
            }
        }
        
        return processTranslationValue(result);
    }
    
    /**
     * Translate text by matching a pattern key (with {n}, {i}, {s}) against the text.
     * Extracts values from the text and inserts them into the translation.
     */
    private String translateWithPattern(String text, String pattern, String translation) {
        if (!pattern.contains("{n}") && !pattern.contains("{i}") && !pattern.contains("{s}")) {
            return text; // No placeholders, nothing to do
        }
        
        // Strip color codes for matching
        String cleanText = text.replaceAll("§[0-9a-fklmnor]|§#[0-9a-fA-F]{6}", "");
        String cleanPattern = pattern.replaceAll("§[0-9a-fklmnor]|§#[0-9a-fA-F]{6}", "");
        String cleanTranslation = translation.replaceAll("§[0-9a-fklmnor]|§#[0-9a-fA-F]{6}", "");
        
        // Consume parentheses from the text when the translation adds them but the pattern doesn't
        boolean consumeOpenBracket = !cleanPattern.startsWith("(") && cleanTranslation.startsWith("(");
        boolean consumeCloseBracket = !cleanPattern.endsWith(")") && cleanTranslation.endsWith(")");
        
        // Build regex from pattern
        String regexPattern = buildRegexFromPattern(cleanPattern);
        if (consumeOpenBracket) {
            regexPattern = "\\( ?" + regexPattern;
        }
        if (consumeCloseBracket) {
            regexPattern = regexPattern + "\\)";
        }
        
        try {
            Pattern p = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(cleanText);
            
            if (m.find()) {
                // Found a match - now replace in the original text
                int cleanStart = m.start();
                int cleanEnd = m.end();
                
                // Convert clean text positions to original text positions
                int origStart = convertCleanPosToOriginal(text, cleanStart);
                int origEnd = convertCleanPosToOriginal(text, cleanEnd);
                
                // Check if there's a Ixnoza icon (✔ ✖) before this position
                String prefix = text.substring(0, origStart);
                String iconPrefix = "";
                // Capture icon with optional color code before it
                Pattern iconPattern = Pattern.compile("((?:§[0-9a-fklmnor])?[✔✖](?:§[0-9a-fklmnor])? ?)$");
                Matcher iconMatcher = iconPattern.matcher(prefix);
                if (iconMatcher.find()) {
                    iconPrefix = iconMatcher.group(1);
                    origStart -= iconPrefix.length();
                }
                
                // Substitute placeholders in translation with captured groups
                String result = translation;
                List<String> placeholders = extractPlaceholders(pattern);
                for (int i = 0; i < placeholders.size() && i < m.groupCount(); i++) {
                    String placeholder = placeholders.get(i);
                    String value = m.group(i + 1);
                    if (value != null) {
                        result = result.replaceFirst(Pattern.quote(placeholder), Matcher.quoteReplacement(value));
                    }
                }
                
                // Replace the matched portion with translation, preserving icon before
                return text.substring(0, origStart) + iconPrefix + result + text.substring(origEnd);
            }
        } catch (Exception e) {
            // Pattern compilation error - skip
        }
        
        return text;
    }
    
    /**
     * Extract placeholder names {n}, {i}, {s} from pattern in order
     */
    private List<String> extractPlaceholders(String pattern) {
        List<String> placeholders = new ArrayList<>();
        Matcher m = Pattern.compile("\\{[nis]\\}").matcher(pattern);
        while (m.find()) {
            placeholders.add(m.group());
        }
        return placeholders;
    }
    
    /**
     * Build regex pattern from translation key pattern with {n}, {i}, {s} placeholders
     */
    private String buildRegexFromPattern(String pattern) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        String[] placeholders = {"{n}", "{i}", "{s}"};
        String[] regexGroups = {"([+-]?\\d+(?:[.,]\\d+)?%?)", "([✔✖])", "(\\S+)"};
        
        while (i < pattern.length()) {
            boolean found = false;
            for (int p = 0; p < placeholders.length; p++) {
                if (pattern.substring(i).startsWith(placeholders[p])) {
                    regex.append(regexGroups[p]);
                    i += placeholders[p].length();
                    found = true;
                    break;
                }
            }
            if (!found) {
                char c = pattern.charAt(i);
                // Escape regex special characters
                if ("\\[](){}.*+?^$|".indexOf(c) >= 0) {
                    regex.append("\\");
                }
                regex.append(c);
                i++;
            }
        }
        
        return regex.toString();
    }
    
    /**
     * Convert a position in clean text (without color codes) to position in original text (with color codes)
     */
    private int convertCleanPosToOriginal(String original, int cleanPos) {
        int origPos = 0;
        int cleanCount = 0;
        
        while (origPos < original.length() && cleanCount < cleanPos) {
            if (original.charAt(origPos) == '§') {
                origPos++; // skip §
                if (origPos < original.length()) {
                    char next = original.charAt(origPos);
                    if (next == '#' && origPos + 6 < original.length()) {
                        origPos += 7; // skip #RRGGBB
                    } else {
                        origPos++; // skip single color char
                    }
                }
            } else {
                origPos++;
                cleanCount++;
            }
        }
        
        return origPos;
    }
    
    /**
     * Translate full NPC menu text - exact match only
     * WARNING: This method checks license status.
     */
    public String translateNpcMenu(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // Check license status - return null if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return null;
        }
        
        String stripped = stripColorCodes(text).trim();
        String strippedApostrophes = normalizeApostrophes(stripped);
        
        // 1. Try exact match
        String exact = npcMenuTranslations.get(stripped);
        if (exact != null) return processTranslationValue(exact);
        
        // 2. Try with normalized apostrophes
        if (!strippedApostrophes.equals(stripped)) {
            exact = npcMenuTranslations.get(strippedApostrophes);
            if (exact != null) return processTranslationValue(exact);
        }
        
        // 3. Try case-insensitive
        String strippedLower = stripped.toLowerCase();
        String strippedApostrophesLower = strippedApostrophes.toLowerCase();
        for (Map.Entry<String, String> entry : npcMenuTranslations.entrySet()) {
            String key = entry.getKey().toLowerCase();
            if (key.equals(strippedLower) || key.equals(strippedApostrophesLower)) {
                return processTranslationValue(entry.getValue());
            }
        }
        
        // 4. Try lookup with normalized string (strips PUA symbols, etc)
        String normalized = normalizeForMatching(stripped);
        exact = npcMenuTranslations.get(normalized);
        if (exact != null) return processTranslationValue(exact);
        
        return null; // No translation found
    }
    
    /**
     * Translate NPC menu text partially - replace only matched keys
     * WARNING: This method checks license status.
     */
    public String translateNpcMenuPartial(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Normalize apostrophes in input text (Ixnoza uses ’ but our dictionary uses ')
        String result = normalizeApostrophes(text);
        
        // Sort keys by length (longest first) to avoid partial replacements
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(npcMenuTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        // First pass: Handle pattern-based keys with {n} placeholders
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if key equals translation or is a comment
            if (key.startsWith("_") || key.equals(translation)) continue;
            
            // Handle pattern-based keys
            if (key.contains("{n}")) {
                result = translateWithPattern(result, key, translation);
            }
        }
        
        // Second pass: Handle simple string replacements (non-pattern keys)
        for (Map.Entry<String, String> entry : sortedEntries) {
            String key = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if key equals translation (already matches)
            if (key.equals(translation)) continue;
            
            // Skip comments
            if (key.startsWith("_")) continue;
            
            // Skip pattern-based keys (already processed)
            if (key.contains("{n}")) continue;
            
            // Keys starting/ending with space or brackets, or containing parentheses, match anywhere
            boolean isExactMatchKey = key.startsWith(" ") || key.startsWith("(") || key.startsWith("[") || 
                                      key.endsWith(" ") || key.endsWith(")") || key.endsWith("]") ||
                                      key.contains("(") || key.contains(")");
            
            // Try matching with and without leading space
            String valueToUse = translation;
            // Create a trimmed version of the key for searching (without leading space)
            String trimmedKey = key.startsWith(" ") ? key.substring(1) : null;
            
            // Find key case-insensitively
            String lowerResult = result.toLowerCase();
            String lowerKey = key.toLowerCase();
            // Try searching with original key first
            int idx = lowerResult.indexOf(lowerKey);
            
            // If not found and key starts with space, try trimmed key
            if (idx < 0 && trimmedKey != null) {
                lowerKey = trimmedKey.toLowerCase();
                idx = lowerResult.indexOf(lowerKey);
                if (idx >= 0) {
                    // Found without leading space - also remove leading space from replacement
                    if (valueToUse.startsWith(" ")) {
                        valueToUse = valueToUse.substring(1);
                    }
                }
            }
            
            while (idx >= 0) {
                boolean shouldReplace = false;
                
                if (isExactMatchKey) {
                    // Exact match keys with special chars match anywhere
                    shouldReplace = true;
                } else {
                    // Regular keys: check word boundaries
                    boolean validStart = (idx == 0) || !Character.isLetterOrDigit(result.charAt(idx - 1));
                    int endIdx = idx + lowerKey.length();
                    boolean validEnd = (endIdx >= result.length()) || !Character.isLetterOrDigit(result.charAt(endIdx));
                    shouldReplace = validStart && validEnd;
                }
                
                // Calculate actual end position (using lowerKey length for consistency)
                int endIdx = idx + lowerKey.length();
                
                if (shouldReplace) {
                    // Check if translation has {n} but original key didn't
                    // This means the key was matched without its number placeholder,
                    // so we need to extract and preserve the actual number from the text
                    String replacementValue = valueToUse;
                    if (valueToUse.contains("{n}") && !key.contains("{n}")) {
                        // Look for a number after the matched portion
                        String afterKey = result.substring(endIdx);
                        Pattern numberPattern = Pattern.compile("^\\s*([+-]?[\\d,.']+[%]?(?:\\s*\\([^)]+\\))?)");
                        Matcher numMatcher = numberPattern.matcher(afterKey);
                        if (numMatcher.find()) {
                            String numberPart = numMatcher.group(1);
                            replacementValue = valueToUse.replace("{n}", numberPart);
                            // Also consume the number from the original text
                            endIdx += numMatcher.end();
                        }
                    }
                    
                    String before = result.substring(0, idx);
                    String after = result.substring(endIdx);
                    result = before + replacementValue + after;
                    
                    lowerResult = result.toLowerCase();
                    // Search from after the replacement
                    int nextSearch = idx + replacementValue.length();
                    idx = lowerResult.indexOf(lowerKey, nextSearch);
                } else {
                    idx = lowerResult.indexOf(lowerKey, idx + 1);
                }
            }
        }
        
        return processTranslationValue(result);
    }
    
    /**
     * Restore translation files in the config directory from mod resources if they are missing
     */
    private void createExampleFiles() {
        // Items and skills: restore from resources if file doesn't exist
        Path itemsFile = translationsPath.resolve("items.json");
        if (!Files.exists(itemsFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/items.json", itemsFile);
            IxnozaTranslatorClient.LOGGER.info("Restored items.json from mod resources");
        }
        
        Path skillsFile = translationsPath.resolve("skills.json");
        if (!Files.exists(skillsFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/skills.json", skillsFile);
            IxnozaTranslatorClient.LOGGER.info("Restored skills.json from mod resources");
            // Reload skills after restoring from resources
            loadSkillsFile();
        }
        
        // Restore quests.json from resources if it doesn't exist
        Path questsFile = translationsPath.resolve("quests.json");
        if (!Files.exists(questsFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/quests.json", questsFile);
            IxnozaTranslatorClient.LOGGER.info("Restored quests.json from mod resources");
        }
        
        // Restore dialogues.json from resources if it doesn't exist
        Path dialoguesFile = translationsPath.resolve("dialogues.json");
        if (!Files.exists(dialoguesFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/dialogues.json", dialoguesFile);
            IxnozaTranslatorClient.LOGGER.info("Restored dialogues.json from mod resources");
        }
        
        // Restore npc_menus.json from resources if it doesn't exist
        Path npcMenusFile = translationsPath.resolve("npc_menus.json");
        if (!Files.exists(npcMenusFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/npc_menus.json", npcMenusFile);
            IxnozaTranslatorClient.LOGGER.info("Restored npc_menus.json from mod resources");
        }
        
        // Restore character_info.json from resources if it doesn't exist
        Path characterInfoFile = translationsPath.resolve("character_info.json");
        if (!Files.exists(characterInfoFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/character_info.json", characterInfoFile);
            IxnozaTranslatorClient.LOGGER.info("Restored character_info.json from mod resources");
        }
        
        // Restore locations.json from resources if it doesn't exist
        Path locationsFile = translationsPath.resolve("locations.json");
        if (!Files.exists(locationsFile)) {
            copyResourceToFile("/assets/ixnoza_translator/lang/ru/locations.json", locationsFile);
            IxnozaTranslatorClient.LOGGER.info("Restored locations.json from mod resources");
        }
    }
    
    /**
     * Load dialogues.json file with NPC names, dialogue texts, UI messages, and quest dialogues.
     * Format: {"npc_names": {...}, "dialogues": {...}, "quests": {"Quest": {...}}, "ui_messages": {...}}
     */
    private void loadDialoguesFile() {
        int loaded = 0;
        
        // 1. Load bundled translations from resources first (can be overridden by config file)
        loaded += loadDialoguesFromResource("/assets/ixnoza_translator/lang/ru/dialogues.json");
        
        // 2. Load external file - can only ADD or OVERRIDE, not remove bundled data
        Path dialoguesFile = translationsPath.resolve("dialogues.json");
        if (Files.exists(dialoguesFile)) {
            loaded += loadDialoguesFromFile(dialoguesFile);
        }
        
        IxnozaTranslatorClient.LOGGER.info("Loaded {} dialogue translations total", loaded);
    }
    
    /**
     * Load dialogues from a bundled resource file
     */
    private int loadDialoguesFromResource(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.debug("Dialogues resource not found: {}", resourcePath);
                return 0;
            }
            
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parseDialoguesJson(reader, "resource: " + resourcePath);
            }
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load dialogues from resource {}: {}", resourcePath, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Load dialogues from an external file (overrides bundled data where keys match)
     */
    private int loadDialoguesFromFile(Path dialoguesFile) {
        try (Reader reader = Files.newBufferedReader(dialoguesFile, StandardCharsets.UTF_8)) {
            return parseDialoguesJson(reader, "file: " + dialoguesFile);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to load dialogues.json from {}: {}", dialoguesFile, e.getMessage());
            return 0;
        }
    }
    
    /**
     * Parse dialogues JSON data from a reader
     */
    private int parseDialoguesJson(Reader reader, String sourceName) {
        JsonObject root = gson.fromJson(reader, JsonObject.class);
        if (root == null) return 0;
        
        int loaded = 0;
        
                // Load NPC names
                if (root.has("npc_names") && root.get("npc_names").isJsonObject()) {
                    JsonObject npcNames = root.getAsJsonObject("npc_names");
                    for (Map.Entry<String, JsonElement> entry : npcNames.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            String original = entry.getKey();
                            String translation = entry.getValue().getAsString();
                            addDialogueTranslation(original, translation);
                            loaded++;
                        }
                    }
                }
                
                // Load dialogues
                if (root.has("dialogues") && root.get("dialogues").isJsonObject()) {
                    JsonObject dialogues = root.getAsJsonObject("dialogues");
                    for (Map.Entry<String, JsonElement> entry : dialogues.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            String original = entry.getKey();
                            String translation = entry.getValue().getAsString();
                            addDialogueTranslation(original, translation);
                            loaded++;
                        }
                    }
                }
                
                // Load quest dialogues (nested by quest name)
                if (root.has("quests") && root.get("quests").isJsonObject()) {
                    JsonObject quests = root.getAsJsonObject("quests");
                    for (Map.Entry<String, JsonElement> questEntry : quests.entrySet()) {
                        if (questEntry.getValue().isJsonObject()) {
                            JsonObject questDialogues = questEntry.getValue().getAsJsonObject();
                            for (Map.Entry<String, JsonElement> dialogueEntry : questDialogues.entrySet()) {
                                if (dialogueEntry.getValue().isJsonPrimitive()) {
                                    String original = dialogueEntry.getKey();
                                    String translation = dialogueEntry.getValue().getAsString();
                                    addDialogueTranslation(original, translation);
                                    loaded++;
                                }
                            }
                        }
                    }
                }
                
                // Load UI messages
                if (root.has("ui_messages") && root.get("ui_messages").isJsonObject()) {
                    JsonObject uiMessages = root.getAsJsonObject("ui_messages");
                    for (Map.Entry<String, JsonElement> entry : uiMessages.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            String original = entry.getKey();
                            String translation = entry.getValue().getAsString();
                            
                            // Skip very short keys (< 8 chars) that might cause issues in partial translation
                            // BUT keep keys ending with ":"
                            if (original.length() < 8 && !original.endsWith(":")) {
                                IxnozaTranslatorClient.LOGGER.debug("Skipping short UI key: '{}' (use tryPartialTranslation with proper boundary checks)", original);
                                continue;
                            }
                            
                            allTranslations.put(original, translation);
                            loaded++;
                        }
                    }
                }
                
                IxnozaTranslatorClient.LOGGER.debug("Loaded {} translations from {}", loaded, sourceName);
        
        return loaded;
    }
    
    /**
     * Save JSON data to a file
     */
    private void saveJsonFile(Path file, JsonObject json) {
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(json, writer);
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to save " + file.getFileName(), e);
        }
    }
    
    /**
     * Show error message to player in chat
     */
    private void showErrorToPlayer(String message) {
        try {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_43470("§c[IxnozaTranslator] " + message),
                    false
                );
            }
        } catch (Exception e) {
            // Ignore if we can't show the message
        }
    }
    
    /**
     * Reload translations
     */
    public void reloadTranslations() {
        allTranslations.clear();
        dialogueTranslations.clear();
        questTrackerTranslations.clear();
        npcMenuTranslations.clear();
        itemTranslations.clear();
        skillTranslations.clear();
        loadTranslations();
    }
    
    /**
     * Number of times the translations were loaded
     */
    public int getLoadCount() {
        return loadCount;
    }
    
    /**
     * Get total translation count
     */
    public int getTranslationCount() {
        return allTranslations.size()
            + dialogueTranslations.size()
            + questTrackerTranslations.size()
            + npcMenuTranslations.size()
            + itemTranslations.size()
            + skillTranslations.size()
            + characterInfoTranslations.size();
    }
    
    /**
     * Get detailed translation counts for debugging
     */
    public String getDetailedTranslationCounts() {
        return String.format(
            "UI=%d, dialogues=%d, quests=%d, items=%d, skills=%d, npcMenus=%d, charInfo=%d",
            allTranslations.size(),
            dialogueTranslations.size(),
            questTrackerTranslations.size(),
            itemTranslations.size(),
            skillTranslations.size(),
            npcMenuTranslations.size(),
            characterInfoTranslations.size()
        );
    }
    
    /**
     * General translate method - exact match in the UI dictionary, then partial translation
     */
    public String translate(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Don't translate what looks like chat messages or usernames
        if (looksLikeChatOrUsername(text)) {
            return text;
        }
        
        // Strip color codes
        String stripped = stripColorCodes(text);
        
        // Try to find an exact translation
        String translation = findTranslation(stripped);
        if (translation != null) {
            return translation;
        }
        
        // Try partial translation
        return tryPartialTranslation(stripped);
    }
    
    /**
     * Find dialogue translation.
     * Uses normalized apostrophe matching since Ixnoza uses ’ (U+2019) 
     * while our JSON files use ' (U+0027)
     */
    private String findDialogueTranslation(String text) {
        if (text == null) return null;
        
        // Create normalized version for comparison (replace various apostrophe types)
        String normalizedSearch = normalizeApostrophes(text);
        
        // 1. Try exact match with normalized text
        String translation = dialogueTranslations.get(normalizedSearch);
        if (translation != null) return translation;
        
        // 2. Try exact match with original text
        translation = dialogueTranslations.get(text);
        if (translation != null) return translation;
        
        // 3. Try case-insensitive exact match
        String lowerSearch = normalizedSearch.toLowerCase();
        for (Map.Entry<String, String> entry : dialogueTranslations.entrySet()) {
            String key = normalizeApostrophes(entry.getKey());
            if (key.equalsIgnoreCase(normalizedSearch) || entry.getKey().equalsIgnoreCase(normalizedSearch)) {
                return entry.getValue();
            }
        }
        
        // 4. Try with trimmed whitespace
        String trimmed = normalizedSearch.trim();
        translation = dialogueTranslations.get(trimmed);
        if (translation != null) return translation;
        
        return null;
    }
    
    /**
     * Try to find a dialogue translation by prefix matching.
     * Returns a match if a key starts with the text or the text starts with a key.
     * The text must be at least 5 characters long.
     */
    public String findDialogueByPrefix(String text) {
        if (text == null || text.length() < 5) return null;
        
        String normalizedSearch = normalizeApostrophes(text);
        String lowerSearch = normalizedSearch.toLowerCase();
        
        for (Map.Entry<String, String> entry : dialogueTranslations.entrySet()) {
            String originalKey = entry.getKey();
            String normalizedKey = normalizeApostrophes(originalKey);
            String lowerKey = normalizedKey.toLowerCase();
            
            // Check if this key starts with our text
            if (lowerKey.startsWith(lowerSearch) || originalKey.toLowerCase().startsWith(lowerSearch)) {
                return entry.getValue();
            }
            // Check if our text starts with this key
            if (lowerSearch.startsWith(lowerKey)) {
                return entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * Get quest title translation for quest tracker.
     * Uses normalized apostrophe matching since Ixnoza uses ’ (U+2019)
     * while our JSON files use ' (U+0027)
     */
    public String getQuestTitle(String questName) {
        if (questName == null) return null;
        
        // Normalize apostrophes for matching (Ixnoza uses U+2019)
        String normalizedQuestName = normalizeApostrophes(questName);
        
        // Try exact match with original text
        String translation = questTrackerTranslations.get(questName);
        if (translation != null) return processTranslationValue(translation);
        
        // Try with normalized apostrophes
        if (!normalizedQuestName.equals(questName)) {
            translation = questTrackerTranslations.get(normalizedQuestName);
            if (translation != null) return processTranslationValue(translation);
        }
        
        // Try case-insensitive match
        String lowerQuestName = questName.toLowerCase();
        String lowerNormalizedQuestName = normalizedQuestName.toLowerCase();
        for (Map.Entry<String, String> entry : questTrackerTranslations.entrySet()) {
            String key = entry.getKey().toLowerCase();
            if (key.equals(lowerQuestName) || key.equals(lowerNormalizedQuestName)) {
                return processTranslationValue(entry.getValue());
            }
        }
        
        return null; // No translation found for quest title
    }
    
    /**
     * Find translation in dictionaries with exact and case-insensitive matching
     */
    private String findTranslation(String text) {
        // 1. Try exact match
        String translation = allTranslations.get(text);
        if (translation != null) return translation;
        
        // 2. Try case-insensitive match
        for (Map.Entry<String, String> entry : allTranslations.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(text)) {
                return entry.getValue();
            }
        }
        
        // 3. Try trimmed
        String trimmed = text.trim();
        translation = allTranslations.get(trimmed);
        if (translation != null) return translation;
        
        return null;
    }
    
    /**
     * Try partial translation - replace known phrases in text
     * Only replaces complete keys, not substrings (no broken words)
     */
    private String tryPartialTranslation(String text) {
        // Don't translate what looks like chat or usernames
        if (looksLikeChatOrUsername(text)) {
            return text;
        }
        
        String result = text;
        
        // Sort keys by length (longest first) to avoid partial replacements of shorter keys
        List<Map.Entry<String, String>> sortedEntries = allTranslations.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
            .toList();
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String original = entry.getKey();
            String translation = entry.getValue();
            
            if (original.equals(translation)) continue;
            // Allow short keys only if they end with ":"
            if (original.length() < 8 && !original.endsWith(":")) continue;
            
            // Skip if key is a common English word
            if (isCommonEnglishWord(original.toLowerCase())) continue;
            
            // Only replace if it's a complete word/phrase match
            if (containsWholePhrase(result, original)) {
                result = replaceWholePhrase(result, original, translation);
            }
        }
        
        return result;
    }
    
    /**
     * Check if word is a common English word that shouldn't be translated alone
     */
    private boolean isCommonEnglishWord(String word) {
        return switch (word) {
            case "at", "to", "in", "on", "of", "the", "a", "an", "is", "it", "be", "are", "was", 
                "were", "been", "being", "and", "or", "but", "not", "no", "yes", "for", "with", 
                "from", "by", "as", "this", "that", "have", "has", "had", "do", "does", "did", 
                "will", "would", "could", "should", "may", "might", "you", "your", "me", "my", 
                "he", "she", "we", "they", "his", "her", "its", "our", "their" -> true;
            default -> false;
        };
    }
    
    /**
     * Check if text looks like chat message or player name
     */
    private boolean looksLikeChatOrUsername(String text) {
        if (text == null || text.isEmpty()) return false;
        
        // Very short text - probably a username
        if (text.length() < 5) return true;
        
        // Text without spaces but with underscores or digits (username-like)
        // BUT allow quest descriptions
        if (!text.contains(" ") && (text.contains("_") || text.matches(".*\\d+.*"))) {
            String lower = text.toLowerCase();
            if (!lower.contains("quest") && !lower.contains("talk") && !lower.contains("find") && 
                !lower.contains("enter") && !lower.contains("defeat") && !lower.contains("kill")) {
                return true; // Likely a username
            }
        }
        
        // Contains chat format patterns
        if (text.contains(":") && !text.toLowerCase().matches(".*(?:quest|mini-quest|cave|discovery).*:.*")) {
            // Check if text before ":" looks like a username (short, no double spaces)
            int colonIdx = text.indexOf(':');
            String beforeColon = text.substring(0, colonIdx);
            if (beforeColon.length() <= 25 && !beforeColon.contains("  ")) {
                // Could be chat: "name: message"
                return true;
            }
        }
        
        // Contains brackets with short prefix (rank tags)
        if (text.contains("[") && text.indexOf("]") < text.indexOf(" ") && text.indexOf("]") < 15) {
            return true;
        }
        
        // Level-up and congratulation messages are skipped
        if (text.toLowerCase().contains("congratulations") || text.toLowerCase().contains("reached") || 
            text.toLowerCase().contains("level")) {
            return true;
        }
        
        // Combat log and stats information
        if (text.matches(".*\\d+[kK]?❤.*") || text.contains("Dam") || (text.contains("Def") && !text.contains("Defeat")) || 
            text.contains("Weak") || text.contains("XP") || text.contains("Lv.")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if text contains a whole phrase (not just substring)
     */
    private boolean containsWholePhrase(String text, String phrase) {
        String lowerText = text.toLowerCase();
        String lowerPhrase = phrase.toLowerCase();
        
        if (!lowerText.contains(lowerPhrase)) return false;
        
        // Check that phrase is bounded by non-letter characters
        int idx = lowerText.indexOf(lowerPhrase);
        while (idx >= 0) {
            boolean startOk = (idx == 0) || !Character.isLetterOrDigit(text.charAt(idx - 1));
            int endIdx = idx + phrase.length();
            boolean endOk = (endIdx >= text.length()) || !Character.isLetterOrDigit(text.charAt(endIdx));
            
            if (startOk && endOk) {
                return true;
            }
            idx = lowerText.indexOf(lowerPhrase, idx + 1);
        }
        
        return false;
    }
    
    /**
     * Replace whole phrase only (not substrings)
     */
    private String replaceWholePhrase(String text, String original, String translation) {
        StringBuilder result = new StringBuilder();
        String lowerText = text.toLowerCase();
        String lowerOriginal = original.toLowerCase();
        
        int lastEnd = 0;
        int idx = lowerText.indexOf(lowerOriginal);
        
        while (idx >= 0) {
            boolean startOk = (idx == 0) || !Character.isLetterOrDigit(text.charAt(idx - 1));
            int endIdx = idx + original.length();
            boolean endOk = (endIdx >= text.length()) || !Character.isLetterOrDigit(text.charAt(endIdx));
            
            if (startOk && endOk) {
                result.append(text.substring(lastEnd, idx));
                result.append(translation);
                lastEnd = endIdx;
                idx = lowerText.indexOf(lowerOriginal, lastEnd);
            } else {
                idx = lowerText.indexOf(lowerOriginal, idx + 1);
            }
        }
        
        result.append(text.substring(lastEnd));
        return result.toString();
    }
    
    /**
     * Strip Minecraft color codes
     */
    public String stripColorCodes(String text) {
        if (text == null) return null;
        return COLOR_CODE_PATTERN.matcher(text).replaceAll("");
    }
    
    /**
     * Normalize Ixnoza-specific strings for matching.
     * - "ÀÀÀ" (three U+00C0) is replaced with a regular space
     * - remaining "À" and U+058E characters are removed
     */
    public String normalizeIxnozaString(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Replace Ixnoza's ÀÀÀ (3 chars) with single space
        String result = text.replace("ÀÀÀ", " ");
        // Remove any remaining À
        result = result.replace("À", "");
        // Remove U+058E characters
        result = result.replace("\u058E", "");
        return result;
    }
    
    // PUA to ASCII mapping for Ixnoza's custom font
    private static final Map<Character, Character> PUA_TO_ASCII = new HashMap<>();
    static {
        // U+E000-E07F -> ASCII 0x00-0x7F
        for (int i = 0; i < 128; i++) {
            PUA_TO_ASCII.put((char)(0xE000 + i), (char) i);
        }
        // U+E100-E17F -> ASCII 0x00-0x7F
        for (int i = 0; i < 128; i++) {
            PUA_TO_ASCII.put((char)(0xE100 + i), (char) i);
        }
        // U+E200-E27F -> ASCII 0x00-0x7F
        for (int i = 0; i < 128; i++) {
            PUA_TO_ASCII.put((char)(0xE200 + i), (char) i);
        }
    }
    
    /**
     * Decode Unicode PUA characters to ASCII.
     * Undecodable BMP PUA characters are dropped.
     */
    public String decodePuaSymbols(String text) {
        if (text == null || text.isEmpty()) return text;
        
        StringBuilder result = new StringBuilder();
        boolean anyDecoded = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character mapped = PUA_TO_ASCII.get(c);
            if (mapped != null && mapped >= 0x20 && mapped < 0x7F) {
                result.append(mapped);
                anyDecoded = true;
            } else if (c >= 0xE000 && c <= 0xF8FF) {
                // Fallback: try basic ASCII offset calculation
                int ascii = c - 0xE000;
                if (ascii >= 0x20 && ascii < 0x7F) {
                    result.append((char) ascii);
                    anyDecoded = true;
                } else {
                    // Offset calculation relative to U+E020
                    int adjusted = c - 0xE020 + 0x20;
                    if (adjusted >= 0x20 && adjusted < 0x7F) {
                        result.append((char) adjusted);
                        anyDecoded = true;
                    } else if (c >= 0xE061 && c <= 0xE07A) {
                        // Lowercase a-z region (0xe061 -> a, 0xe062 -> b, etc.)
                        result.append((char) ('a' + (c - 0xE061)));
                        anyDecoded = true;
                    } else if (c >= 0xE041 && c <= 0xE05A) {
                        // Uppercase A-Z region (0xe041 -> A, 0xe042 -> B, etc.)
                        result.append((char) ('A' + (c - 0xE041)));
                        anyDecoded = true;
                    } else if (c >= 0xE030 && c <= 0xE039) {
                        // Digit 0-9 region
                        result.append((char) ('0' + (c - 0xE030)));
                        anyDecoded = true;
                    }
                }
            } else {
                result.append(c);
            }
        }
        
        if (anyDecoded) {
            IxnozaTranslatorClient.LOGGER.debug("Decoded PUA: '{}' -> '{}'", text, result.toString());
        }
        return result.toString();
    }
    
    /**
     * Strip surrogate pairs (category icons) and BMP PUA characters from text
     * but keep color codes and legitimate Unicode (accents, etc.) for item matching
     */
    public String stripSurrogatePairs(String text) {
        if (text == null || text.isEmpty()) return text;
        
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            
            // Protect Minecraft color codes (§X or §x§R§R§G§G§B§B)
            if (c == '§' && i + 1 < text.length()) {
                char nextChar = text.charAt(i + 1);
                if (nextChar == 'x' || nextChar == 'X') {
                    // §x§R§R§G§G§B§B format (14 chars total)
                    if (i + 13 < text.length()) {
                        result.append(text, i, i + 14);
                        i += 14;
                        continue;
                    }
                }
                // §X format (2 chars) - keep color code (0-9, a-f, A-F, k-o, r, K-O, R)
                if ((nextChar >= '0' && nextChar <= '9') ||
                    (nextChar >= 'a' && nextChar <= 'f') ||
                    (nextChar >= 'A' && nextChar <= 'F') ||
                    (nextChar >= 'k' && nextChar <= 'o') ||
                    (nextChar >= 'K' && nextChar <= 'O') ||
                    nextChar == 'r' || nextChar == 'R') {
                    result.append(c);
                    result.append(nextChar);
                    i += 2;
                    continue;
                }
            }
            
            // Handle surrogate pairs (category icons - 2 chars)
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    // Skip both - category icons are surrogate pairs
                    i += 2;
                } else {
                    // Orphan high surrogate, skip
                    i++;
                }
            } else if (Character.isLowSurrogate(c)) {
                // Orphan low surrogate, skip
                i++;
            } else if (c >= '\uE000' && c <= '\uF8FF') {
                // BMP Private Use Area - skip
                i++;
            } else {
                // Keep regular characters including accents (á, é, etc.)
                result.append(c);
                i++;
            }
        }
        
        // Collapse multiple spaces into one and trim
        return result.toString().replaceAll("\\s+", " ").trim();
    }
    
    /**
     * Strip Ixnoza-specific Unicode symbols and normalize spaces.
     * These are PUA characters used by Ixnoza icons that are not in Minecraft's font.
     */
    public String stripIxnozaSymbols(String text) {
        if (text == null) return null;
        
        // Remove PUA characters and other Ixnoza symbols
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int codePoint = text.codePointAt(i);
            
            // Skip PUA characters (Private Use Area)
            if ((codePoint >= 0xE000 && codePoint <= 0xF8FF) ||  // BMP PUA
                (codePoint >= 0xF0000 && codePoint <= 0xFFFFD) || // Supplementary PUA-A
                (codePoint >= 0x100000 && codePoint <= 0x10FFFD)) { // Supplementary PUA-B
                // Check if it's a surrogate pair
                if (Character.isSupplementaryCodePoint(codePoint)) {
                    i++; // Skip the low surrogate too
                }
                continue;
            }
            
            // Skip À and § characters
            if (c == 'À' || c == '§') {
                continue;
            }
            
            sb.append(c);
        }
        
        // Collapse multiple spaces into one and trim
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
    
    /**
     * Get translation without translating (for comparison)
     */
    public String getTranslationOnly(String text) {
        if (text == null || text.isEmpty()) return null;
        
        String clean = stripColorCodes(text);
        clean = stripIxnozaSymbols(clean);
        if (clean.isEmpty()) return null;
        
        return findTranslation(clean);
    }
    
    /**
     * Get dialogue translation without full translation (for comparison)
     */
    public String getDialogueTranslationOnly(String text) {
        if (text == null || text.isEmpty()) return null;
        
        String clean = stripColorCodes(text);
        clean = stripIxnozaSymbols(clean);
        if (clean.isEmpty()) return null;
        
        return findDialogueTranslation(clean);
    }
    
    /**
     * Translate Quest Tracker text with dynamic coords support.
     * Handles coordinates like "[3300, 5700, -100]" in text.
     * Uses caching for repeated translations.
     */
    public String translateQuestTracker(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Don't translate what looks like chat messages or usernames
        if (looksLikeChatOrUsername(text)) {
            return text;
        }
        
        // Check cache first
        String cached = questTranslationCache.get(text);
        if (cached != null) {
            return cached;
        }
        
        // Only log debug info if debug mode is enabled
        boolean debugMode = IxnozaTranslatorClient.getInstance() != null && 
            IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().debugMode;
        
        String result = translateQuestTrackerInternal(text, debugMode);
        
        // Cache result (limit cache size to prevent memory issues)
        if (questTranslationCache.size() < 1000) {
            questTranslationCache.put(text, result);
        }
        
        return result;
    }
    
    /**
     * Internal method for quest tracker translation (called when cache miss)
     */
    private String translateQuestTrackerInternal(String text, boolean debugMode) {
        if (debugMode) {
            // Log input with apostrophe analysis
            String apostropheInfo = "";
            if (text.contains("'") || text.contains("’") || text.contains("‘")) {
                apostropheInfo = " [apostrophes: ";
                for (char c : text.toCharArray()) {
                    if (c == '\'' || c == '’' || c == '‘' || c == 'ʼ' || c == '′') {
                        apostropheInfo += "U+" + String.format("%04X", (int)c) + " ";
                    }
                }
                apostropheInfo += "]";
            }
            IxnozaTranslatorClient.LOGGER.info("[QuestTracker] translateQuestTracker input: '{}'{}  normalized: '{}'", text, apostropheInfo, normalizeApostrophes(text));
        }
        
        // Priority 1: Extract [coords] and check if base can be translated (case-insensitive)
        Matcher matcher = COORD_EXTRACT_PATTERN.matcher(text);
        
        String coordsOnly = "";
        String textWithoutCoords = text;
        if (matcher.find()) {
            // Extract actual coords from the text
            coordsOnly = "[" + matcher.group(2) + ", " + matcher.group(3) + ", " + matcher.group(4) + "]";
            
            // Remove [coords] and surrounding "at" but PRESERVE text after
            String beforeCoords = text.substring(0, matcher.start()).trim();
            String afterCoords = text.substring(matcher.end()).trim();
            
            // Clean up "at" prefix
            if (beforeCoords.toLowerCase().endsWith(" at")) {
                beforeCoords = beforeCoords.substring(0, beforeCoords.length() - 3).trim();
            }
            
            // Combine: before + after (without coords)
            if (!afterCoords.isEmpty()) {
                textWithoutCoords = beforeCoords + " " + afterCoords;
            } else {
                textWithoutCoords = beforeCoords;
            }
            
            // Clean up multiple spaces
            textWithoutCoords = textWithoutCoords.replaceAll("\\s+", " ").trim();
            
            if (debugMode) {
                IxnozaTranslatorClient.LOGGER.info("[QuestTracker] Extracted: before='{}' after='{}' combined='{}' coords='{}'", 
                    beforeCoords, afterCoords, textWithoutCoords, coordsOnly);
            }
        }
        
        // Normalized versions handle ’ (U+2019) vs ' in the dictionary
        String normalizedText = normalizeApostrophes(text);
        String normalizedWithoutCoords = normalizeApostrophes(textWithoutCoords);
        
        // Build list of variants to try in order of specificity
        List<String> searchVariants = new ArrayList<>();
        // ORIGINAL text first (preserves exact spaces as in dictionary)
        searchVariants.add(text);
        // Normalized apostrophes version
        if (!normalizedText.equals(text)) {
            searchVariants.add(normalizedText);
        }
        // Without coordinates
        if (!textWithoutCoords.equals(text)) {
            searchVariants.add(textWithoutCoords);
            if (!normalizedWithoutCoords.equals(textWithoutCoords)) {
                searchVariants.add(normalizedWithoutCoords);
            }
            // With " at" (for keys that end with "at" before the coords)
            searchVariants.add(textWithoutCoords + " at");
            if (!normalizedWithoutCoords.equals(textWithoutCoords)) {
                searchVariants.add(normalizedWithoutCoords + " at");
            }
            
            // Also try inserting " at" before " to "
            // e.g. "Kill Monsters to the southwest" -> "Kill Monsters at to the southwest"
            int toIndex = textWithoutCoords.toLowerCase().indexOf(" to ");
            if (toIndex > 0) {
                String withAtInMiddle = textWithoutCoords.substring(0, toIndex) + " at" + textWithoutCoords.substring(toIndex);
                searchVariants.add(withAtInMiddle);
                // Also normalized version
                if (!normalizedWithoutCoords.equals(textWithoutCoords)) {
                    int normToIndex = normalizedWithoutCoords.toLowerCase().indexOf(" to ");
                    if (normToIndex > 0) {
                        String normWithAtInMiddle = normalizedWithoutCoords.substring(0, normToIndex) + " at" + normalizedWithoutCoords.substring(normToIndex);
                        searchVariants.add(normWithAtInMiddle);
                    }
                }
            }
        }
        // With "." at the end
        final int variantCount = searchVariants.size();
        for (int i = 0; i < variantCount; i++) {
            String variant = searchVariants.get(i);
            if (!variant.endsWith(".")) {
                searchVariants.add(variant + ".");
            }
        }
        // Without "." at the end
        for (int i = searchVariants.size() - 1; i >= 0; i--) {
            String variant = searchVariants.get(i);
            if (variant.endsWith(".")) {
                String withoutDot = variant.substring(0, variant.length() - 1).trim();
                if (!searchVariants.contains(withoutDot)) {
                    searchVariants.add(withoutDot);
                }
            }
        }
        
        if (debugMode) {
            IxnozaTranslatorClient.LOGGER.info("[QuestTracker] Search variants: {}", searchVariants);
        }
        
        // Try exact match for each variant
        for (String searchText : searchVariants) {
            String exactMatch = questTrackerTranslations.get(searchText);
            if (exactMatch != null) {
                if (debugMode) {
                    IxnozaTranslatorClient.LOGGER.info("[QuestTracker] Found exact match for: '{}'", searchText);
                }
                String result = processTranslationValue(exactMatch);
                
                // If we found a base text match and have coords, merge them
                if (!coordsOnly.isEmpty() && !searchText.equals(text) && !searchText.equals(normalizedText)) {
                    return result + " " + coordsOnly;
                }
                return result;
            }
        }
        
        // Try case-insensitive match for all variants
        for (String searchText : searchVariants) {
            String lowerSearchText = searchText.toLowerCase();
            for (Map.Entry<String, String> entry : questTrackerTranslations.entrySet()) {
                String lowerKey = entry.getKey().toLowerCase();
                if (lowerKey.equals(lowerSearchText)) {
                    if (debugMode) {
                        IxnozaTranslatorClient.LOGGER.info("[QuestTracker] Case-insensitive match for: '{}'", searchText);
                    }
                    String result = processTranslationValue(entry.getValue());
                    
                    // If we found a base text match and have coords, merge them
                    if (!coordsOnly.isEmpty() && !searchText.equals(text) && !searchText.equals(normalizedText)) {
                        return result + " " + coordsOnly;
                    }
                    return result;
                }
            }
        }
        
        // Priority 2: Use precompiled patterns for dynamic coords
        if (hasCoordsPatterns && text.contains("[")) {  // Quick check before regex matching
            for (Map.Entry<Pattern, String> entry : coordsPatternsCache.entrySet()) {
                Pattern pattern = entry.getKey();
                
                // Try matching original text
                if (pattern.matcher(text).matches()) {
                    if (debugMode) {
                        IxnozaTranslatorClient.LOGGER.info("[QuestTracker] SUCCESS! Matched coords pattern for: '{}'", text);
                    }
                    return buildCoordsTranslation(entry.getValue(), text, coordsOnly);
                }
                
                // Try matching normalized version
                if (!normalizedText.equals(text) && pattern.matcher(normalizedText).matches()) {
                    if (debugMode) {
                        IxnozaTranslatorClient.LOGGER.info("[QuestTracker] SUCCESS! Matched coords pattern (normalized) for: '{}'", text);
                    }
                    return buildCoordsTranslation(entry.getValue(), text, coordsOnly);
                }
            }
        }
        
        // No match found
        if (debugMode) {
            IxnozaTranslatorClient.LOGGER.info("[QuestTracker] No translation found for: '{}' variants: {}", text, searchVariants);
        }
        
        return text; // Return original if no match
    }
    
    /**
     * Build the final translation with coords
     */
    private String buildCoordsTranslation(String translationTemplate, String originalText, String providedCoords) {
        String result = processTranslationValue(translationTemplate);
        
        // Use provided coords or extract from text
        String coordsToUse = providedCoords;
        if (coordsToUse.isEmpty()) {
            Matcher extractMatcher = COORDS_ONLY_PATTERN.matcher(originalText);
            if (extractMatcher.find()) {
                coordsToUse = "[" + extractMatcher.group(1) + ", " + extractMatcher.group(2) + ", " + extractMatcher.group(3) + "]";
            }
        }
        
        // Replace {coords} placeholder in translation if present
        if (result.contains("{coords}")) {
            result = result.replace("{coords}", coordsToUse);
        } else if (!coordsToUse.isEmpty()) {
            // Append coords at the end if no placeholder
            result = result + " " + coordsToUse;
        }
        
        return result;
    }
    
    // Patterns for coordinate extraction
    private static final Pattern COORD_EXTRACT_PATTERN = Pattern.compile("\\s*(at|в|on|на|in)?\\s*\\[(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\]\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern COORDS_ONLY_PATTERN = Pattern.compile("\\[(-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\]");
    
    /**
     * Clear quest translation cache
     */
    public void clearQuestTranslationCache() {
        questTranslationCache.clear();
    }
    
    /**
     * Translate Quest Tracker text with the leading color code preserved.
     */
    public String translateQuestTrackerWithColors(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Extract leading color code from text
        String leadingColorCode = extractLeadingColorCode(text);
        
        // Strip color codes from text for matching
        String stripped = stripColorCodes(text);
        
        // Text without color codes is translated directly
        if (stripped.equals(text)) {
            return translateQuestTracker(text);
        }
        
        // Translate without colors
        String translated = translateQuestTracker(stripped);
        
        // If translation didn't change anything, return original
        if (translated.equals(stripped)) {
            return text;
        }
        
        // Re-add leading color code if found
        if (leadingColorCode != null && !leadingColorCode.isEmpty()) {
            return leadingColorCode + translated;
        }
        
        return translated;
    }
    
    /**
     * Extract leading color code from text.
     * Returns just the color code without the actual text.
     * Supports: §-codes, §x§X§X§X§X§X§X hex codes
     */
    private String extractLeadingColorCode(String text) {
        if (text == null || text.isEmpty()) return null;
        
        StringBuilder result = new StringBuilder();
        int i = 0;
        
        // Check for color codes at the start
        while (i < text.length()) {
            char c = text.charAt(i);
            
            // Check for Minecraft color code (§)
            if (c == '§' && i + 1 < text.length()) {
                char nextChar = text.charAt(i + 1);
                
                // Check for hex color code (§x)
                if (nextChar == 'x' || nextChar == 'X') {
                    // §x§R§R§G§G§B§B (14 chars total) - must use length check
                    if (i + 13 < text.length()) {
                        result.append(text.substring(i, i + 14));
                        i += 14;
                        continue;
                    }
                }
                
                // §X (2 chars) - single character
                result.append(text.substring(i, i + 2));
                i += 2;
                continue;
            }
            
            break;
        }
        
        return result.length() > 0 ? result.toString() : null;
    }
    
    /**
     * Find original index of position in text with colors
     */
    private int findOriginalIndex(String original, int strippedIndex) {
        int i = 0;
        int count = 0;
        
        while (i < original.length() && count < strippedIndex) {
            char c = original.charAt(i);
            
            // Check for color code
            if (c == '§' && i + 1 < original.length()) {
                char nextChar = original.charAt(i + 1);
                if ((nextChar == 'x' || nextChar == 'X') && i + 13 < original.length()) {
                    // §x§R§R§G§G§B§B (14 chars) - skip entire hex code, don't increment count
                    i += 14;
                    continue;
                } else {
                    // §X (2 chars) - skip color code, don't increment count
                    i += 2;
                    continue;
                }
            }
            
            i++;
            count++;
        }
        
        return i;
    }
    
    /**
     * Partial translation using the UI dictionary with word boundary matching.
     */
    public String translatePartial(String text) {
        if (text == null || text.isEmpty()) return text;
        
        // Check license status - return original text if not licensed
        if (!LicenseManager.getInstance().shouldTranslate(text)) {
            return text;
        }
        
        // Don't translate chat messages or usernames
        if (looksLikeChatOrUsername(text)) {
            return text;
        }
        
        String result = text;
        
        // Sort by length (longest first)
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(allTranslations.entrySet());
        sortedEntries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String original = entry.getKey();
            String translation = entry.getValue();
            
            // Skip if original equals translation
            if (original.equals(translation)) continue;
            
            // Skip empty entries and very short keys (< 8 chars) - they're too risky for partial translation
            // BUT allow keys ending with ":"
            if ((original.isEmpty() || translation.isEmpty() || original.length() < 8) && !original.endsWith(":")) continue;
            
            // Skip if key is a common English word
            if (isCommonEnglishWord(original.toLowerCase())) continue;
            
            // Use word boundary matching
            String lowerResult = result.toLowerCase();
            String lowerOriginal = original.toLowerCase();
            
            // Find all occurrences with word boundary check
            int idx = lowerResult.indexOf(lowerOriginal);
            while (idx >= 0) {
                boolean startOk = (idx == 0) || !Character.isLetterOrDigit(result.charAt(idx - 1));
                int endIdx = idx + original.length();
                boolean endOk = (endIdx >= result.length()) || !Character.isLetterOrDigit(result.charAt(endIdx));
                
                if (startOk && endOk) {
                    String before = result.substring(0, idx);
                    String after = result.substring(endIdx);
                    result = before + processTranslationValue(translation) + after;
                    
                    lowerResult = result.toLowerCase();
                    int nextSearch = idx + translation.length();
                    if (nextSearch >= lowerResult.length()) break;
                    idx = lowerResult.indexOf(lowerOriginal, nextSearch);
                } else {
                    idx = lowerResult.indexOf(lowerOriginal, idx + 1);
                }
            }
        }
        
        return result;
    }

    /**
     * Add a built-in translation if not already present
     */
    private void addBuiltInTranslationIfMissing(String key, String russian) {
        if (!questTrackerTranslations.containsKey(key)) {
            questTrackerTranslations.put(key, russian);
        }
    }
    
    /**
     * Log all loaded UI translations
     */
    public void logAllTranslations() {
        IxnozaTranslatorClient.LOGGER.info("=== All loaded translations ({} total) ===", allTranslations.size());
        for (Map.Entry<String, String> entry : allTranslations.entrySet()) {
            IxnozaTranslatorClient.LOGGER.info("  '{}' -> '{}'", entry.getKey(), entry.getValue());
        }
        IxnozaTranslatorClient.LOGGER.info("=== End of translations ===");
    }

    /**
     * Convert hex color codes to Minecraft format in translation text.
     * Supports: &#RRGGBB and {#RRGGBB} formats
     */
    public static String convertHexColors(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        Matcher matcher = HEX_COLOR_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        
        while (matcher.find()) {
            String hexColor = matcher.group(2);
            
            // Convert hex to Minecraft format: &#RRGGBB -> §x§R§R§G§G§B§B
            StringBuilder mcColor = new StringBuilder("§x");
            for (char c : hexColor.toCharArray()) {
                mcColor.append("§").append(Character.toLowerCase(c));
            }
            
            matcher.appendReplacement(result, mcColor.toString());
        }
        matcher.appendTail(result);
        
        return result.toString();
    }
    
    /**
     * Process translation value - convert hex colors 
     */
    public static String processTranslationValue(String value) {
        if (value == null) return null;
        
        // Convert hex colors to Minecraft format
        return convertHexColors(value);
    }
    
    /**
     * Copy a resource file to the actual config file location
     */
    private void copyResourceToFile(String resourcePath, Path targetPath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                IxnozaTranslatorClient.LOGGER.warn("Resource not found: {}", resourcePath);
                return;
            }
            
            // Ensure parent directories exist
            Files.createDirectories(targetPath.getParent());
            
            // Copy resource to file
            try (OutputStream os = Files.newOutputStream(targetPath)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }
            
            IxnozaTranslatorClient.LOGGER.info("Copied resource {} to {}", resourcePath, targetPath);
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to copy resource {} to {}: {}", resourcePath, targetPath, e.getMessage());
        }
    }
    
    private void createDefaultSkillsFile(Path file) {
        try {
            // Create config directory if it doesn't exist
            Files.createDirectories(file.getParent());
            
            // Try to copy from resources first
            try (InputStream is = getClass().getResourceAsStream("/assets/ixnoza_translator/lang/ru/skills.json")) {
                if (is != null) {
                    String fullJson = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    Files.writeString(file, fullJson, StandardCharsets.UTF_8);
                    IxnozaTranslatorClient.LOGGER.info("Copied full skills.json from mod resources (370 abilities)");
                    return;
                }
            } catch (IOException e) {
                IxnozaTranslatorClient.LOGGER.warn("Could not copy skills.json from resources: {}", e.getMessage());
            }
            
            // Fallback: create minimal skills.json
            String defaultContent = "{\n" +
                "    \"_comment\": \"Переводы для Ability Tree (навыки классов)\",\n" +
                "    \"_info\": \"Полный файл с 370 способностями должен был скопироваться из ре\uFFFD\uFFFDурсов мода.\",\n" +
                "    \"_help\": \"Скачайте полный skills.json с GitHub: https://github.com/your-repo/ixnoza-translator\",\n" +
                "\n" +
                "    \"common\": {\n" +
                "        \"terms\": {\n" +
                "            \"Ability Points\": { \"original\": \"Ability Points\", \"translation\": \"Очки способностей\" },\n" +
                "            \"Unlock\": { \"original\": \"Unlock\", \"translation\": \"Разблокировать\" },\n" +
                "            \"Locked\": { \"original\": \"Locked\", \"translation\": \"Заблокировано\" },\n" +
                "            \"Cost\": { \"original\": \"Cost\", \"translation\": \"Стоимость\" },\n" +
                "            \"Cooldown\": { \"original\": \"Cooldown\", \"translation\": \"Перезарядка\" },\n" +
                "            \"Duration\": { \"original\": \"Duration\", \"translation\": \"Длительность\" },\n" +
                "            \"Damage\": { \"original\": \"Damage\", \"translation\": \"Урон\" },\n" +
                "            \"Mana Cost\": { \"original\": \"Mana Cost\", \"translation\": \"Стоимость маны\" }\n" +
                "        }\n" +
                "    }\n" +
                "}\n";
            
            Files.writeString(file, defaultContent, StandardCharsets.UTF_8);
            IxnozaTranslatorClient.LOGGER.info("Created minimal skills.json (download full version from GitHub)");
            
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to create default skills.json: {}", e.getMessage());
        }
    }
    
    /**
     * Create default npc_menus.json file with example translations
     */
    private void createDefaultNpcMenusFile(Path file) {
        String defaultContent = """
            {
                "_comment": "Переводы для NPC меню Ixnoza (Item Identifier, Blacksmith, Trade Market и т.д.)",
                "_format": "Формат: 'Английский текст': 'Русский перевод'",
                "_unicode_info": "Ixnoza использует специальные Unicode символы в заголовках меню",
                
                "Item Identifier": {
                    "_unicode_pattern": "\\\\uDAFF\\\\uDFF8\\\\uE018",
                    "_comment_multiline": "Многострочные тексты записывайте в одну строку через пробел",
                    "Add items to identify": "Добавьте предметы для идентификации",
                    "Add items to identify Click on items in your inventory to add them to be identified": "Добавьте предметы для идентификации. Нажмите на предметы в инвентаре, чтобы добавить их для идентификации.",
                    "Click on items in your inventory to add them to be identified": "Нажмите на предметы в инвентаре, чтобы добавить их для идентификации",
                    "inventory": "инвентарь",
                    "Click an item to identify it": "Нажмите на предмет, чтобы идентифицировать его",
                    "Identify": "Идентифицировать",
                    "Identified": "Идентифицирован",
                    "Unidentified": "Неиден\uFFFD\uFFFDифицирован",
                    "Cost": "Стоимость",
                    "Level": "Уровень",
                    "Lv.": "Ур.",
                    "Required Level": "Требуемый уровень",
                    "Click to identify": "Нажмите для идентификации",
                    "This item needs to be identified": "Этот предмет нужно идентифицировать",
                    "Item successfully identified!": "Предмет успешно идентифицирован!",
                    "Not enough emeralds": "Недостаточно изумрудов",
                    "Identification Cost": "Стоимость идентификации"
                },
                
                "Blacksmith": {
                    "_unicode_pattern": "\\\\uDAFF\\\\uDFF8\\\\uE016",
                    "Repair": "Починить",
                    "Repair All": "Починить всё",
                    "Repair Cost": "Стоимость починки",
                    "Durability": "Прочность",
                    "Click to repair": "Нажмите для починки",
                    "Item repaired!": "Предмет починен!",
                    "Scrap": "Утилизировать",
                    "Scrap Item": "Утилизировать предмет",
                    "You will receive": "Вы получите"
                },
                
                "Powder Master": {
                    "Apply Powder": "Применить порошок",
                    "Remove Powder": "Удалить порошок",
                    "Powder Slot": "Слот для порошка",
                    "No powder applied": "Порошок не применён",
                    "Click to apply": "Нажмите дл\uFFFD\uFFFD применения",
                    "Click to remove": "Нажмите для удаления",
                    "Fire Powder": "Огнен\uFFFD\uFFFDый порошок",
                    "Water Powder": "Водяной порошок",
                    "Air Powder": "Воздушный порошок",
                    "Thunder Powder": "Громовой порошок",
                    "Earth Powder": "Зем\uFFFD\uFFFDяной порошок"
                },
                
                "Trade Market": {
                    "_unicode_pattern": "\\\\uDAFF\\\\uDFE8\\\\uE011",
                    "Buy": "Купить",
                    "Sell": "Продать",
                    "Price": "Цена",
                    "Amount": "Количес\uFFFD\uFFFDво",
                    "Total": "Итого",
                    "Your Listings": "Ваши объявления",
                    "Search": "Поиск",
                    "Filter": "Фильтр",
                    "Sort by": "Сортировать по",
                    "Price: Low to High": "Ц\uFFFD\uFFFDна: от низкой к высокой",
                    "Price: High to Low": "Цена: от вы\uFFFD\uFFFDокой к низкой",
                    "Click to buy": "Н\uFFFD\uFFFDжмите для покупки",
                    "Click to sell": "Н\uFFFD\uFFFDжмите для продажи",
                    "Listing created": "Объявление создано",
                    "Listing removed": "Объявление удалено"
                },
                
                "Bank": {
                    "_unicode_pattern_character": "\\\\uDAFF\\\\uDFF0\\\\uE00F\\\\uDAFF\\\\uDF68\\\\uF001",
                    "_unicode_pattern_account": "\\\\uDAFF\\\\uDFF0\\\\uE00F\\\\uDAFF\\\\uDF68\\\\uF000",
                    "Character Bank": "Банк персонажа",
                    "Account Bank": "Банк аккаунта",
                    "Page": "Страница",
                    "Next Page": "Следующая страница",
                    "Previous Page": "Предыдущая страница",
                    "Deposit": "Положить",
                    "Withdraw": "Забрать",
                    "Storage": "Хранилище",
                    "Quick Jump": "Быстрый переход"
                },
                
                "Common": {
                    "_comment": "Общи\uFFFD\uFFFD фразы д\uFFFD\uFFFDя всех NPC меню",
                    "Click": "Нажмите",
                    "Right-Click": "ПКМ",
                    "Left-Click": "ЛКМ",
                    "Shift-Click": "Shift+Клик",
                    "Close": "Закрыть",
                    "Back": "Назад",
                    "Confirm": "Подтвердить",
                    "Cancel": "Отмена",
                    "Yes": "Да",
                    "No": "Нет",
                    "emeralds": "изумрудов",
                    "Emerald": "Изумруд",
                    "Emeralds": "Изумруды",
                    "Emerald Block": "Блок и\uFFFD\uFFFDумруда",
                    "Liquid Emerald": "Жидкий изумруд"
                }
            }
            """;
        
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, defaultContent, StandardCharsets.UTF_8);
            IxnozaTranslatorClient.LOGGER.info("Created default npc_menus.json with example translations");
        } catch (IOException e) {
            IxnozaTranslatorClient.LOGGER.error("Failed to create default npc_menus.json: {}", e.getMessage());
        }
    }
    
    /**
     * Translate skill/ability tree text.
     * First tries exact dictionary match, then partial translation, then pattern matching.
     */
    public String translateSkillText(String text) {
        if (text == null || text.isEmpty()) return null;
        
        // 1. Try exact dictionary match first
        String translation = getSkillTranslation(text);
        if (translation != null) return translation;
        
        // 2. Try partial translation (replaces keywords)
        String partial = translateSkillPartial(text);
        if (partial != null && !partial.equals(text)) {
            return partial;
        }
        
        // 3. Try pattern matching
        String pattern = translateWithPatterns(text, "skills");
        if (pattern != null && !pattern.equals(text)) return pattern;
        
        return null;
    }
    
    /**
     * Get skill translation from the skills dictionary.
     * Returns null if no translation found.
     */
    public String getSkillTranslation(String text) {
        if (text == null || text.isEmpty()) return null;
        
        String stripped = stripColorCodes(text);
        String normalized = normalizeForMatching(stripped);
        
        // Try exact match
        String translation = skillTranslations.get(normalized);
        if (translation != null) return translation;
        
        // Try lowercase match
        translation = skillTranslations.get(normalized.toLowerCase());
        if (translation != null) return translation;
        
        return null;
    }
    
    /**
     * Translate text using pattern matching with placeholders {n}, {m}, {s}.
     * Fallback for when exact dictionary match fails.
     */
    public String translateWithPatterns(String text, String category) {
        if (text == null || text.isEmpty()) return text;
        
        Map<String, String> translations;
        if ("skills".equals(category)) {
            translations = skillTranslations;
        } else if ("items".equals(category)) {
            translations = itemTranslations;
        } else {
            return text;
        }
        
        String stripped = stripColorCodes(text).trim();
        
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            String pattern = entry.getKey();
            if (!pattern.contains("{n}") && !pattern.contains("{m}") && !pattern.contains("{s}")) continue;
            
            // Convert pattern to regex
            String regex = escapeRegexWithFlexibleSpaces(pattern);
            regex = regex.replace("\\{n\\}", "([-+]?\\d+\\.?\\d*%?)");
            regex = regex.replace("\\{m\\}", "([-+]?\\d+\\.?\\d*%?)");
            regex = regex.replace("\\{s\\}", "([A-Za-z]+)");
            
            try {
                Pattern p = Pattern.compile("(?i)" + regex);
                Matcher m = p.matcher(stripped);
                
                if (m.matches()) {
                    String translation = entry.getValue();
                    int groupCount = m.groupCount();
                    for (int i = 1; i <= groupCount; i++) {
                        String value = m.group(i);
                        if (translation.contains("{n}")) {
                            translation = translation.replaceFirst("\\{n\\}", value);
                        } else if (translation.contains("{m}")) {
                            translation = translation.replaceFirst("\\{m\\}", value);
                        } else if (translation.contains("{s}")) {
                            translation = translation.replaceFirst("\\{s\\}", value);
                        }
                    }
                    return processTranslationValue(translation);
                }
            } catch (Exception ignored) {}
        }
        
        return text;
    }
    
    /**
     * Escape regex characters but keep spaces flexible (allow multiple spaces between words)
     */
    private String escapeRegexWithFlexibleSpaces(String pattern) {
        if (pattern == null || pattern.isEmpty()) return "";
        
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == ' ') {
                // Allow multiple whitespace characters
                result.append("\\s+");
            } else if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                // Escape special regex characters
                result.append('\\').append(c);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
