// Stand-in for NeoForge's ModLoadingContext: the container of the mod being loaded.
package net.neoforged.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    /**
     * Shared by every thread; the real context is per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return activeContainer; }

    public void setActiveContainer(ModContainer container) { this.activeContainer = container; }

    public <T> void registerExtensionPoint(Class<T> type, Supplier<T> supplier) {
        activeContainer.registerExtensionPoint(type, supplier);
    }
}
