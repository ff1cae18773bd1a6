// Stand-in for Minecraft's CommandSourceStack: who runs a command (console, player or client), its
// op level, and where its replies go (printed as one line each).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final String name;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<String> output;

    public CommandSourceStack(String name, int permissionLevel, MinecraftServer server, ServerPlayer player, Consumer<String> output) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.player = player;
        this.output = output;
    }

    public String getTextName() { return name; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer() { return player; }

    /**
     * The broadcast flag is ignored here, while Minecraft also relays a broadcast success to other
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { reply("[reply] ", message.get()); }

    public void sendFailure(Component message) { reply("[error] ", message); }

    public void sendSystemMessage(Component message) { reply("[reply] ", message); }

    private void reply(String prefix, Component message) {
        if (player != null) player.sendSystemMessage(message);
        else output.accept(prefix + message.getString());
    }
}
