package com.selladex.dlc_manager.client.required

import com.google.gson.JsonObject
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Path

/**
 * One required file, described by `<requiredDir>/<baseName>.dc` under `<dlcRoot>/required`. It is
 * downloaded into its folder and then copied to each applied target (a folder under the game
 * directory, or a file path ending in .jar or .zip).
 */
class DlcRequiredEntry(val configPath: Path, private val config: JsonObject) {
    class Dependency(val identifier: String?)

    val baseName: String = DlcDcFormatUtil.stripConfigExtension(configPath.fileName.toString())
    val requiredDir: Path? = configPath.parent
    val identifier: String = DlcDcConfigIO.string(config, "identifier") ?: baseName
    val displayNames: Map<String, String> = DlcDcConfigIO.langMap(config, "names")
    val tips: Map<String, String> = DlcDcConfigIO.langMap(config, "tips")
    val requiredFileName: String? = DlcDcConfigIO.string(config, "fileName")
    val dependencies: List<Dependency?> = DlcDcConfigIO.stringList(config, "dependencies").map { Dependency(it) }
    val isHidden: Boolean = DlcDcConfigIO.bool(config, "hidden", false)
    val isInList: Boolean = DlcDcConfigIO.bool(config, "inList", true)
    val isUserRemoved: Boolean = DlcDcConfigIO.bool(config, "userRemoved", false)
    private val targets: List<String> = DlcDcConfigIO.stringList(config, "targets")
    private val sources: JsonObject? = config.getAsJsonObject("sources")
    var resolvedFileName: String? = requiredFileName

    fun getDirectUrls(): List<String> = DlcDcConfigIO.stringList(sources, "directUrls")

    fun getModrinthProjectId(): String? = DlcDcConfigIO.string(sources, "modrinthProjectId")

    fun getModrinthVersionId(): String? = DlcDcConfigIO.string(sources, "modrinthVersionId")

    fun getCurseforgeProjectId(): String? = DlcDcConfigIO.string(sources, "curseforgeProjectId")

    fun getCurseforgeFileId(): String? = DlcDcConfigIO.string(sources, "curseforgeFileId")

    fun resolveDisplayName(): String = DlcDcConfigIO.resolveLang(displayNames, CrossPlatformRuntime.languageCode()) ?: identifier

    /**
     * The file in the entry's folder, or null for a name that would leave it.
     */
    fun resolveRequiredPath(fileName: String?): Path? {
        val dir = requiredDir ?: return null
        if (fileName.isNullOrBlank()) return null
        val path = dir.resolve(fileName).normalize()
        return if (path.parent == dir.normalize()) path else null
    }

    /**
     * The targets under the game directory; one that would leave it is dropped.
     */
    fun resolveAppliedTargets(): List<Path> {
        val game = DlcPaths.gameDir().normalize()
        return targets.map { game.resolve(it).normalize() }.filter { it.startsWith(game) }
    }
}
