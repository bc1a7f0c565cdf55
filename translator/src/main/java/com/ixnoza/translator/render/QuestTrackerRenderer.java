/*
 * Replaces the task text of the Wynntils tracked activity with its translation by rewriting
 * Wynntils' own model data, not by drawing anything. init registers a client tick callback that
 * calls patchWynntilsTracker at most once per POLL_MS. Until reflectReady or reflectFailed is set,
 * that call first runs initReflection, which caches the Activity model, the TrackedActivity
 * accessors and constructor, and the StyledText factory and getter in static fields. Each poll
 * translates the tracked task through TranslationManager.translateQuestTracker. If the text
 * changes, it builds a new TrackedActivity with the same name and type and stores it in the
 * model's trackedActivity field.
 */
package com.ixnoza.translator.render;

import com.ixnoza.translator.IxnozaTranslatorClient;
import com.ixnoza.translator.translation.TranslationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public class QuestTrackerRenderer {
    private static final QuestTrackerRenderer INSTANCE = new QuestTrackerRenderer();
    private QuestTrackerRenderer() {}
    private static boolean wynntilsPresent = false;
    /**
     * reflectReady means every handle below is cached; reflectFailed stops all patching for the
     * session, while a false return with neither flag set lets the next poll retry.
     */
    private static boolean reflectReady    = false;
    private static boolean reflectFailed   = false;
    private static Object   activityModel    = null;
    private static Field    trackedActivityField = null;
    private static Method   taTrackedName    = null;
    private static Method   taTrackedType    = null;
    private static Method   taTrackedTask    = null;
    private static Constructor<?> taConstructor = null;
    private static Method     styledFromString  = null;
    private static Method     styledGetStr      = null;
    private static Class<?>   styledTextClass   = null;
    /**
     * Ticks that end less than 250 ms after the last accepted one are skipped.
     */
    private static final long POLL_MS = 250;
    private static long lastPollTime   = 0;
    /**
     * Last untranslated name and task seen, and the translated task last written; together they
     * keep the same translation from being rebuilt on every poll.
     */
    private static String lastRawName  = "";
    private static String lastRawTask  = "";
    private static String lastInjected = "";
    public static void init() {
        wynntilsPresent = FabricLoader.getInstance().isModLoaded("wynntils");
        if (!wynntilsPresent) return;
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            long now = System.currentTimeMillis();
            if (now - lastPollTime < POLL_MS) return;
            // The timestamp is taken before the null check, so a skipped tick still uses up the
            // interval.
            lastPollTime = now;
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            INSTANCE.patchWynntilsTracker();
        });
        IxnozaTranslatorClient.LOGGER.info("[QuestTrackerRenderer] Initialized (data-patch mode)");
    }
    /**
     * With lastInjected empty, the next poll writes its translation even if that text was already
     * written.
     */
    public static void clear() { lastRawName = ""; lastRawTask = ""; lastInjected = ""; }
    private void patchWynntilsTracker() {
        if (reflectFailed) return;
        if (!reflectReady && !initReflection()) return;
        IxnozaTranslatorClient mod = IxnozaTranslatorClient.getInstance();
        // When the mod is disabled, nothing is written, and an activity already patched stays as
        // it is in the model.
        if (mod == null || !mod.isEnabled()) return;
        TranslationManager tm = mod.getTranslationManager();
        if (tm == null) return;
        try {
            Object tracked = trackedActivityField.get(activityModel);
            if (tracked == null) {
                // When nothing is tracked, the state is forgotten so that a newly tracked activity
                // is treated as new.
                if (!lastRawName.isEmpty()) clear();
                return;
            }
            String rawName = safeStr(taTrackedName.invoke(tracked));
            // The type is passed through as a plain Object, so ActivityType never has to be used
            // directly here.
            Object rawType = taTrackedType.invoke(tracked);
            String rawTask = extractStyledText(taTrackedTask.invoke(tracked));
            // After a patch, the model holds the translated text, so the next poll reads it as
            // rawTask, lands here and resets lastInjected; it then stops at the check below only
            // if translating that text again returns it unchanged.
            if (!rawName.equals(lastRawName) || !rawTask.equals(lastRawTask)) {
                lastRawName  = rawName;
                lastRawTask  = rawTask;
                lastInjected = "";
            }
            String tTask = rawTask.isEmpty() ? "" : tm.translateQuestTracker(rawTask);
            // An empty result, or a result equal to the input (for example, untranslated text),
            // leaves the model alone.
            boolean translated = !tTask.isEmpty() && !tTask.equals(rawTask);
            if (!translated) return;
            if (tTask.equals(lastInjected)) return;
            // Null when the factory was not found or threw; the patch is skipped and tried again
            // next poll.
            Object translatedST = buildStyledText(tTask);
            if (translatedST == null) return;
            // The arguments are in the order of the constructor signature looked up in
            // initReflection.
            Object newTracked = taConstructor.newInstance(rawName, rawType, translatedST);
            trackedActivityField.set(activityModel, newTracked);
            lastInjected = tTask;
            IxnozaTranslatorClient.LOGGER.debug("[QuestTrackerRenderer] Patched: '{}' → '{}'", rawTask, tTask);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.warn("[QuestTrackerRenderer] patch error: {}", e.getMessage());
        }
    }
    private boolean initReflection() {
        try {
            Class<?> modelsClass = Class.forName("com.wynntils.core.components.Models");
            Field actField = modelsClass.getField("Activity");
            activityModel  = actField.get(null);
            // Returning false without setting reflectFailed makes the next poll retry while the
            // model is still null.
            if (activityModel == null) return false;
            // Each package is opened before setAccessible is called on its members.
            openModule("com.wynntils.models.activities", activityModel.getClass().getModule());
            Class<?> taClass;
            // The nested class name is tried first; the top-level name is the fallback.
            try {
                taClass = Class.forName("com.wynntils.models.activities.ActivityModel$TrackedActivity");
            } catch (ClassNotFoundException e) {
                taClass = Class.forName("com.wynntils.models.activities.TrackedActivity");
            }
            taTrackedName  = taClass.getMethod("trackedName");
            taTrackedType  = taClass.getMethod("trackedType");
            taTrackedTask  = taClass.getMethod("trackedTask");
            taTrackedName.setAccessible(true);
            taTrackedType.setAccessible(true);
            taTrackedTask.setAccessible(true);
            // getDeclaredField is needed because the field is looked up on the model's concrete
            // class, including non-public members.
            trackedActivityField = activityModel.getClass().getDeclaredField("trackedActivity");
            trackedActivityField.setAccessible(true);
            openModule("com.wynntils.models.activities.type", activityModel.getClass().getModule());
            // Used only to build the constructor signature below.
            Class<?> actTypeClass = Class.forName("com.wynntils.models.activities.type.ActivityType");
            openModule("com.wynntils.core.text", activityModel.getClass().getModule());
            styledTextClass = Class.forName("com.wynntils.core.text.StyledText");
            try {
                // Both candidates are invoked with a null receiver in buildStyledText, so the one
                // found must be static.
                styledFromString = styledTextClass.getMethod("fromString", String.class);
            } catch (NoSuchMethodException e) {
                styledFromString = styledTextClass.getMethod("fromLegacyText", String.class);
            }
            try {
                styledGetStr = styledTextClass.getMethod("getStringWithoutFormatting");
            } catch (NoSuchMethodException e) {
                styledGetStr = styledTextClass.getMethod("getString");
            }
            styledGetStr.setAccessible(true);
            taConstructor = taClass.getDeclaredConstructor(
                    String.class, actTypeClass, styledTextClass);
            taConstructor.setAccessible(true);
            reflectReady = true;
            IxnozaTranslatorClient.LOGGER.info("[QuestTrackerRenderer] Reflection ready");
            return true;
        } catch (ClassNotFoundException e) {
            IxnozaTranslatorClient.LOGGER.info("[QuestTrackerRenderer] Wynntils not found, disabling");
            reflectFailed = true;
            return false;
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.warn("[QuestTrackerRenderer] Reflection init failed: {} — {}",
                    e.getClass().getSimpleName(), e.getMessage());
            reflectFailed = true;
            return false;
        }
    }
    /**
     * Calls Module.implAddOpens reflectively to open packageName of targetModule to this class's
     * module; a failure is logged only at debug level, and the later setAccessible calls may then
     * throw.
     */
    private static void openModule(String packageName, Module targetModule) {
        try {
            Module ourModule = QuestTrackerRenderer.class.getModule();
            Method implAddOpens = Module.class.getDeclaredMethod(
                    "implAddOpens", String.class, Module.class);
            implAddOpens.setAccessible(true);
            implAddOpens.invoke(targetModule, packageName, ourModule);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.debug("[QuestTrackerRenderer] openModule({}) failed: {}", packageName, e.getMessage());
        }
    }
    /**
     * Uses the cached getter; if it throws, falls back to toString, so a non-null input always
     * gives a trimmed string.
     */
    private String extractStyledText(Object st) {
        if (st == null) return "";
        if (styledGetStr != null) {
            try {
                String s = (String) styledGetStr.invoke(st);
                return s != null ? s.trim() : "";
            } catch (Exception ignored) {}
        }
        return st.toString().trim();
    }
    private Object buildStyledText(String text) {
        if (styledFromString == null) return null;
        try {
            return styledFromString.invoke(null, text);
        } catch (Exception e) {
            IxnozaTranslatorClient.LOGGER.warn("[QuestTrackerRenderer] buildStyledText failed: {}", e.getMessage());
            return null;
        }
    }
    /**
     * Null becomes an empty string, so the equals checks in the poll never see null.
     */
    private static String safeStr(Object o) { return o != null ? o.toString().trim() : ""; }
}
