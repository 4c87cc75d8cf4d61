// Stand-in for Minecraft 1.21.1's Language (not the game's code): only what Bookling Gear calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.neoforged.fml.ModList;

/**
 * The translations (en_us): {@code assets/<namespace>/lang/en_us.json} from the class path, for
 * {@code minecraft} and each loaded mod, read on first use (again until the mods are known).
 */
public abstract class Language {
    private static Language instance;

    /** The loaded translations. */
    public static synchronized Language getInstance() {
        if (instance != null) return instance;
        Set<String> namespaces = new LinkedHashSet<>(Collections.singleton("minecraft"));
        ModList.get().getMods().forEach(info -> namespaces.add(info.getModId()));
        Map<String, String> table = new HashMap<>();
        for (String namespace : namespaces) load(namespace, table);
        Language language = new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }
        };
        if (namespaces.size() > 1) instance = language;
        return language;
    }

    private static void load(String namespace, Map<String, String> table) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources(path))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        table.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read " + path, e);
        }
    }

    /** The text of a key, or the fallback. */
    public abstract String getOrDefault(String key, String fallback);

    /** The text of a key, or the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** Whether a key has a text. */
    public abstract boolean has(String key);
}
