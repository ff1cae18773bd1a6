// Stand-in for NeoForge's ModContainer: a mod's id, its own event bus and its extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> supplier) { extensionPoints.put(type, supplier); }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<T> type) {
        Supplier<?> s = extensionPoints.get(type);
        // A supplier returning null throws here, where the real container gives an empty Optional.
        return s == null ? Optional.empty() : Optional.of((T) s.get());
    }
}
