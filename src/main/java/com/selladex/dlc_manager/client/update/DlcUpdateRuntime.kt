package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcConfig
import java.nio.file.Path

/**
 * The client's update state for this session: the update manager's snapshot and whether the
 * update prompt was shown yet.
 */
object DlcUpdateRuntime {
    class Snapshot(
        val baseVersion: String,
        val currentVersion: String,
        val rollbackFrom: String?,
        val rolledBackMode: Boolean,
        val updateCheck: DlcUpdateService.UpdateCheckResult?,
        val history: List<DlcUpdateMeta>
    )

    @Volatile
    private var prompted = false

    /**
     * The installed versions ([Snapshot.currentVersion] is the DLC version), the rollback state,
     * the pending updates and the applied history.
     */
    @JvmStatic
    fun loadClientSnapshot(dlcRoot: Path): Snapshot {
        val version = DlcUpdateVersion.load(dlcRoot)
        val base = version.base ?: DlcUpdateVersion.DEFAULT_VERSION
        val dlc = version.dlc ?: DlcUpdateVersion.DEFAULT_VERSION
        val rollbackFrom = DlcUpdateService.rollbackFrom()
        return Snapshot(base, dlc, rollbackFrom, DlcUpdateService.isRollbackMarkerActive(rollbackFrom, base, dlc),
            DlcUpdateService.checkForUpdates(), DlcUpdateService.loadHistory())
    }

    /**
     * The update the title screen should offer, once per session and unless the player skipped it.
     */
    @JvmStatic
    fun pollTitlePromptCandidate(): DlcUpdateService.UpdateCheckResult? {
        if (prompted || !isUpdateManagerEnabled()) return null
        val result = DlcUpdateService.checkForUpdates()
        if (!result.hasUpdates() || DlcUpdateService.isPromptSkippedForUpdate(result)) return null
        return result
    }

    @JvmStatic
    fun isPrompted(): Boolean = prompted

    @JvmStatic
    fun markPrompted() {
        prompted = true
    }

    @JvmStatic
    fun isUpdateManagerEnabled(): Boolean = DlcConfig.isUpdateManagerOn()
}
