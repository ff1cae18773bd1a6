// Stand-in for Minecraft's LocalPlayer: the client's own player and its op level on the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer {
    private final GameProfile gameProfile;
    private final int permissionLevel;

    public LocalPlayer(GameProfile gameProfile, int permissionLevel) {
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
}
