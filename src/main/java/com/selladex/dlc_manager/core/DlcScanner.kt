package com.selladex.dlc_manager.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumMap

/**
 * Finds the DLC root's content: every file under a type folder (`mods`, `resourcepacks`,
 * `datapacks`, `tacz`, `dlcpacks`), and every folder there that has a `.dc` sidecar; other
 * folders only group their content; a file can also be named by a `.dc`'s "fileName". `.dc` and
 * `.part` files are not content. The found items are
 * registered in [DlcRuntimeState], which gives each its saved enabled state.
 */
class DlcScanner(private val root: Path = DlcPaths.dlcRoot()) {
    fun scan(): Map<DlcType, List<DlcItem?>> {
        val grouped = EnumMap<DlcType, MutableList<DlcItem?>>(DlcType::class.java)
        val all = ArrayList<DlcItem>()
        for (type in DlcType.entries) {
            if (type.folder.isEmpty()) continue
            val typeRoot = root.resolve(type.folder)
            if (!Files.isDirectory(typeRoot)) continue
            val items = ArrayList<DlcItem?>()
            walk(typeRoot, typeRoot, type, items)
            if (items.isNotEmpty()) {
                grouped[type] = items
                items.filterNotNullTo(all)
            }
        }
        DlcRuntimeState.register(all)
        return grouped
    }

    private fun walk(dir: Path, typeRoot: Path, type: DlcType, out: MutableList<DlcItem?>) {
        val children = try {
            Files.list(dir).use { s -> s.sorted().toList() }
        } catch (_: IOException) {
            return
        }
        // A downloaded remote file is described by the .dc whose "fileName" names it.
        val named = HashMap<String, Path>()
        for (child in children) {
            if (!DlcDcFormatUtil.isDcName(child.fileName.toString())) continue
            DlcDcConfigIO.string(DlcDcConfigIO.read(child), "fileName")?.let { named.putIfAbsent(it, child) }
        }
        for (child in children) {
            val name = child.fileName.toString()
            if (DlcDcFormatUtil.isDcName(name) || name.endsWith(".part")) continue
            val own = child.resolveSibling(name + DlcDcFormatUtil.EXTENSION)
            val sidecar = if (Files.isRegularFile(own)) own else named[name] ?: own
            if (Files.isDirectory(child) && !Files.isRegularFile(sidecar)) {
                walk(child, typeRoot, type, out)
                continue
            }
            out.add(read(child, sidecar, typeRoot, type))
        }
    }

    private fun read(path: Path, sidecar: Path, typeRoot: Path, type: DlcType): DlcItem {
        val dc = DlcDcConfigIO.read(sidecar)
        val name = path.fileName.toString()
        val folder = typeRoot.relativize(path.parent).toString().replace('\\', '/')
        return DlcItem(
            id = root.relativize(path).toString().replace('\\', '/'),
            type = type,
            sourcePath = path,
            folder = folder,
            identifier = DlcDcConfigIO.string(dc, "identifier") ?: name.substringBeforeLast('.').ifEmpty { name },
            displayNames = DlcDcConfigIO.langMap(dc, "names"),
            tooltips = DlcDcConfigIO.langMap(dc, "tips"),
            dependencies = DlcDcConfigIO.stringList(dc, "dependencies"),
            conflicts = DlcDcConfigIO.stringList(dc, "conflicts"),
            redirectUrl = DlcDcConfigIO.string(dc, "redirectUrl"),
            isHidden = DlcDcConfigIO.bool(dc, "hidden", false),
            isAlarm = DlcDcConfigIO.bool(dc, "alarm", false),
            allowEnableByAll = DlcDcConfigIO.bool(dc, "allowEnableByAll", true),
            defaultEnabled = DlcDcConfigIO.bool(dc, "enabled", false)
        )
    }
}
