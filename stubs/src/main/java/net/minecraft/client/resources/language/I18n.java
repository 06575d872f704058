// Stand-in for the game's I18n (Minecraft is not served by any registry): reads
// assets/<namespace>/lang/en_us.json of every loaded mod from the classpath and formats a key's
// text with its arguments as the game does; a key with no text is shown as itself.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public class I18n {
    private static Map<String, String> language;

    public static String get(String key, Object... args) {
        String text = language().getOrDefault(key, key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            ModList modList = ModList.get();
            for (IModInfo mod : modList == null ? Collections.<IModInfo>emptyList() : modList.getMods()) {
                try {
                    var urls = Thread.currentThread().getContextClassLoader()
                            .getResources("assets/" + mod.getModId() + "/lang/en_us.json");
                    for (URL url : Collections.list(urls)) {
                        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            entries.putAll(new Gson().<Map<String, String>>fromJson(reader,
                                    new TypeToken<Map<String, String>>() {}.getType()));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read the language file of " + mod.getModId(), e);
                }
            }
            language = entries;
        }
        return language;
    }
}
