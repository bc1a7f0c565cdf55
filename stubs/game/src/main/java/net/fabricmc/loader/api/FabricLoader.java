// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath (mod ids, entrypoints, mixin configs).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FabricLoader {
    private static FabricLoader instance;

    private final List<JsonObject> mods = new ArrayList<>();
    private final Map<String, Object> instances = new HashMap<>();

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    private FabricLoader() {
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read fabric.mod.json files", e);
        }
    }

    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }

    /**
     * Only ids from fabric.mod.json files count, so builtin ids such as minecraft give false here,
     * unlike Fabric Loader.
     */
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.has("id") && mod.get("id").getAsString().equals(id));
    }

    /** Instances of the classes named under "entrypoints" -> key, each made once and kept. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : names(key, "entrypoints", "value")) {
            Object entrypoint = instances.get(className);
            if (entrypoint == null) {
                try {
                    // The value is loaded whole as a class name, so a "Class::member" entry, which
                    // Fabric Loader accepts, throws here.
                    entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + className, e);
                }
                instances.put(className, entrypoint);
            }
            result.add(type.cast(entrypoint));
        }
        return result;
    }

    /** The mixin config names listed in the "mixins" arrays (used by the agent). */
    public List<String> getMixinConfigs() {
        return names(null, "mixins", "config");
    }

    // The strings of mod.section[key] (or mod.section when key is null); an object entry gives its objectField.
    private List<String> names(String key, String section, String objectField) {
        List<String> names = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonElement list = mod.get(section);
            if (list != null && key != null) list = list.isJsonObject() ? list.getAsJsonObject().get(key) : null;
            if (list == null || !list.isJsonArray()) continue;
            for (JsonElement entry : list.getAsJsonArray()) {
                // An object entry's environment is ignored, so server-only mixin configs are added
                // too, unlike Fabric Loader.
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get(objectField).getAsString() : entry.getAsString());
            }
        }
        return Collections.unmodifiableList(names);
    }
}
