// Stand-in for Minecraft's Language: the English texts of every assets/<ns>/lang/en_us.json found on
// the classpath (directories and jars).
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    public boolean has(String key) { return entries.containsKey(key); }

    /**
     * Only the en_us.json files on the classpath are read here, once and whatever language is
     * selected, while the game client replaces this instance with the selected language's texts.
     */
    private void load() {
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path.resolve("assets"))) {
                    try (Stream<Path> langs = Files.list(path.resolve("assets"))) {
                        for (Path ns : (Iterable<Path>) langs::iterator) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) { read(in); }
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        var names = jar.stream().filter(e -> e.getName().matches("assets/[^/]+/lang/en_us\\.json")).toList();
                        for (var e : names) {
                            try (InputStream in = jar.getInputStream(e)) { read(in); }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[lang] " + path + ": " + e);
            }
        }
    }

    private void read(InputStream in) {
        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (var e : obj.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
    }
}
