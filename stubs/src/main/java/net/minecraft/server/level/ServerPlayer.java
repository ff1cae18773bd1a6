// Stand-in for Minecraft's ServerPlayer: a joined player with an op level; chat prints one line.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps its own op level instead of reading the server's op list; messages print rather than reach
 * a client.
 */
public class ServerPlayer {
    public final MinecraftServer server;
    private final GameProfile gameProfile;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile, int permissionLevel) {
        this.server = server;
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }

    public GameProfile getGameProfile() { return gameProfile; }

    public String getScoreboardName() { return gameProfile.getName(); }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + gameProfile.getName() + ": " + message.getString());
    }
}
