/*
 * Before anything is written, `install` calls `precheck`, which rescans the DLC items and finds
 * which requested changes are not yet in effect. It then builds the plan and rewrites the journal
 * after each file. Its `written` and `replaced` lists therefore cover every file touched so far,
 * whether the install finishes, is canceled or is cut off. `uninstall` splits the pack's files
 * between those a later pack also wrote and those that are its own. `rollback` then deletes the
 * own files, restores their backups and removes the pack folder.
 */
package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Installs and uninstalls DLC packs. An install writes the pack's planned files (keeping each
 * file it replaces), records them in the pack's `meta.dc`, and turns on or off the DLC items and
 * presets the pack names; an uninstall removes exactly what was written and puts the replaced
 * files back. Packs that wrote the same file stack up in install order: uninstalling one from the
 * middle hands what it replaced to the pack above it. While an install runs, `installing.dc`
 * lists its progress so that [DlcPackRecovery] can undo an install cut short.
 */
class DlcPackInstaller(private val gameDir: Path, private val dlcRoot: Path) {
    /**
     * Only the first two lists block an install. The other four list only changes not already in
     * effect, so they can all be empty for a pack that names DLC items.
     */
    class PrecheckResult(
        val incompatibleVersions: List<String>,
        val missingDependencies: List<String>,
        val dlcToEnable: List<String>,
        val presetsToEnable: List<String>,
        val dlcToDisable: List<String>,
        val presetsToDisable: List<String>
    ) {
        fun hasBlockingIssues(): Boolean = incompatibleVersions.isNotEmpty() || missingDependencies.isNotEmpty()

        fun requiresRuntimeConfirmation(): Boolean =
            dlcToEnable.isNotEmpty() || presetsToEnable.isNotEmpty() || dlcToDisable.isNotEmpty() || presetsToDisable.isNotEmpty()
    }

    /**
     * These options cannot be changed after creation. Each `with` method returns a copy that
     * differs in one callback.
     */
    class InstallOptions private constructor(
        val applyRuntimeChanges: Boolean,
        val cancelChecker: () -> Boolean,
        val progressListener: (String?, Float) -> Unit
    ) {
        fun withCancelChecker(checker: () -> Boolean) = InstallOptions(applyRuntimeChanges, checker, progressListener)

        fun withProgressListener(listener: (String?, Float) -> Unit) = InstallOptions(applyRuntimeChanges, cancelChecker, listener)

        companion object {
            /**
             * Refuses a pack that would change which DLC items or presets are on.
             */
            @JvmStatic
            fun strict() = InstallOptions(false, { false }, { _, _ -> })

            /**
             * Makes the DLC and preset changes the player confirmed.
             */
            @JvmStatic
            fun applyConfirmedRuntimeChanges() = InstallOptions(true, { false }, { _, _ -> })
        }
    }

    /**
     * This is one folder per pack identifier, holding `meta.dc`, the journal and `backup/`.
     */
    private fun packDir(id: String): Path = dlcRoot.resolve("tmp").resolve("pack").resolve(id)

    fun installedMeta(id: String): DlcPackMeta? = DlcPackMeta.load(packDir(id).resolve("meta.dc"))

    fun precheck(pack: DlcPackPackage.Pack): PrecheckResult {
        val meta = pack.metadata
        val base = DlcUpdateVersion.load(dlcRoot).base ?: DlcUpdateVersion.DEFAULT_VERSION
        // An empty list accepts any base. For example, base `1.2` against `[1.0, 1.1]` gives
        // `[1.2]`.
        val incompatible = if (meta.compatibleBaseVersions.isEmpty() || base in meta.compatibleBaseVersions) emptyList() else listOf(base)
        // A dependency counts as present only once its `meta.dc` exists, so a pack whose install
        // is still journaling does not count.
        val missing = meta.dependencies.filter { installedMeta(it) == null }
        DlcScanner(dlcRoot).scan()
        // This gives null for an unknown identifier, so such an item lands in neither the enable
        // nor the disable list.
        fun itemOn(id: String) = DlcRuntimeState.getItemByIdentifier(id)?.isEnabled
        return PrecheckResult(
            incompatible, missing,
            meta.enableDlc.filter { itemOn(it) == false },
            meta.enablePresets.filter { !DlcPresetRuntimeState.isPresetEnabled(it) },
            meta.disableDlc.filter { itemOn(it) == true },
            meta.disablePresets.filter { DlcPresetRuntimeState.isPresetEnabled(it) }
        )
    }

