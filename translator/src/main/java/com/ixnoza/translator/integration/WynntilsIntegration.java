/*
 * Reads quest-tracker and NPC-dialogue state from the Wynntils mod through reflection, and offers
 * checks for whether the client is on an Ixnoza server and inside a playable world. initialize()
 * must run first: until it sets wynntilsLoaded, every reflective path reports nothing. The
 * reflection handles are looked up once, lazily, by initializeReflection() on the first public
 * query. They are kept in static fields shared by every method. Tracker values are refreshed by
 * updateCache() at most once per UPDATE_INTERVAL and dialogue values by updateDialogueCache() at
 * most once per 50 ms, so callers may poll every frame and mostly receive the cached strings.
 * World detection keeps a sticky confirmedInWorld flag that only resetWorldState() or a failed
 * client or server check clears.
 */
package com.ixnoza.translator.integration;

import com.ixnoza.translator.IxnozaTranslatorClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Integration with Wynntils mod to read quest tracking data.
 * Detects if Wynntils is loaded and provides access to quest tracker info.
 *
 * Uses reflection to call the Wynntils API.
 */
public class WynntilsIntegration {
    /**
     * Only initialize() writes this flag, and initializeReflection() and isReflectionAvailable()
     * both test it, so before initialize() runs, every reflective query returns false or an empty
     * string.
     */
    private static boolean wynntilsLoaded = false;
    /**
     * Marks that initializeReflection() has already run, whatever its outcome; reflectionAvailable
     * separately records whether it succeeded.
     */
    private static boolean reflectionInitialized = false;
    private static boolean reflectionAvailable = false;

    // Cached reflection references
    private static Object activityModel = null;
    /**
     * Filled by initializeReflection() and always invoked with activityModel as the target; they
     * are only used after reflectionAvailable is true, which requires all four of these lookups to
     * have succeeded.
     */
    private static Method getTrackedNameMethod = null;
    private static Method getTrackedTypeMethod = null;
    private static Method getTrackedTaskMethod = null;
    private static Method isTrackingMethod = null;
    /**
     * Shared by the tracker task read and by extractTextFromObject(), where invoking it on an
     * object that is not a StyledText throws and falls through to the next option.
     */
    private static Method getStringMethod = null;
    private static Method getStringWithoutFormattingMethod = null;
    /**
     * The enum's name() method, used to get the constant name of the tracked type so
     * formatActivityType() can map it to display text.
     */
    private static Method activityTypeNameMethod = null;

    // Dialogue Model reflection
    private static Object dialogueModel = null;
    /**
     * Chosen by matching method names rather than by exact signatures, so any of these may stay
     * null while the others are set.
     */
    private static Method isDialogueActiveMethod = null;
    private static Method getCurrentDialogueMethod = null;
    private static Method getDialogueLinesMethod = null;
    /**
     * True when either the current-dialogue method or the dialogue-lines method was found; the
     * active-check method does not count toward it.
     */
    private static boolean dialogueReflectionAvailable = false;
    
    // Cached quest tracker data
    private static String lastTrackedName = "";
    private static String lastTrackedType = "";
    private static String lastTrackedTask = "";
    private static long lastUpdateTime = 0;
    /**
     * Throttle for updateCache(): if it refreshed at t=1000 ms, a call at t=1050 returns the
     * cached strings and a call at t=1100 refreshes, because 100 is not less than the interval.
     */
    private static final long UPDATE_INTERVAL = 100; // Update every 100ms

    // Dialogue cached values
    private static String lastDialogueText = "";
    /**
     * Derived from lastDialogueText by NPC_DIALOGUE_PATTERN on each dialogue refresh, not read
     * from the model.
     */
    private static String lastDialogueSpeaker = "";
    /**
     * The dialogue cache has its own 50 ms throttle, independent of the tracker's UPDATE_INTERVAL.
     */
    private static long lastDialogueUpdateTime = 0;
    // Ixnoza NPC dialogue format: [1/5] NPC Name: dialogue text
    private static final Pattern NPC_DIALOGUE_PATTERN = Pattern.compile("^\\[(\\d+/\\d+)\\]\\s*([^:]+):\\s*(.+)$");
    
