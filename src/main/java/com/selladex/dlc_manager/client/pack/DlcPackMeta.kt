package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException
import java.nio.file.Path

/**
 * What an installed pack wrote, `<dlcRoot>/tmp/pack/<id>/meta.dc`: its identifier and version,
 * the archive it came from, the base versions it works with, the files it wrote (relative to the
 * game directory), those of them it replaced (kept under `backup/` beside the meta) and when it
 * was installed, which orders packs that wrote the same file.
 */
class DlcPackMeta(
    val identifier: String,
    val version: String,
    val archive: String?,
    val baseVersions: List<String>,
    val files: List<String>,
    val replaced: List<String>,
    val installedAt: Long
) {
    @Throws(IOException::class)
    fun save(file: Path) {
        val obj = JsonObject()
        obj.addProperty("identifier", identifier)
        obj.addProperty("version", version)
        obj.addProperty("archive", archive)
        obj.add("baseVersions", DlcUpdatePackage.toArray(baseVersions))
        obj.add("files", DlcUpdatePackage.toArray(files))
        obj.add("replaced", DlcUpdatePackage.toArray(replaced))
        obj.addProperty("installedAt", installedAt)
        DlcDcConfigIO.write(file, obj)
    }

    companion object {
        @JvmStatic
        fun load(file: Path): DlcPackMeta? {
            val obj = DlcDcConfigIO.read(file) ?: return null
            val id = DlcDcConfigIO.string(obj, "identifier") ?: return null
            return DlcPackMeta(id, DlcDcConfigIO.string(obj, "version") ?: "1.0.0", DlcDcConfigIO.string(obj, "archive"),
                DlcDcConfigIO.stringList(obj, "baseVersions"), DlcDcConfigIO.stringList(obj, "files"), DlcDcConfigIO.stringList(obj, "replaced"),
                obj.get("installedAt")?.asLong ?: 0L)
        }
    }
}
