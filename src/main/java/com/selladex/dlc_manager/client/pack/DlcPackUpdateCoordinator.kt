package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps installed packs in step with the base version: packs that do not work with it are
 * uninstalled, and around an update every pack is taken out, then put back afterwards (the
 * incompatible ones left out when the player agreed) or all restored when the update failed.
 */
class DlcPackUpdateCoordinator(private val gameDir: Path, private val dlcRoot: Path) {
    private val installer = DlcPackInstaller(gameDir, dlcRoot)

    inner class UpdateSession(private val removed: List<DlcPackMeta>, private val dropIncompatible: Boolean) {
        @Throws(IOException::class)
        fun finishAfterSuccessfulUpdate() {
            val base = DlcUpdateVersion.load(dlcRoot).base ?: DlcUpdateVersion.DEFAULT_VERSION
            reinstall(removed.filter { !dropIncompatible || it.baseVersions.isEmpty() || base in it.baseVersions })
        }

        @Throws(IOException::class)
        fun restoreAfterFailedUpdate() = reinstall(removed)
    }

    /**
     * The identifiers of the packs that were uninstalled.
     */
    @Throws(IOException::class)
    fun uninstallIncompatibleForCurrentVersion(): List<String> {
        val base = DlcUpdateVersion.load(dlcRoot).base ?: DlcUpdateVersion.DEFAULT_VERSION
        val incompatible = DlcPackUpdateGuard.installedPacks(dlcRoot).filter { it.baseVersions.isNotEmpty() && base !in it.baseVersions }
        incompatible.forEach { installer.uninstall(it.identifier) { _, _ -> } }
        return incompatible.map { it.identifier }
    }

    @Throws(IOException::class)
    fun prepareForUpdate(check: DlcPackUpdateGuard.CheckResult?, dropIncompatible: Boolean): UpdateSession {
        val installed = check?.installedPacks ?: DlcPackUpdateGuard.installedPacks(dlcRoot)
        installed.reversed().forEach { installer.uninstall(it.identifier) { _, _ -> } }
        return UpdateSession(installed, dropIncompatible)
    }

    private fun reinstall(packs: List<DlcPackMeta>) {
        for (meta in packs) {
            val archive = meta.archive?.let { Path.of(it) }?.takeIf { Files.isRegularFile(it) } ?: continue
            var staging: Path? = null
            try {
                staging = DlcPackArchive.extractToStaging(archive, dlcRoot).stagingDir
                val pack = DlcPackPackage.inspect(staging).pack ?: continue
                installer.install(pack, true, DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges())
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
    }
}
