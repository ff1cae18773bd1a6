// Stand-in for Minecraft's Options: the language and the selected resource packs, kept in options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Options {
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    private final Path file;
    private final Map<String, String> other = new LinkedHashMap<>();

    public Options(Path file) {
        this.file = file;
        load();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int i = line.indexOf(':');
                if (i < 0) continue;
                String key = line.substring(0, i), value = line.substring(i + 1);
                switch (key) {
                    case "lang" -> languageCode = value;
                    case "resourcePacks" -> resourcePacks = parseList(value);
                    default -> other.put(key, value);
                }
            }
        } catch (IOException e) {
            System.err.println("[options] " + e);
        }
    }

    public void save() {
        StringBuilder sb = new StringBuilder("lang:" + languageCode + "\nresourcePacks:[");
        for (int i = 0; i < resourcePacks.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(resourcePacks.get(i)).append('"');
        sb.append("]\n");
        other.forEach((k, v) -> sb.append(k).append(':').append(v).append('\n'));
        try {
            Files.writeString(file, sb.toString());
        } catch (IOException e) {
            System.err.println("[options] " + e);
        }
    }

    /**
     * Splits on commas and strips quotes without JSON escapes, unlike the game's GSON parsing, so
     * a pack name that holds a comma or a quote does not survive a save and load.
     */
    private static List<String> parseList(String value) {
        List<String> out = new ArrayList<>();
        String v = value.trim();
        if (v.startsWith("[")) v = v.substring(1);
        if (v.endsWith("]")) v = v.substring(0, v.length() - 1);
        for (String part : v.split(",")) {
            String p = part.trim();
            if (p.startsWith("\"") && p.endsWith("\"") && p.length() >= 2) p = p.substring(1, p.length() - 1);
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }
}
