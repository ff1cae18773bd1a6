/*
 * A static facade for required DLC handling. tryShowFromTitle opens a DlcRequiredDownloadScreen
 * when DlcRequiredRuntime reports missing downloads for the title prompt. Every other member
 * passes its arguments unchanged to the same-named DlcRequiredRuntime method. @JvmStatic lets Java
 * callers invoke them as plain static methods without going through INSTANCE.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

object DlcRequiredManager {
    @JvmStatic
    fun tryShowFromTitle(parent: Screen?): Boolean {
        val missing = DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt()
        // An empty list means there is nothing to prompt for, so the screen is left alone and
        // false is returned.
        if (missing.isEmpty()) {
            return false
        }

        // The polled list goes to the screen as returned, along with the parent screen.
        Minecraft.getInstance().setScreen(DlcRequiredDownloadScreen(parent, missing))
        return true
    }

    /**
     * The marker methods here hold no state of their own; everything they set or read lives in
     * DlcRequiredRuntime.
     */
    @JvmStatic
    fun markPrompted() {
        DlcRequiredRuntime.markPrompted()
    }

    @JvmStatic
    fun markSkipped() {
        DlcRequiredRuntime.markSkipped()
    }

    @JvmStatic
    fun hasSkipMarker(): Boolean {
        return DlcRequiredRuntime.hasSkipMarker()
    }

    @JvmStatic
    fun hasForceMarker(): Boolean {
        return DlcRequiredRuntime.hasForceMarker()
    }

    @JvmStatic
    fun hasForceRestartMarker(): Boolean {
        return DlcRequiredRuntime.hasForceRestartMarker()
    }

    @JvmStatic
    fun loadEntries(): List<DlcRequiredEntry> = DlcRequiredRuntime.loadEntries()

    @JvmStatic
    fun loadAllEntries(): List<DlcRequiredEntry> = DlcRequiredRuntime.loadAllEntries()

    /**
     * buildIndex, buildDependents and collectDependencies take a nullable list and pass it through
     * unchanged, so any null handling is done in DlcRequiredRuntime.
     */
    @JvmStatic
    fun buildIndex(entries: List<DlcRequiredEntry>?): Map<String, DlcRequiredEntry> {
        return DlcRequiredRuntime.buildIndex(entries)
    }

    @JvmStatic
    fun buildDependents(entries: List<DlcRequiredEntry>?): Map<String, Set<String>> {
        return DlcRequiredRuntime.buildDependents(entries)
    }

    @JvmStatic
    fun collectDependencies(roots: List<DlcRequiredEntry>?): List<DlcRequiredEntry> {
        return DlcRequiredRuntime.collectDependencies(roots)
    }

    /**
     * The has/collect queries below come in plain, ForPrompt and OrApply variants, each forwarding
     * to its own runtime query with no filtering added here.
     */
    @JvmStatic
    fun hasMissingDownloads(): Boolean = DlcRequiredRuntime.hasMissingDownloads()

    @JvmStatic
    fun hasMissingDownloadsForPrompt(): Boolean = DlcRequiredRuntime.hasMissingDownloadsForPrompt()

    @JvmStatic
    fun hasMissingOrApply(): Boolean = DlcRequiredRuntime.hasMissingOrApply()

    @JvmStatic
    fun collectMissingDownloads(): List<DlcRequiredEntry> = DlcRequiredRuntime.collectMissingDownloads()

    @JvmStatic
    fun collectMissingDownloadsForPrompt(): List<DlcRequiredEntry> = DlcRequiredRuntime.collectMissingDownloadsForPrompt()

    @JvmStatic
    fun collectMissingOrApply(): List<DlcRequiredEntry> = DlcRequiredRuntime.collectMissingOrApply()

    @JvmStatic
    fun hasMissingAppliedTargets(): Boolean = DlcRequiredRuntime.hasMissingAppliedTargets()

    @JvmStatic
    fun entryNeedsApply(entry: DlcRequiredEntry?): Boolean = DlcRequiredRuntime.entryNeedsApply(entry)

    @JvmStatic
    fun guessFileName(entry: DlcRequiredEntry?): String? = DlcRequiredRuntime.guessFileName(entry)

    /**
     * ensureFileNameKey and updateFileNameKey are separate runtime calls taking the same nullable
     * arguments; neither checks for null here.
     */
    @JvmStatic
    fun ensureFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        DlcRequiredRuntime.ensureFileNameKey(entry, fileName)
    }

    @JvmStatic
    fun updateFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        DlcRequiredRuntime.updateFileNameKey(entry, fileName)
    }

    @JvmStatic
    fun updateUserRemoved(entry: DlcRequiredEntry?, userRemoved: Boolean) {
        DlcRequiredRuntime.updateUserRemoved(entry, userRemoved)
    }
}
