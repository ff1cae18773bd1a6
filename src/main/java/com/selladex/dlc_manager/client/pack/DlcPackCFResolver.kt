package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO

/**
 * The files a pack's CurseForge-style `manifest.json` names, read from the pack alone:
 * `{"files": [{"projectID": 1, "fileID": 2, "fileName": "x.jar", "target": "mods"}], "overrides": "overrides"}`.
 */
object DlcPackCFResolver {
    class Target(val projectId: String, val fileId: String, val relativePath: String)

    @JvmStatic
    fun resolveManifestTargets(pack: DlcPackPackage.Pack): List<Target> {
        val manifest = DlcDcConfigIO.read(pack.root.resolve("manifest.json")) ?: return emptyList()
        val files = manifest.getAsJsonArray("files") ?: return emptyList()
        return files.filter { it.isJsonObject }.mapNotNull { e ->
            val o = e.asJsonObject
            val project = DlcDcConfigIO.string(o, "projectID") ?: return@mapNotNull null
            val file = DlcDcConfigIO.string(o, "fileID") ?: return@mapNotNull null
            val name = DlcDcConfigIO.string(o, "fileName") ?: "$project-$file.jar"
            val folder = (DlcDcConfigIO.string(o, "target") ?: "mods").trim('/')
            Target(project, file, "$folder/$name")
        }
    }

    /**
     * The manifest's folder of files to copy over the game directory, if any.
     */
    @JvmStatic
    fun overridesFolder(pack: DlcPackPackage.Pack): String? =
        DlcDcConfigIO.read(pack.root.resolve("manifest.json"))?.let { DlcDcConfigIO.string(it, "overrides") ?: "overrides" }
}
