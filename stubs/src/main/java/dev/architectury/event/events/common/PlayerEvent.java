// Stand-in for Architectury's PlayerEvent: a player joined the server.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = new Event<>();

    @FunctionalInterface
    interface PlayerJoin {
        void join(ServerPlayer player);
    }
}
