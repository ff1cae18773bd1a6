// Stand-in for Minecraft's PackRepository: the packs found in one folder (ids "file/<name>", plus
// the built-in ones) and which of them are selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Lists one folder's entries as file/<name> beside the built-ins; setSelected drops unknown ids
 * but, unlike the real repository, never re-adds required packs.
 */
public class PackRepository {
    private final Path folder;
    private final List<String> builtIn;
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path folder, List<String> builtIn) {
        this.folder = folder;
        this.builtIn = builtIn;
        selected.addAll(builtIn);
        reload();
    }

    public void reload() {
        available.clear();
        available.addAll(builtIn);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.sorted().forEach(p -> available.add("file/" + p.getFileName()));
            } catch (IOException ignored) {
            }
        }
        selected.removeIf(id -> !available.contains(id));
    }

    public Collection<String> getAvailableIds() { return new ArrayList<>(available); }

    public boolean isAvailable(String id) { return available.contains(id); }

    public Collection<String> getSelectedIds() { return new ArrayList<>(selected); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.contains(id)) selected.add(id);
    }
}
