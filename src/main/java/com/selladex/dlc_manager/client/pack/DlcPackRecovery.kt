package com.selladex.dlc_manager.client.pack

import java.nio.file.Files
import java.nio.file.Path

/**
 * Undoes a pack install that a crash cut short: a pack folder that still holds `installing.dc`
 * and no `meta.dc` has its partial files removed and the replaced ones put back.
 */
object DlcPackRecovery {
    @JvmStatic
    fun recover(gameDir: Path, dlcRoot: Path) {
        val root = dlcRoot.resolve("tmp").resolve("pack")
        if (!Files.isDirectory(root)) return
        val dirs = Files.list(root).use { s -> s.filter { Files.isDirectory(it) }.toList() }
        val installer = DlcPackInstaller(gameDir, dlcRoot)
        for (dir in dirs) {
            if (Files.exists(dir.resolve("installing.dc")) && !Files.exists(dir.resolve("meta.dc"))) {
                installer.uninstall(dir.fileName.toString()) { _, _ -> }
            }
        }
        DlcPackArchive.deleteRecursive(dlcRoot.resolve("tmp").resolve("staging"))
    }
}
