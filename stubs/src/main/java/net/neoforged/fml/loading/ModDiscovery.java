// Stand-in for NeoForge's mod loading: finds each classpath entry with a META-INF/neoforge.mods.toml,
// reads its modId, finds the class annotated @Mod with that id, and constructs it while its
// container is the active one.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;

public final class ModDiscovery {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private static final List<ModContainer> LOADED = new ArrayList<>();

    private ModDiscovery() {}

    /** The mods constructed so far (NeoForge's mod list). */
    public static List<ModContainer> loadedMods() { return LOADED; }

    public static List<ModContainer> loadMods(Dist dist) {
        FMLEnvironment.dist = dist;
        List<ModContainer> loaded = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                Path path = Path.of(entry);
                if (Files.isDirectory(path)) {
                    load(path, loaded);
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (FileSystem fs = FileSystems.newFileSystem(path)) {
                        load(fs.getPath("/"), loaded);
                    }
                }
            } catch (IOException e) {
                System.err.println("[loader] " + entry + ": " + e);
            }
        }
        if (loaded.isEmpty()) System.out.println("[loader] no mod found on the classpath");
        LOADED.addAll(loaded);
        return loaded;
    }

    private static void load(Path root, List<ModContainer> loaded) throws IOException {
        Path toml = root.resolve("META-INF/neoforge.mods.toml");
        if (!Files.isRegularFile(toml)) return;
        String text = Files.readString(toml);
        // Takes modId lines by regex only from the text before the first dependencies table, not
        // with a TOML parser, so any modId line there counts, whatever table holds it.
        int deps = text.indexOf("[[dependencies");
        Matcher m = MOD_ID.matcher(deps < 0 ? text : text.substring(0, deps));
        while (m.find()) {
            String modId = m.group(1);
            Class<?> modClass = findModClass(root, modId);
            if (modClass == null) {
                System.out.println("[loader] no @Mod(\"" + modId + "\") class found");
                continue;
            }
            ModContainer container = new ModContainer(modId);
            ModLoadingContext.get().setActiveContainer(container);
            try {
                // Only a no-argument constructor is used; the real loader can also pass the mod's
                // event bus, container and dist to the constructor.
                modClass.getDeclaredConstructor().newInstance();
                loaded.add(container);
                System.out.println("[loader] constructed " + modId + " (" + modClass.getName() + ")");
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new IllegalStateException("Failed to construct mod " + modId, cause);
            }
        }
    }

    private static Class<?> findModClass(Path root, String modId) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (!rel.endsWith(".class") || rel.contains("$") || rel.startsWith("META-INF")) continue;
                String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                try {
                    Class<?> c = Class.forName(name, false, ModDiscovery.class.getClassLoader());
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)) return c;
                } catch (Throwable ignored) {
                    // classes of other sides or with missing dependencies are skipped, as the loader's scan skips them
                }
            }
        }
        return null;
    }
}
