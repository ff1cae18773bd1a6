package com.selladex.dlc_manager.platform

import java.nio.file.Path

/**
 * The mod's view of the loader and the game: the game directory, the language and the local
 * player. A loader bridge installs the answers once at start-up.
 */
object CrossPlatformRuntime {
    private var gameDir: Path = Path.of(".").toAbsolutePath().normalize()
    private var language: () -> String = { "en_us" }
    private var player: () -> Pair<String?, String?> = { null to null }

    @JvmStatic
    fun install(gameDir: Path, language: () -> String, player: () -> Pair<String?, String?>) {
        this.gameDir = gameDir.toAbsolutePath().normalize()
        this.language = language
        this.player = player
    }

    @JvmStatic
    fun gameDir(): Path = gameDir

    @JvmStatic
    fun configDir(): Path = gameDir.resolve("config")

    @JvmStatic
    fun languageCode(): String = language()

    @JvmStatic
    fun playerName(): String? = player().first

    @JvmStatic
    fun playerUuid(): String? = player().second
}
