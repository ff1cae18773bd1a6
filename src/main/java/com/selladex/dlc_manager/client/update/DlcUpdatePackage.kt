package com.selladex.dlc_manager.client.update

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * An update package: a zip with a `manifest.dc` and the new files under `files/`, each placed at
 * the same path under the game directory. The manifest names the versions it goes from and to,
 * the paths it deletes, the paths that must exist before it applies, its changelog per language,
 * and whether it is hidden (a forced update the player cannot skip).
 */
class DlcUpdatePackage(val path: Path, val manifest: Manifest?) {
    class Version(val base: String?, val dlcOld: String?, val baseNew: String?, val dlcNew: String?)

    class Manifest(
        val version: Version?,
        val isHidden: Boolean,
        val delete: List<String>,
        val requires: List<String>,
        private val changelog: Map<String, String>
    ) {
        fun resolveChangelog(lang: String?): String? = DlcDcConfigIO.resolveLang(changelog, lang)

        fun changelogMap(): Map<String, String> = changelog
    }

    val isHidden: Boolean get() = manifest?.isHidden == true

    fun resolveChangelog(lang: String?): String? = manifest?.resolveChangelog(lang)

    /**
     * The versions this package goes from and to, with a missing new value taking the old one.
     */
    fun fromBase(): String = manifest?.version?.base ?: DlcUpdateVersion.DEFAULT_VERSION

    fun fromDlc(): String = manifest?.version?.dlcOld ?: DlcUpdateVersion.DEFAULT_VERSION

    fun toBase(): String = manifest?.version?.baseNew ?: fromBase()

    fun toDlc(): String = manifest?.version?.dlcNew ?: fromDlc()

    companion object {
        const val MANIFEST = "manifest.dc"
        const val FILES = "files/"

        /**
         * The package at [path], or null when it is not a zip with a readable manifest.
         */
        @JvmStatic
        fun read(path: Path): DlcUpdatePackage? {
            return try {
                ZipFile(path.toFile()).use { zip ->
                    val entry = zip.getEntry(MANIFEST) ?: return null
                    val obj = zip.getInputStream(entry).use { JsonParser.parseReader(it.reader()) }
                    if (!obj.isJsonObject) return null
                    DlcUpdatePackage(path, parseManifest(obj.asJsonObject))
                }
            } catch (_: IOException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        }

        private fun parseManifest(obj: JsonObject): Manifest {
            val v = obj.getAsJsonObject("version")
            return Manifest(
                v?.let { Version(DlcDcConfigIO.string(it, "base"), DlcDcConfigIO.string(it, "dlcOld"), DlcDcConfigIO.string(it, "baseNew"), DlcDcConfigIO.string(it, "dlcNew")) },
                DlcDcConfigIO.bool(obj, "hidden", false),
                DlcDcConfigIO.stringList(obj, "delete"),
                DlcDcConfigIO.stringList(obj, "requires"),
                DlcDcConfigIO.langMap(obj, "changelog")
            )
        }

        @JvmStatic
        fun toArray(values: List<String>): JsonArray {
            val array = JsonArray()
            values.forEach { array.add(it) }
            return array
        }
    }
}
