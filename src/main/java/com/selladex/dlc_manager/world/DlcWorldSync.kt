/*
 * Keeps a world's data packs in line with the DLC scan and runs the server-side DLC services. On
 * every server start, scanned data-pack items are copied into or deleted from the world's
 * datapacks folder, and level.dat's Enabled and Disabled pack lists are rewritten to match. On a
 * dedicated server it then loads server config, starts the API and the service, and starts a
 * background download of required content that halts the server if it changed anything. Server
 * stop shuts down the API and the service, and player joins go to the update notifier.
 */
package com.selladex.dlc_manager.world

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.server.DlcServerApi
import com.selladex.dlc_manager.server.DlcServerDownloadService
import com.selladex.dlc_manager.server.DlcServerService
import com.selladex.dlc_manager.server.DlcServerUpdateNotifier
import com.mojang.logging.LogUtils
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.event.events.common.PlayerEvent
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import org.slf4j.Logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

object DlcWorldSync {
    private val LOGGER: Logger = LogUtils.getLogger()
    @JvmStatic
    fun register() {
        // Datapacks are applied on every start, integrated or dedicated, before any server service
        // runs; the non-null assertion throws if the callback receives a null server.
        LifecycleEvent.SERVER_STARTED.register(LifecycleEvent.ServerState { server ->
            applyDatapacks(server!!)
            if (server.isDedicatedServer) {
                DlcConfig.loadServer()
                DlcServerService.updateServerStatus(server)
                DlcServerApi.start(server)
                DlcServerService.start()
                startServerRequiredDownload(server)
            }
        })
        LifecycleEvent.SERVER_STOPPING.register(LifecycleEvent.ServerState {
            DlcServerApi.stop()
            DlcServerService.stop()
        })
        PlayerEvent.PLAYER_JOIN.register(PlayerEvent.PlayerJoin { player -> DlcServerUpdateNotifier.onPlayerJoin(player) })
    }


    /**
     * The download runs on its own named thread so server startup does not wait for it; a null
     * report, or one whose didWork is false, leaves the server running.
     */
    private fun startServerRequiredDownload(server: MinecraftServer) {
        Thread({
            DlcServerDownloadService.downloadAndApplyRequired(DlcConfig.getDlcRoot()).let { report ->
                if (report?.didWork() == true) {
                    LOGGER.info("[dlc-manager] server required download applied, restarting server")
                    server.halt(false)
                }
            }
        }, "dlc-manager-server-required").start()
    }

    private fun applyDatapacks(server: MinecraftServer) {
        // Only the DATA_PACK group is used; if it is missing or empty, neither the datapacks
        // folder nor level.dat is touched.
        val grouped: Map<DlcType, List<DlcItem?>> = DlcScanner().scan()
        val dataPacks = grouped[DlcType.DATA_PACK]
        if (dataPacks == null || dataPacks.isEmpty()) return

        val worldRoot = server.getWorldPath(LevelResource.ROOT)
        val datapacksDir = worldRoot.resolve("datapacks")

        // If the folder cannot be created, no pack is copied or deleted and level.dat is not
        // updated.
        try {
            Files.createDirectories(datapacksDir)
        } catch (_: IOException) {
            return
        }

        val failed = HashSet<DlcItem>()
        for (item in dataPacks) {
            if (item == null) continue

            val source = item.sourcePath ?: continue

            // The target is named after the source's file name, so /dlc/foo.zip maps to
            // <world>/datapacks/foo.zip, and two sources with the same file name share one target.
            val target = datapacksDir.resolve(source.fileName.toString())
            // A failure on one pack skips only that pack, which level.dat then leaves as it was;
            // the rest are still processed.
            try {
                if (item.isEnabled) {
                    copyRecursive(source, target)
                } else {
                    deleteRecursive(target)
                }
            } catch (_: IOException) {
                failed.add(item)
            }
        }

        // Packs whose copy or delete threw are left out, so level.dat only records packs whose
        // files match their enabled state.
        updateLevelDat(worldRoot, dataPacks.filter { it !in failed })
    }

    /**
     * Merges the items' states into the existing pack lists and writes the file back. A missing
     * level.dat is a no-op, and an IOException leaves the file unwritten.
     */
    private fun updateLevelDat(worldRoot: Path, dataPacks: List<DlcItem?>) {
        val levelDat = worldRoot.resolve("level.dat")
        if (!Files.exists(levelDat)) return

        try {
            val root = DlcNbtCompat.readCompressed(levelDat)
            // Data and DataPacks are put back before writing, so a compound created for a missing
            // key ends up in the written file.
            val data = root.getCompound("Data")
            val dataPacksTag = data.getCompound("DataPacks")

            val enabled = dataPacksTag.getList("Enabled", Tag.TAG_STRING.toInt())
            val disabled = dataPacksTag.getList("Disabled", Tag.TAG_STRING.toInt())

            // Sets drop duplicate ids, but HashSet does not keep order, so the rewritten lists may
            // not keep their previous order.
            val enabledSet: MutableSet<String?> = HashSet()
            for (i in 0..<enabled.size) {
                enabledSet.add(enabled.getString(i))
            }

            val disabledSet: MutableSet<String?> = HashSet()
            for (i in 0..<disabled.size) {
                disabledSet.add(disabled.getString(i))
            }

            for (item in dataPacks) {
                if (item == null) continue

                val source = item.sourcePath ?: continue

                // The id is "file/" plus the file name (foo.zip gives file/foo.zip), and each item
                // ends up in exactly one of the two sets.
                val packId = "file/" + source.fileName.toString()
                if (item.isEnabled) {
                    enabledSet.add(packId)
                    disabledSet.remove(packId)
                } else {
                    enabledSet.remove(packId)
                    disabledSet.add(packId)
                }
            }

            val newEnabled = ListTag()
            for (entry in enabledSet) {
                newEnabled.add(StringTag.valueOf(entry))
            }

            val newDisabled = ListTag()
            for (entry in disabledSet) {
                newDisabled.add(StringTag.valueOf(entry))
            }

            // put replaces the old lists completely; ids of packs that were not scanned survive
            // only because they were copied into the sets above.
            dataPacksTag.put("Enabled", newEnabled)
            dataPacksTag.put("Disabled", newDisabled)

            data.put("DataPacks", dataPacksTag)
            root.put("Data", data)

            DlcNbtCompat.writeCompressed(root, levelDat)
        } catch (_: IOException) {
        }
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        // A plain file is copied straight to target; a directory is recreated level by level, with
        // each directory made before the files inside it.
        if (Files.isDirectory(source)) {
            // Mirrors the directory tree of source under target, overwriting existing files
            Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The relative path is turned into a string before resolve, so source and
                    // target may belong to different file systems.
                    Files.createDirectories(target.resolve(source.relativize(dir).toString()))
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }
            })
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    @Throws(IOException::class)
    private fun deleteRecursive(path: Path) {
        // A missing path is a no-op. Files are deleted in visitFile, and each directory is deleted
        // only after its contents in postVisitDirectory; a plain file is removed by visitFile
        // alone.
        if (!Files.exists(path)) return

        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }
}