    // Debug tracking
    private static boolean lastTrackingState = false;
    /**
     * Counts updateCache() refreshes that got past the throttle, so the first ten of them are
     * logged whatever the tracking state is.
     */
    private static int debugCallCount = 0;

    /**
     * Only records whether the mod is present; no Wynntils class is touched here, so this is safe
     * to call before the mod's models exist.
     */
    public static void initialize() {
        wynntilsLoaded = FabricLoader.getInstance().isModLoaded("wynntils");
        if (wynntilsLoaded) {
            IxnozaTranslatorClient.LOGGER.info("Wynntils detected! Quest tracker overlay will show translations.");
            // Reflection is initialized lazily on first use
        } else {
            IxnozaTranslatorClient.LOGGER.info("Wynntils not detected. Quest tracker will read from standard scoreboard.");
        }
    }

    /**
     * Initialize reflection access to Wynntils Activity model.
     * Called lazily on first use when Wynntils models are loaded.
     */
    private static void initializeReflection() {
        // The flag is set before any lookups, so a lookup that fails with a missing class, field
        // or method is never retried, and reflectionAvailable stays false for the session.
        if (reflectionInitialized) {
            return;
        }
        reflectionInitialized = true;

        if (!wynntilsLoaded) {
            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Wynntils not detected, reflection disabled");
            return;
        }

        try {
            // Get Models class
            Class<?> modelsClass = Class.forName("com.wynntils.core.components.Models");
            // getField finds only public fields; get(null) reads it as a static field.
            Field activityField = modelsClass.getField("Activity");
            activityModel = activityField.get(null);

            if (activityModel == null) {
                IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] Models.Activity is null, will retry later");
                // The only path that clears the flag: the Models class exists but Activity has not
                // been assigned yet, so the next query tries the whole lookup again.
                reflectionInitialized = false; // Allow retry later
                return;
            }

            // Get ActivityModel class and methods
            Class<?> activityModelClass = activityModel.getClass();
            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] ActivityModel class: {}", activityModelClass.getName());

