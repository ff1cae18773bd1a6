package com.selladex.dlc_manager.client.remote

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The marker left when the player skipped a remote download or took only part of it:
 * `<root>/tmp/remote_<key>.part`.
 */
object DlcRemoteMarker {
    private fun marker(root: Path, key: String): Path = root.resolve("tmp").resolve("remote_$key.part")

    @JvmStatic
    fun writePartMarker(root: Path, key: String) {
        try {
            Files.createDirectories(root.resolve("tmp"))
            Files.writeString(marker(root, key), key)
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun clearPartMarker(root: Path, key: String) {
        try {
            Files.deleteIfExists(marker(root, key))
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun hasPartMarker(root: Path, key: String): Boolean = Files.exists(marker(root, key))
}
