package com.selladex.dlc_manager.client.remote

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Path

/**
 * Content that is fetched from its sources into [baseDir]: a `.dc` with a "remote" object in a
 * type folder of the DLC root (or in `pack/` for a DLC pack), or one of its "dependencies".
 */
class DlcRemoteEntry(val configPath: Path?, val dlcRoot: Path, val baseDir: Path, config: JsonObject?) {
    private val remote: JsonObject? = config?.getAsJsonObject("remote") ?: config
    private val displayNames: Map<String, String> = DlcDcConfigIO.langMap(config, "names")
    var modrinthProjectId: String? = DlcDcConfigIO.string(remote, "modrinthProjectId")
    var modrinthVersionId: String? = DlcDcConfigIO.string(remote, "modrinthVersionId")
    val curseforgeProjectId: String? = DlcDcConfigIO.string(remote, "curseforgeProjectId")
    val curseforgeFileId: String? = DlcDcConfigIO.string(remote, "curseforgeFileId")
    val directUrls: List<String> = DlcDcConfigIO.stringList(remote, "directUrls")
    var type: DlcType? = null
    var inList: Boolean = DlcDcConfigIO.bool(config, "inList", true)
    var isHidden: Boolean = DlcDcConfigIO.bool(config, "hidden", false)
    var isAllowEnableByAll: Boolean = DlcDcConfigIO.bool(config, "allowEnableByAll", true)
    private val configName: String? = configPath?.let { DlcDcFormatUtil.stripConfigExtension(it.fileName.toString()) }

    /**
     * True when the `.dc` names the file: a "fileName" key, or a sidecar name such as "jei.jar.dc".
     */
    val isFileNameExplicit: Boolean = DlcDcConfigIO.string(config, "fileName") != null || DlcDownloadUtil.isLikelyFileName(configName)
    var fileNameHint: String? = DlcDcConfigIO.string(config, "fileName") ?: configName?.takeIf { DlcDownloadUtil.isLikelyFileName(it) }
    var dlcIdentifier: String? = DlcDcConfigIO.string(config, "identifier")

    val remoteDependencies: List<DlcRemoteEntry> by lazy {
        val deps = remote?.getAsJsonArray("dependencies") ?: return@lazy emptyList()
        deps.filter { it.isJsonObject }.map { dep ->
            DlcRemoteEntry(null, dlcRoot, baseDir, dep.asJsonObject).also { it.type = type }
        }
    }

    /**
     * What identifies the entry across lists: its `.dc`, else its sources.
     */
    val uniqueKey: String
        get() = configPath?.toString()
            ?: listOf(modrinthProjectId, modrinthVersionId, curseforgeProjectId, curseforgeFileId, directUrls.joinToString(","))
                .joinToString("|") { it ?: "" }

    fun resolveDisplayName(): String =
        DlcDcConfigIO.resolveLang(displayNames, CrossPlatformRuntime.languageCode())
            ?: dlcIdentifier ?: fileNameHint ?: configName ?: modrinthProjectId ?: curseforgeProjectId ?: uniqueKey

    /**
     * The file in [baseDir], or null for a name that would leave it.
     */
    fun resolveTargetPath(fileName: String?): Path? {
        if (fileName.isNullOrBlank()) return null
        val dir = baseDir.normalize()
        val path = dir.resolve(fileName).normalize()
        return if (path.parent == dir) path else null
    }
}