            // List available methods
            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Available methods in ActivityModel:");
            // Diagnostic only; it lists methods whose names contain "track" and has no effect on
            // which methods are used.
            for (Method m : activityModelClass.getMethods()) {
                if (m.getName().contains("Track") || m.getName().contains("track")) {
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration]   - {} (params: {})", m.getName(), m.getParameterCount());
                }
            }

            // Any missing name here throws NoSuchMethodException into the catch below, leaving
            // reflectionAvailable false so tracker queries return empty values.
            getTrackedNameMethod = activityModelClass.getMethod("getTrackedName");
            getTrackedTypeMethod = activityModelClass.getMethod("getTrackedType");
            getTrackedTaskMethod = activityModelClass.getMethod("getTrackedTask");
            isTrackingMethod = activityModelClass.getMethod("isTracking");

            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Got methods: getTrackedName={}, getTrackedType={}, getTrackedTask={}, isTracking={}",
                getTrackedNameMethod != null, getTrackedTypeMethod != null, getTrackedTaskMethod != null, isTrackingMethod != null);

            // Get StyledText class for getString method
            Class<?> styledTextClass = Class.forName("com.wynntils.core.text.StyledText");
            getStringMethod = styledTextClass.getMethod("getString");

            // Also try to get getStringWithoutFormatting for cleaner text
            try {
                // Optional: its absence is caught locally and does not stop the rest of the
                // initialization.
                getStringWithoutFormattingMethod = styledTextClass.getMethod("getStringWithoutFormatting");
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Found getStringWithoutFormatting method");
            } catch (NoSuchMethodException e) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] getStringWithoutFormatting not available, using getString");
            }

            // Get ActivityType enum class
            Class<?> activityTypeClass = Class.forName("com.wynntils.models.activities.type.ActivityType");
            // Resolved on the enum class, so it can be invoked on whatever constant getTrackedType
            // returns.
            activityTypeNameMethod = activityTypeClass.getMethod("name");

            // Set before the dialogue lookup, and that lookup has its own catch, so a dialogue
            // failure leaves the tracker usable.
            reflectionAvailable = true;
            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Successfully initialized reflection for Wynntils Activity model");

            try {
                Field dialogueField = modelsClass.getField("Dialogue");
                dialogueModel = dialogueField.get(null);
                
                if (dialogueModel != null) {
                    Class<?> dialogueModelClass = dialogueModel.getClass();
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] DialogueModel class: {}", dialogueModelClass.getName());
                    
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Available methods in DialogueModel:");
                    for (Method m : dialogueModelClass.getMethods()) {
                        if (m.getName().toLowerCase().contains("dialogue") || 
                            m.getName().toLowerCase().contains("current") ||
                            m.getName().toLowerCase().contains("active") ||
                            m.getName().toLowerCase().contains("text")) {
                            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration]   - {} (params: {}, return: {})", 
                                m.getName(), m.getParameterCount(), m.getReturnType().getSimpleName());
                        }
                    }
                    
                    // Each match overwrites the previous one, and getMethods returns methods in no
                    // particular order, so when several names match, the one kept depends on that
                    // order. For example, any zero-argument method whose name contains "active"
                    // qualifies as the active check.
                    for (Method m : dialogueModelClass.getMethods()) {
                        String name = m.getName().toLowerCase();
                        if ((name.contains("active") || name.contains("indialogue")) && m.getParameterCount() == 0) {
                            isDialogueActiveMethod = m;
                            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Found dialogue active method: {}", m.getName());
                        }
                        if (name.contains("current") && name.contains("dialogue") && m.getParameterCount() == 0) {
                            getCurrentDialogueMethod = m;
                            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Found current dialogue method: {}", m.getName());
                        }
                        if (name.contains("dialogueline") && m.getParameterCount() == 0) {
                            getDialogueLinesMethod = m;
                            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Found dialogue lines method: {}", m.getName());
                        }
                    }
                    
                    // If the Dialogue field exists but holds null, this line is skipped and
                    // dialogue stays unavailable; unlike the Activity case, that is not retried.
                    dialogueReflectionAvailable = getCurrentDialogueMethod != null || getDialogueLinesMethod != null;
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Dialogue reflection available: {}", dialogueReflectionAvailable);
                }
            } catch (Exception dialogueEx) {
                // Catches everything from the dialogue lookup, including a missing Dialogue field,
                // so only dialogue features are disabled.
                IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] Failed to initialize Dialogue model: {}", dialogueEx.getMessage());
            }

        } catch (ClassNotFoundException e) {
            // Reached when one of the Wynntils classes cannot be loaded; reflectionInitialized
            // stays true, so the lookup is not attempted again.
            IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] Wynntils classes not found: {}", e.getMessage());
            e.printStackTrace();
        } catch (NoSuchFieldException | NoSuchMethodException e) {
            // A renamed field or method lands here; whatever was assigned before the failure stays
            // in the static fields, but reflectionAvailable remains false.
            IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] Wynntils API may have changed: {}", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.error("[WynntilsIntegration] Failed to initialize reflection: {}", e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean isWynntilsDetected() {
        return wynntilsLoaded;
    }

    /**
     * Check if Wynntils reflection API is available.
     */
    public static boolean isReflectionAvailable() {
        // Lazy entry point used by every public query; once initialization has run, this only
        // returns the stored result.
        if (!reflectionInitialized && wynntilsLoaded) {
            initializeReflection();
        }
        return reflectionAvailable;
    }

    /**
     * Check if Wynntils is currently tracking a quest/activity.
     */
    public static boolean isTracking() {
        if (!isReflectionAvailable()) {
            return false;
        }

        // Refreshes the cached name, type and task as a side effect, then asks the model directly;
        // a null result fails the boolean unboxing, which is caught and reported as false.
        updateCache();

        try {
            return (boolean) isTrackingMethod.invoke(activityModel);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get the name of the tracked quest/activity.
     */
    public static String getTrackedName() {
        // With reflection unavailable, updateCache() returns at once and this yields the initial
        // empty string or the last cached value.
        updateCache();
        return lastTrackedName;
    }

    /**
     * Get the type of the tracked quest/activity (e.g., "Dungeon", "Quest").
     */
    public static String getTrackedType() {
        updateCache();
        return lastTrackedType;
    }

    /**
     * Get the current task description.
     */
    public static String getTrackedTask() {
        updateCache();
        return lastTrackedTask;
    }

    /**
     * Reads name, type and task from the activity model into the last* fields; every public getter
     * funnels through here.
     */
    private static void updateCache() {
        if (!isReflectionAvailable()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Subtraction of two millisecond timestamps; while the gap is under UPDATE_INTERVAL the
        // previous values are kept.
        if (now - lastUpdateTime < UPDATE_INTERVAL) {
            return;
        }
        lastUpdateTime = now;

        // Check debug mode
        boolean debugMode = IxnozaTranslatorClient.getInstance() != null &&
                IxnozaTranslatorClient.getInstance().getConfigManager() != null &&
                IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().debugMode;

        // One outer catch covers every reflective call below; on an exception the fields keep
        // whatever was assigned before the failure.
        try {
            // Clears both flags so initializeReflection() runs again in full; if Activity is still
            // null, the refresh is skipped.
            if (activityModel == null) {
                IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] activityModel is null, trying to reinitialize");
                reflectionInitialized = false;
                reflectionAvailable = false;
                initializeReflection();
                if (activityModel == null) {
                    return;
                }
            }

            // Check isTracking - handle potential null or reflection issues
            Object trackingResult = isTrackingMethod.invoke(activityModel);
            // A null result counts as not tracking instead of failing the cast.
            boolean tracking = trackingResult != null && (Boolean) trackingResult;

            // Log when tracking state changes, and for the first 10 calls
            debugCallCount++;
            // Logs on each tracking-state change and on the first ten refreshes; lastTrackingState
            // is only updated inside this branch.
            if (tracking != lastTrackingState || debugCallCount <= 10) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] updateCache #{}: isTracking={} (was: {}, raw: {})",
                        debugCallCount, tracking, lastTrackingState, trackingResult);
                lastTrackingState = tracking;
            }

            if (debugMode) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] updateCache: isTracking={} (raw result: {})", tracking, trackingResult);
            }

            // Even when the model says it is not tracking, name and task are read once more.
            // Non-empty results are kept, with the task color-stripped and the type set when
            // available, and the method returns. If both are empty or the reads throw, all three
            // fields are cleared.
            if (!tracking) {
                // Check for data even when isTracking() is false
                try {
                    Object nameResult = getTrackedNameMethod.invoke(activityModel);
                    Object taskResult = getTrackedTaskMethod.invoke(activityModel);

                    String tempName = nameResult != null ? nameResult.toString() : "";
                    String tempTask = "";
                    // This path uses getString, not getStringWithoutFormatting, and relies on
                    // stripColorCodes() to remove formatting afterwards.
                    if (taskResult != null && getStringMethod != null) {
                        tempTask = (String) getStringMethod.invoke(taskResult);
                    }

                    // If we found data despite isTracking() being false, use it
                    if (!tempName.isEmpty() || !tempTask.isEmpty()) {
                        IxnozaTranslatorClient.LOGGER.warn("[WynntilsIntegration] BUG DETECTED: isTracking=false but got data! name='{}' task='{}'",
                                tempName, tempTask);
                        lastTrackedName = tempName;
                        lastTrackedTask = stripColorCodes(tempTask);
                        // Also get type
                        Object typeResult = getTrackedTypeMethod.invoke(activityModel);
                        // When the type is null, lastTrackedType keeps its previous value on this
                        // path, while the tracking path below sets it to an empty string.
                        if (typeResult != null && activityTypeNameMethod != null) {
                            String enumName = (String) activityTypeNameMethod.invoke(typeResult);
                            lastTrackedType = formatActivityType(enumName);
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Ignore - will clear below
                }

                // No tracking data
                lastTrackedName = "";
                lastTrackedType = "";
                lastTrackedTask = "";
                return;
            }

            // Get tracked name
            Object nameResult = getTrackedNameMethod.invoke(activityModel);
            // toString() of whatever the model returns; null becomes an empty string so the
            // isEmpty() checks below cannot fail.
            lastTrackedName = nameResult != null ? nameResult.toString() : "";
            if (debugMode) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Got name: '{}' (raw: {})", lastTrackedName, nameResult);
            }

            // Get tracked type - use reflection to get enum name directly
            Object typeResult = getTrackedTypeMethod.invoke(activityModel);
            // Both the value and the enum name() method must be present; otherwise the type is
            // shown as empty.
            if (typeResult != null && activityTypeNameMethod != null) {
                String enumName = (String) activityTypeNameMethod.invoke(typeResult);
                lastTrackedType = formatActivityType(enumName);
                if (debugMode) {
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Got type: '{}' -> '{}'", enumName, lastTrackedType);
                }
            } else {
                lastTrackedType = "";
                if (debugMode) {
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Type is null (raw: {})", typeResult);
                }
            }

            // Get tracked task (StyledText)
            // Prefer getStringWithoutFormatting
            Object taskResult = getTrackedTaskMethod.invoke(activityModel);
            if (debugMode) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Task raw result: {} (class: {})",
                        taskResult, taskResult != null ? taskResult.getClass().getName() : "null");
            }
            // Unformatted text is preferred; if invoking it throws, getString is used, and if
            // neither method exists, the task keeps its previous value before stripping.
            if (taskResult != null) {
                // Try getStringWithoutFormatting first
                if (getStringWithoutFormattingMethod != null) {
                    // Only the unformatted read is guarded here; an exception from the getString
                    // fallback reaches the outer catch.
                    try {
                        lastTrackedTask = (String) getStringWithoutFormattingMethod.invoke(taskResult);
                        if (debugMode) {
                            IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Got task via getStringWithoutFormatting: '{}'",
                                    lastTrackedTask != null ? lastTrackedTask.replace("\n", "\\n") : "null");
                        }
                    } catch (Exception e) {
                        // Fallback to getString
                        if (getStringMethod != null) {
                            lastTrackedTask = (String) getStringMethod.invoke(taskResult);
                        }
                    }
                } else if (getStringMethod != null) {
                    lastTrackedTask = (String) getStringMethod.invoke(taskResult);
                }
                // Strip any remaining color codes
                if (lastTrackedTask != null) {
                    // Removes any remaining § codes and trims surrounding whitespace; a null
                    // result becomes an empty string so later isEmpty() and replace() calls are
                    // safe.
                    lastTrackedTask = stripColorCodes(lastTrackedTask);
                } else {
                    lastTrackedTask = "";
                }
                if (debugMode) {
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Got task (final): '{}'",
                            lastTrackedTask.replace("\n", "\\n"));
                }
            } else {
                lastTrackedTask = "";
                if (debugMode) {
                    IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] Task is null or empty");
                }
            }

            // Log result at INFO level whenever data is found
            if (!lastTrackedName.isEmpty() || !lastTrackedTask.isEmpty()) {
                // Logged at INFO on every refresh that has a name or a task, independent of
                // debugMode.
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] GOT DATA: type='{}' name='{}' task='{}'",
                        lastTrackedType, lastTrackedName, lastTrackedTask);
            }
            if (debugMode) {
                IxnozaTranslatorClient.LOGGER.info("[WynntilsIntegration] RESULT: type='{}' name='{}' task='{}'",
                        lastTrackedType, lastTrackedName, lastTrackedTask);
            }

        } catch (Exception e) {
            // Any exception from the tracking path ends the refresh; the next attempt comes after
            // UPDATE_INTERVAL has passed.
            IxnozaTranslatorClient.LOGGER.error("[WynntilsIntegration] Error in updateCache: {}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Format activity type from enum name to readable string.
     */
    private static String formatActivityType(String enumName) {
        // Null or empty input maps to an empty string, matching the empty values used elsewhere
        // for "no type".
        if (enumName == null || enumName.isEmpty()) {
            return "";
        }
        // Convert enum names to readable format
        return switch (enumName.toUpperCase()) {
            // The input is upper-cased before matching, so "quest" and "Quest" both give "Quest".
            case "QUEST" -> "Quest";
            case "MINI_QUEST" -> "Mini-Quest";
            case "CAVE" -> "Cave";
            case "DUNGEON" -> "Dungeon";
            case "RAID" -> "Raid";
            case "DISCOVERY" -> "Discovery";
            case "SECRET_DISCOVERY" -> "Secret Discovery";
            case "WORLD_EVENT" -> "World Event";
            case "STORYLINE_QUEST" -> "Storyline Quest";
            case "RECOMMENDED" -> "Recommended";
            case "CONTENT" -> "Content";
            // Unknown names keep their original case and only have underscores turned into spaces:
            // "LOOTRUN_CAMP" becomes "LOOTRUN CAMP".
            default -> enumName.replace("_", " "); // Fallback for unknown types
        };
    }

    /**
     * Strip Minecraft color codes from text (§ followed by character, and §xRRGGBB hex colors)
     */
    private static String stripColorCodes(String text) {
        // Hex colors are removed first, because the single-code pattern would otherwise remove
        // only §x and leave the six digits. For example, "§x§f§f§0§0§0§0Red" becomes "Red" and "
        // §aFind §lthe key " becomes "Find the key"; null input returns an empty string.
        if (text == null) return "";
        // Remove hex color codes §x§R§R§G§G§B§B
        String result = text.replaceAll("§[xX](§[0-9a-fA-F]){6}", "");
        // Remove section symbol followed by a formatting code character
        result = result.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
        // Clean up extra whitespace
        return result.trim();
    }

    /**
     * Requires both dialogue availability and the separately matched active-check method; if that
     * method was not found, this reports false even though the text getters may work.
     */
    public static boolean isDialogueActive() {
        if (!isReflectionAvailable() || !dialogueReflectionAvailable || dialogueModel == null) {
            return false;
        }
        
        try {
            // A null result or any invocation failure is reported as no active dialogue.
            if (isDialogueActiveMethod == null) return false;
            Object result = isDialogueActiveMethod.invoke(dialogueModel);
            return result != null && (boolean) result;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns the cached text, refreshed at most every 50 ms; an empty string means no dialogue or
     * no dialogue support.
     */
    public static String getCurrentDialogueText() {
        if (!isReflectionAvailable() || !dialogueReflectionAvailable || dialogueModel == null) {
            return "";
        }
        
        updateDialogueCache();
        return lastDialogueText;
    }
    
    /**
     * The speaker comes only from text in the "[n/m] Name: text" form; for any other text it is
     * empty.
     */
    public static String getCurrentDialogueSpeaker() {
        if (!isReflectionAvailable() || !dialogueReflectionAvailable || dialogueModel == null) {
            return "";
        }
        
        updateDialogueCache();
        return lastDialogueSpeaker;
    }
    
    /**
     * Builds lastDialogueText from the model on each refresh, then derives the speaker from it.
     */
    private static void updateDialogueCache() {
        long now = System.currentTimeMillis();
        // Throttle: two calls 30 ms apart return the same cached text without invoking the model.
        if (now - lastDialogueUpdateTime < 50) {
            return;
        }
        lastDialogueUpdateTime = now;
        
        try {
            // No current dialogue from the model means none is shown any more
            lastDialogueText = "";
            // The text was cleared just before this, so when the model returns null or an empty
            // string, the cache becomes empty instead of showing stale dialogue.
            if (getCurrentDialogueMethod != null) {
                Object dialogueResult = getCurrentDialogueMethod.invoke(dialogueModel);
                if (dialogueResult != null) {
                    // extractTextFromObject() accepts StyledText or any other object, falling back
                    // to toString().
                    String dialogueStr = extractTextFromObject(dialogueResult);
                    if (dialogueStr != null && !dialogueStr.isEmpty()) {
                        lastDialogueText = stripColorCodes(dialogueStr);
                        // The console print is capped at 80 characters by Math.min, so shorter
                        // text is printed whole.
                        System.out.println("[v0] Wynntils dialogue text: " + lastDialogueText.substring(0, Math.min(80, lastDialogueText.length())));
                    }
                }
            }
            
            // When a non-empty lines list yields any text, it replaces the current-dialogue text
            // read above; otherwise that earlier text stays.
            if (getDialogueLinesMethod != null) {
                Object linesResult = getDialogueLinesMethod.invoke(dialogueModel);
                // The pattern binds lines only when the result is a List; other types are skipped.
                if (linesResult != null && linesResult instanceof List<?> lines && !lines.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Object line : lines) {
                        String lineText = extractTextFromObject(line);
                        if (lineText != null && !lineText.isEmpty()) {
                            // Lines are joined with single spaces, and empty or null lines are
                            // skipped so no doubled separators appear; ["Hello", "", "traveller"]
                            // becomes "Hello traveller".
                            if (sb.length() > 0) sb.append(" ");
                            sb.append(lineText);
                        }
                    }
                    if (sb.length() > 0) {
                        lastDialogueText = stripColorCodes(sb.toString());
                        System.out.println("[v0] Wynntils dialogue lines: " + lastDialogueText.substring(0, Math.min(80, lastDialogueText.length())));
                    }
                }
            }

            // For "[2/4] Merchant: Welcome back", group 2 is "Merchant", which becomes the
            // speaker; text without the bracketed counter and a colon yields an empty speaker.
            Matcher speakerMatcher = NPC_DIALOGUE_PATTERN.matcher(lastDialogueText);
            lastDialogueSpeaker = speakerMatcher.find() ? speakerMatcher.group(2).trim() : "";
            
        } catch (Exception e) {
            // At this point lastDialogueText may already have been cleared while
            // lastDialogueSpeaker keeps its previous value.
            System.out.println("[v0] Error getting dialogue: " + e.getMessage());
        }
    }
    
    /**
     * Returns null only for null input; otherwise some string is returned, at worst
     * obj.toString().
     */
    private static String extractTextFromObject(Object obj) {
        if (obj == null) return null;
        
        // Formatted text is tried first here, the reverse of the tracker task order, and color
        // codes are stripped by the caller.
        if (getStringMethod != null) {
            try {
                return (String) getStringMethod.invoke(obj);
            } catch (Exception e) {
            }
        }
        
        if (getStringWithoutFormattingMethod != null) {
            try {
                return (String) getStringWithoutFormattingMethod.invoke(obj);
            } catch (Exception e) {
            }
        }
        
        // Reached for objects that are not StyledText or when both reflective reads failed.
        return obj.toString();
    }

    // =========================================================================
    // IXNOZA SERVER DETECTION
    // =========================================================================

    /**
     * Check if we're currently connected to a Ixnoza server.
     */
    public static boolean isOnIxnozaServer() {
        // Reports false whenever either call returns null, meaning there is no client or no server
        // entry.
        class_310 mc = class_310.method_1551();
        if (mc == null) return false;

        class_642 serverData = mc.method_1558();
        if (serverData == null) return false;

        // Lower-cased first, so the substring test below ignores case.
        String ip = serverData.field_3761.toLowerCase();
        // Any address containing either substring counts, so "Wynn" anywhere in the address
        // matches.
        return ip.contains("ixnoza") || ip.contains("wynn");
    }

    // Cache for world state detection
    private static boolean confirmedInWorld = false;
    /**
     * Declared but not read by any method shown here.
     */
    private static long lastWorldCheck = 0;

    /**
     * Check if we're in-game (in a world) rather than in menus/login.
     * Uses multiple heuristics to detect actual gameplay.
     */
    public static boolean isInGameWorld() {
        // Any missing client object clears the sticky flag, so it cannot carry over once those
        // objects are gone.
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) {
            confirmedInWorld = false;
            return false;
        }

        // If we're not on a Ixnoza server, we're definitely not in a Ixnoza world
        if (!isOnIxnozaServer()) {
            // Leaving the server also clears the sticky flag.
            confirmedInWorld = false;
            return false;
        }

        // Method 1: Try Wynntils CharacterModel if available
        if (wynntilsLoaded) {
            // The Wynntils character check decides outright whenever it yields a Boolean,
            // including false, and then no heuristic below runs. The class and method are looked
            // up on every call, and not cached.
            try {
                Class<?> modelsClass = Class.forName("com.wynntils.core.components.Models");
                Field characterField = modelsClass.getField("Character");
                Object characterModel = characterField.get(null);
                if (characterModel != null) {
                    Method hasCharacterMethod = characterModel.getClass().getMethod("hasCharacter");
                    Object result = hasCharacterMethod.invoke(characterModel);
                    if (result instanceof Boolean) {
                        // Stored so a later call that falls through to the heuristics can still
                        // rely on it through the sticky check.
                        confirmedInWorld = (boolean) result;
                        return confirmedInWorld;
                    }
                }
            } catch (Exception e) {
                // Ignore - fall through to heuristics
            }
        }

        // Method 2: Check if player has been alive for a reasonable time
        if (mc.field_1724.field_6012 < 100) {  // Less than 5 seconds at 20 TPS
            // Returns false without clearing confirmedInWorld, so an earlier confirmation is kept
            // for the next call.
            return false;
        }

        // Method 3: Count non-empty hotbar slots
        int nonEmptySlots = 0;
        // Checks slots 0 through 8; method_7960 being true marks an empty slot, which is not
        // counted.
        for (int i = 0; i < 9; i++) {
            if (!mc.field_1724.method_31548().method_5438(i).method_7960()) {
                nonEmptySlots++;
            }
        }

        // At least two hotbar items means in-game
        if (nonEmptySlots >= 2) {
            // Two or more filled hotbar slots confirm being in a world; one alone is not enough.
            confirmedInWorld = true;
            return true;
        }

        // Method 4: Player is moving (squared velocity) and has been around for 10+ seconds
        double velocity = mc.field_1724.method_18798().method_1027();
        // Needs squared velocity above 0.001 and a counter over 200, twice the threshold of the
        // earlier check.
        if (velocity > 0.001 && mc.field_1724.field_6012 > 200) {
            confirmedInWorld = true;
            return true;
        }

        // Method 5: Check player health - boosted max health
        float maxHealth = mc.field_1724.method_6063();
        // A max-health value above the 20.0 checked here, together with a counter over 150, also
        // confirms being in a world.
        if (maxHealth > 20.0F && mc.field_1724.field_6012 > 150) {  // More than 7.5 seconds old with boosted health
            confirmedInWorld = true;
            return true;
        }

        // Default: if we've confirmed in-game before and still connected, trust it
        if (confirmedInWorld) {
            // Sticky: once any check has confirmed being in a world, it stays true until
            // resetWorldState(), a missing client object or leaving the server clears it.
            return true;
        }

        // If none of the above, assume we're NOT in a playable world yet
        return false;
    }

    /**
     * Reset the world detection state.
     */
    public static void resetWorldState() {
        // Clears only the sticky world flag; the dialogue caches and tracker caches are untouched.
        confirmedInWorld = false;
    }

}
