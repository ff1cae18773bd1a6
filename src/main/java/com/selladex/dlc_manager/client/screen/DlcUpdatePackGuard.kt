/*
 * Decides whether an update may go ahead given the installed packs, calling a DecisionHandler
 * either at once or after a confirm screen. resolveTargetVersion reduces the update packages to
 * one base and one DLC version, which DlcPackUpdateGuard.check compares against packs under the
 * DLC root.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcPaths

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Checks installed DLC packs against the version an update targets and, when
 * incompatible packs are found, asks for confirmation before they are uninstalled.
 */
object DlcUpdatePackGuard {

    fun confirmBeforeUpdate(
        returnScreen: Screen,
        packages: List<DlcUpdatePackage?>?,
        handler: DecisionHandler
    ) {
        // The check always runs, so the handler gets a result even when no prompt is needed.
        val target = resolveTargetVersion(packages)
        val check = DlcPackUpdateGuard.check(DlcPaths.dlcRoot(), target.base, target.dlc)

        // With no installed packs, or none incompatible, the update proceeds right away without
        // uninstalling anything.
        if (!check.hasInstalledPacks() || !check.hasIncompatiblePacks()) {
            handler.proceed(check, false)
            return
        }

        val title = Component.translatable("dlc_manager.pack.manager_title")
        val message = DlcConfirmUtil.buildPackUpdateIncompatibleConfirmMessage(check)
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    if (confirmed) {
                        // Returning first makes the return screen current again before the handler
                        // acts. Declining only returns; the handler is not called.
                        Minecraft.getInstance().setScreen(returnScreen)
                        handler.proceed(check, true)
                    } else {
                        Minecraft.getInstance().setScreen(returnScreen)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Each package with a manifest version overwrites both targets, so the last such package
     * decides. For each part the new version is preferred over the old one; for example, baseNew
     * "2.0" with dlcNew blank and dlcOld "1.3" gives (2.0, 1.3).
     */
    fun resolveTargetVersion(packages: List<DlcUpdatePackage?>?): TargetVersion {
        var targetBase: String? = null
        var targetDlc: String? = null

        if (packages != null) {
            for (pkg in packages) {
                val manifest = pkg?.manifest ?: continue
                val version = manifest.version ?: continue
                val base = normalize(version.base)
                val dlcOld = normalize(version.dlcOld)
                val baseNew = normalize(version.baseNew)
                val dlcNew = normalize(version.dlcNew)
                targetBase = baseNew ?: base
                targetDlc = dlcNew ?: dlcOld
            }
        }

        // A part that is still missing becomes "1.0.0".
        return TargetVersion(safeVersion(targetBase), safeVersion(targetDlc))
    }

    private fun normalize(value: String?): String? {
        val normalized = value?.trim()
        // Values are trimmed, and blank or whitespace-only values count as absent.
        return if (normalized.isNullOrBlank()) null else normalized
    }

    private fun safeVersion(value: String?): String {
        return normalize(value) ?: "1.0.0"
    }

    data class TargetVersion(val base: String, val dlc: String)

    fun interface DecisionHandler {
        fun proceed(check: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean)
    }
}
