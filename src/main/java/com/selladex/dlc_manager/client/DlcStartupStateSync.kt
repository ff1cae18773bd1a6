package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Brings the game's folders in line with the saved enabled state at start-up: an enabled mod or
 * TACZ pack is copied into `mods/` or `tacz/`, a disabled one is removed from there. Resource
 * and data packs are synced where they are loaded (first tick in a world, server start).
 */
object DlcStartupStateSync {
    @JvmStatic
    fun syncOnStartup() {
        val grouped = DlcScanner().scan()
        sync(grouped[DlcType.MOD], DlcPaths.gameDir().resolve("mods"))
        sync(grouped[DlcType.TACZ_PACK], DlcPaths.gameDir().resolve("tacz"))
    }

    private fun sync(items: List<DlcItem?>?, targetDir: Path) {
        for (item in items.orEmpty()) {
            val source = item?.sourcePath ?: continue
            val target = targetDir.resolve(source.fileName.toString())
            try {
                if (item.isEnabled) {
                    if (!Files.exists(target)) copy(source, target)
                } else if (Files.exists(target)) {
                    delete(target)
                }
            } catch (_: IOException) {
                // one item's failure leaves the others synced
            }
        }
    }

    private fun copy(source: Path, target: Path) {
        Files.walk(source).use { paths ->
            for (p in paths) {
                val dest = target.resolve(source.relativize(p).toString())
                if (Files.isDirectory(p)) Files.createDirectories(dest)
                else {
                    dest.parent?.let { Files.createDirectories(it) }
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun delete(target: Path) {
        Files.walk(target).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
    }
}
