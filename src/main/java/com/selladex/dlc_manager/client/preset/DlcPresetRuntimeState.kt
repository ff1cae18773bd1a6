package com.selladex.dlc_manager.client.preset

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The presets of `<dlcRoot>/preset` and which of them the player turned on (saved in
 * `<config>/dlc_manager/presets.dc`). Turning a preset on turns its items on and its conflicts
 * off; an enabled preset blocks the items it conflicts with, and the presets that would turn
 * them on.
 */
object DlcPresetRuntimeState {
    private var presets: List<DlcPresetEntry> = emptyList()
    private val enabled = LinkedHashSet<String>()
    private var loaded = false

    private fun stateFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("presets.dc")

    @JvmStatic
    @Synchronized
    fun reload() {
        val dir = DlcPaths.dlcRoot().resolve("preset")
        presets = if (!Files.isDirectory(dir)) emptyList() else try {
            Files.list(dir).use { s -> s.filter { DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList() }
                .mapNotNull { f -> DlcDcConfigIO.read(f)?.let { DlcPresetEntry(it, DlcDcFormatUtil.stripConfigExtension(f.fileName.toString())) } }
        } catch (_: IOException) {
            emptyList()
        }
        enabled.clear()
        enabled.addAll(DlcDcConfigIO.stringList(DlcDcConfigIO.read(stateFile()), "enabled"))
        loaded = true
    }

    private fun ensureLoaded() {
        if (!loaded) reload()
    }

    @JvmStatic
    fun getPresets(): List<DlcPresetEntry> {
        ensureLoaded()
        return presets
    }

    @JvmStatic
    fun getEnabledPresetIds(): Collection<String> {
        ensureLoaded()
        return ArrayList(enabled)
    }

    private fun find(id: String?): DlcPresetEntry? = getPresets().firstOrNull { it.id == id }

    @JvmStatic
    fun isPresetEnabled(id: String?): Boolean = id != null && id in getEnabledPresetIds()

    /**
     * Turns a preset on or off and saves the choice; on, its items are turned on and its
     * conflicts off, through the same overrides the manager's toggles use.
     */
    @JvmStatic
    @Synchronized
    fun setPresetEnabled(id: String?, on: Boolean) {
        val preset = find(id) ?: return
        val presetId = preset.id ?: return
        if (on) {
            enabled.add(presetId)
            preset.enable.forEach { setItem(it, true) }
            preset.conflicts.forEach { setItem(it, false) }
        } else {
            enabled.remove(presetId)
        }
        val obj = JsonObject()
        obj.add("enabled", DlcUpdatePackage.toArray(enabled.toList()))
        try {
            DlcDcConfigIO.write(stateFile(), obj)
        } catch (_: IOException) {
        }
    }

    private fun setItem(identifier: String?, on: Boolean) {
        val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: return
        item.isEnabled = on
        DlcRuntimeState.setOverride(item.id, on)
    }

    private fun enabledPresets(): List<DlcPresetEntry> = getPresets().filter { isPresetEnabled(it.id) }

    @JvmStatic
    fun isDlcBlocked(identifier: String?): Boolean = identifier != null && enabledPresets().any { identifier in it.conflicts }

    @JvmStatic
    fun getDlcBlockerNames(identifier: String?, lang: String): List<String> =
        if (identifier == null) emptyList() else enabledPresets().filter { identifier in it.conflicts }.mapNotNull { it.resolveDisplayName(lang) }

    private fun blockers(id: String?): List<DlcPresetEntry> {
        val preset = find(id) ?: return emptyList()
        return enabledPresets().filter { other ->
            other.id != preset.id && (preset.enable.any { it in other.conflicts } || other.enable.any { it in preset.conflicts })
        }
    }

    @JvmStatic
    fun isPresetBlocked(id: String?): Boolean = blockers(id).isNotEmpty()

    @JvmStatic
    fun getPresetBlockerNames(id: String?, lang: String): List<String> = blockers(id).mapNotNull { it.resolveDisplayName(lang) }

    /**
     * ON when every item of the preset is on, PART when some are (or the preset is on while not
     * all are), OFF otherwise.
     */
    @JvmStatic
    fun getPresetStatus(id: String): DlcPresetStatus {
        val preset = find(id) ?: return DlcPresetStatus.OFF
        val items = preset.enable.mapNotNull { DlcRuntimeState.getItemByIdentifier(it) }
        val on = items.count { it.isEnabled }
        return when {
            items.isNotEmpty() && on == items.size -> DlcPresetStatus.ON
            on > 0 || isPresetEnabled(id) -> DlcPresetStatus.PART
            else -> DlcPresetStatus.OFF
        }
    }
}
