// Stand-in for NeoForge's FMLPaths: the game, mods and config folders the launcher was given.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private static Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path root) { gameDir = root.toAbsolutePath().normalize(); }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }
}