    @Throws(IOException::class)
    fun install(pack: DlcPackPackage.Pack, replaceExisting: Boolean, options: InstallOptions) {
        val meta = pack.metadata
        val check = precheck(pack)
        if (check.hasBlockingIssues()) throw IOException("pack ${meta.identifier} can't be installed here")
        if (check.requiresRuntimeConfirmation() && !options.applyRuntimeChanges) throw IOException("pack ${meta.identifier} needs confirmed DLC changes")
        // The old copy is removed first, so its backups restore the originals before new backups
        // are taken of them.
        if (replaceExisting && installedMeta(meta.identifier) != null) uninstall(meta.identifier) { _, _ -> }
        val plan = DlcPackInstallPlan.merge(DlcPackInstallPlan.build(pack, gameDir, dlcRoot), DlcPackCFResolver.resolveManifestTargets(pack), gameDir, dlcRoot)
        val dir = packDir(meta.identifier)
        val written = ArrayList<String>()
        val replaced = ArrayList<String>()
        val journal = dir.resolve("installing.dc")
        // This stays strictly above every installed pack even if the clock is behind. For example,
        // with a latest value of 1000 and a clock of 900, the result is 1001.
        val installedAt = maxOf(System.currentTimeMillis(), (DlcPackUpdateGuard.installedPacks(dlcRoot).maxOfOrNull { it.installedAt } ?: 0L) + 1)
        fun record() = DlcPackMeta(meta.identifier, meta.version, pack.archivePath?.toString(), meta.compatibleBaseVersions, written, replaced, installedAt).save(journal)
        Files.createDirectories(dir)
        // The journal exists before any file is touched, so recovery can find the folder.
        record()
        plan.files.forEachIndexed { i, file ->
            if (options.cancelChecker()) {
                // On cancel, the files written so far are removed and the pack folder is deleted
                // before the exception is thrown.
                rollback(dir, written, replaced)
                throw DlcDownloadService.DownloadCanceledException("canceled")
            }
            val target = gameDir.resolve(file.relativePath).normalize()
            // A path that normalizes outside the game directory is skipped and never recorded.
            if (!target.startsWith(gameDir.normalize())) return@forEachIndexed
            Files.createDirectories(target.parent)
            // The existing file is copied to `backup/` before it is overwritten, and its path is
            // recorded in `replaced`.
            if (Files.exists(target)) {
                val backup = dir.resolve("backup").resolve(file.relativePath)
                Files.createDirectories(backup.parent)
                Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING)
                replaced.add(file.relativePath)
            }
            written.add(file.relativePath)
            // The path is journaled before the copy, so a crash during the copy still leaves the
            // target listed for removal.
            record()
            if (file.source != null) {
                // The fraction counts the files already handled. For example, at index 2 of 10 it
                // reports 0.2.
                options.progressListener(file.relativePath, i.toFloat() / plan.files.size)
                Files.copy(file.source, target, StandardCopyOption.REPLACE_EXISTING)
            } else if (file.curseforge != null) {
                options.progressListener("dlc_manager.pack.selecting_source", -1f)
                fetch(file.curseforge, target, options)
            }
        }
        if (options.applyRuntimeChanges) applyRuntimeChanges(meta)
        // `meta.dc` appears only after success. Until then, recovery treats the folder as an
        // interrupted install.
        Files.move(journal, dir.resolve("meta.dc"), StandardCopyOption.REPLACE_EXISTING)
        options.progressListener(null, 1f)
    }

    /**
     * Builds a remote entry that holds only the CurseForge project and file IDs, takes the first
     * candidate of the resolver's first batch, and downloads it into the target's folder.
     */
    private fun fetch(target: DlcPackCFResolver.Target, dest: Path, options: InstallOptions) {
        val json = JsonObject()
        val sources = JsonObject()
        sources.addProperty("curseforgeProjectId", target.projectId)
        sources.addProperty("curseforgeFileId", target.fileId)
        json.add("remote", sources)
        val entry = DlcRemoteEntry(null, dlcRoot, dest.parent, json)
        val candidate = DlcDownloadCandidate.resolver(entry).next().firstOrNull() ?: throw IOException("no source for ${target.relativePath}")
        val file = DlcDownloadService.download(candidate.url, dest.parent, dest.fileName.toString(), { done, total ->
            options.progressListener(target.relativePath, if (total > 0) done.toFloat() / total else -1f)
        }, { options.cancelChecker() })
        // The download can land under another name, so it is moved onto the planned path.
        if (file != dest) Files.move(file, dest, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Enables run before disables, so an identifier in both lists ends up off. Overrides are
     * applied once, after all changes.
     */
    private fun applyRuntimeChanges(meta: DlcPackMetadata) {
        DlcScanner(dlcRoot).scan()
        fun set(id: String, on: Boolean) {
            val item = DlcRuntimeState.getItemByIdentifier(id) ?: return
            item.isEnabled = on
            DlcRuntimeState.setOverride(item.id, on)
        }
        meta.enableDlc.forEach { set(it, true) }
        meta.disableDlc.forEach { set(it, false) }
        meta.enablePresets.forEach { DlcPresetRuntimeState.setPresetEnabled(it, true) }
        meta.disablePresets.forEach { DlcPresetRuntimeState.setPresetEnabled(it, false) }
        DlcRuntimeState.applyOverrides()
    }

    /**
     * Removes what the pack wrote and restores what it replaced.
     */
    @Throws(IOException::class)
    fun uninstall(id: String, listener: (String?, Float) -> Unit) {
        val dir = packDir(id)
        // It falls back to the journal so that an interrupted install can be undone. With neither
        // file present, it does nothing.
        val meta = DlcPackMeta.load(dir.resolve("meta.dc")) ?: DlcPackMeta.load(dir.resolve("installing.dc")) ?: return
        // These are the later packs in ascending install time. `firstOrNull` below therefore finds
        // the lowest later pack that also wrote a given file.
        val above = DlcPackUpdateGuard.installedPacks(dlcRoot).filter { it.identifier != id && it.installedAt > meta.installedAt }.sortedBy { it.installedAt }
        val ownFiles = ArrayList<String>()
        val ownReplaced = ArrayList<String>()
        meta.files.forEachIndexed { i, rel ->
            listener(rel, i.toFloat() / meta.files.size.coerceAtLeast(1))
            val upper = above.firstOrNull { rel in it.files }
            if (upper == null) {
                ownFiles.add(rel)
                if (rel in meta.replaced) ownReplaced.add(rel)
            } else {
                // The file stays as the upper pack wrote it. Only the duty of restoring what lay
                // beneath it moves up.
                handOver(dir, rel, rel in meta.replaced, upper)
            }
        }
        rollback(dir, ownFiles, ownReplaced)
        listener(null, 1f)
    }

    /**
     * The pack above now sits on what this one replaced: it gets this pack's backup of [rel], or,
     * when the file was new here, no backup at all.
     */
    private fun handOver(dir: Path, rel: String, hadBackup: Boolean, upper: DlcPackMeta) {
        val upperDir = packDir(upper.identifier)
        val upperBackup = upperDir.resolve("backup").resolve(rel)
        val replaced = upper.replaced.toMutableList()
        if (hadBackup) {
            Files.createDirectories(upperBackup.parent)
            Files.copy(dir.resolve("backup").resolve(rel), upperBackup, StandardCopyOption.REPLACE_EXISTING)
            if (rel !in replaced) replaced.add(rel)
        } else {
            // The upper pack's backup holds this pack's version of the file. Dropping it means
            // that uninstalling the upper pack later deletes the file instead of bringing this
            // pack's content back.
            Files.deleteIfExists(upperBackup)
            replaced.remove(rel)
        }
        DlcPackMeta(upper.identifier, upper.version, upper.archive, upper.baseVersions, upper.files, replaced, upper.installedAt)
            .save(upperDir.resolve("meta.dc"))
    }

    /**
     * Deleting must come before restoring, because every replaced path is also in `written`.
     * Restoring first would have the restored file deleted. Deleting the pack folder also removes
     * its backups.
     */
    private fun rollback(dir: Path, written: List<String>, replaced: List<String>) {
        for (rel in written.reversed()) {
            val target = gameDir.resolve(rel).normalize()
            if (target.startsWith(gameDir.normalize())) Files.deleteIfExists(target)
        }
        for (rel in replaced) {
            val backup = dir.resolve("backup").resolve(rel)
            // When a backup exists, it goes back to the path the pack had overwritten.
            if (Files.exists(backup)) Files.copy(backup, gameDir.resolve(rel), StandardCopyOption.REPLACE_EXISTING)
        }
        DlcPackArchive.deleteRecursive(dir)
    }
}
