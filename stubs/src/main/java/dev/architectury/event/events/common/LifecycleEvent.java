// Stand-in for Architectury's LifecycleEvent: server started and stopping.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    /**
     * Architectury has more lifecycle events than these.
     */
    Event<ServerState> SERVER_STARTED = new Event<>();
    Event<ServerState> SERVER_STOPPING = new Event<>();

    @FunctionalInterface
    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
