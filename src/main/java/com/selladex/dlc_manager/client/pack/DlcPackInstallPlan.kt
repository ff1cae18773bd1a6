/*
 * Builds the install plan by walking the pack's `game/`, `dlc/` and overrides folders in that
 * order. Files are keyed by their path relative to the game directory. When a later folder has a
 * file at a path already taken, it replaces that entry but keeps the entry's first position.
 * `merge` then adds the manifest's CurseForge downloads only at paths that no packaged file
 * claims.
 */
package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The files a pack writes, by path relative to the game directory: from `game/`, from `dlc/`
 * (under the DLC root), from the manifest's overrides, and the manifest's CurseForge files.
 */
object DlcPackInstallPlan {
    /**
     * `build` fills only `source`, and `merge` adds entries that have only `curseforge`.
     */
    class PlanFile(val relativePath: String, val source: Path?, val curseforge: DlcPackCFResolver.Target?)

    class Plan(val files: List<PlanFile>)

    @JvmStatic
    fun build(pack: DlcPackPackage.Pack, gameDir: Path, dlcRoot: Path): Plan {
        val files = LinkedHashMap<String, PlanFile>()
        /**
         * For example, with game dir `/g` and DLC root `/g/dlc` the prefix is `dlc`. Backslashes
         * become `/` so the keys look the same on every OS.
         */
        val dlcPrefix = gameDir.toAbsolutePath().normalize().relativize(dlcRoot.toAbsolutePath().normalize()).toString().replace('\\', '/')
        /**
         * `overridesFolder` is null without a manifest, and then only `game` and `dlc` are walked.
         */
        listOfNotNull("game" to "", "dlc" to dlcPrefix, DlcPackCFResolver.overridesFolder(pack)?.let { it to "" }).forEach { (folder, prefix) ->
            val dir = pack.root.resolve(folder)
            if (!Files.isDirectory(dir)) return@forEach
            try {
                Files.walk(dir).use { s ->
                    s.filter { Files.isRegularFile(it) }.sorted().forEach {
                        val rel = dir.relativize(it).toString().replace('\\', '/')
                        // An empty prefix places the file directly under the game directory.
                        val path = if (prefix.isEmpty()) rel else "$prefix/$rel"
                        files[path] = PlanFile(path, it, null)
                    }
                }
            } catch (_: IOException) {
            }
        }
        return Plan(ArrayList(files.values))
    }

    @JvmStatic
    fun merge(plan: Plan, cfTargets: List<DlcPackCFResolver.Target>, gameDir: Path, dlcRoot: Path): Plan {
        val files = LinkedHashMap<String, PlanFile>()
        plan.files.forEach { files[it.relativePath] = it }
        // With putIfAbsent, a file shipped in the pack wins over a download for the same path.
        cfTargets.forEach { files.putIfAbsent(it.relativePath, PlanFile(it.relativePath, null, it)) }
        return Plan(ArrayList(files.values))
    }
}
