package com.selladex.dlc_manager.core

import com.google.gson.JsonObject
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Path

/**
 * The enabled state of the scanned items. The baseline is what was saved in
 * `<config>/dlc_manager/state.dc` (else the item's default); overrides are the player's changes
 * not yet applied. Dependencies and conflicts refer to items by identifier.
 */
object DlcRuntimeState {
    class ConflictLine(val leftName: String, val rightName: String)
    class DependencyLine(val itemName: String, val dependencyName: String)
    class ConflictBatchResult(val lines: List<ConflictLine>)
    class DependencyBatchResult(val lines: List<DependencyLine>, val itemsToEnable: List<DlcItem>)

    private val saved = HashMap<String, Boolean>()
    private val defaults = HashMap<String, Boolean>()
    private val overrides = LinkedHashMap<String, Boolean>()
    private val items = LinkedHashMap<String, DlcItem>()
    private val byIdentifier = LinkedHashMap<String, DlcItem>()

    private fun stateFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("state.dc")

    /**
     * Replaces the known items with a fresh scan and sets each item's state: its override, else
     * its saved state, else its default.
     */
    @JvmStatic
    @Synchronized
    fun register(scanned: Collection<DlcItem>) {
        loadSaved()
        items.clear()
        byIdentifier.clear()
        defaults.clear()
        for (item in scanned) {
            items[item.id] = item
            item.identifier?.let { byIdentifier.putIfAbsent(it, item) }
            defaults[item.id] = item.defaultEnabled
            item.isEnabled = overrides[item.id] ?: saved[item.id] ?: item.defaultEnabled
        }
    }

    private fun loadSaved() {
        saved.clear()
        val obj = DlcDcConfigIO.read(stateFile())?.getAsJsonObject("enabled") ?: return
        for ((id, value) in obj.entrySet()) {
            if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) saved[id] = value.asBoolean
        }
    }

    @JvmStatic
    fun getItemByIdentifier(identifier: String?): DlcItem? = identifier?.let { byIdentifier[it] }

    private fun baseline(id: String): Boolean = saved[id] ?: defaults[id] ?: false

    @JvmStatic
    fun isBaselineDifferent(id: String?, enabled: Boolean): Boolean = id != null && baseline(id) != enabled

    @JvmStatic
    @Synchronized
    fun setOverride(id: String?, enabled: Boolean) {
        if (id == null) return
        if (baseline(id) == enabled) overrides.remove(id) else overrides[id] = enabled
    }

    @JvmStatic
    fun hasPendingChanges(): Boolean = overrides.isNotEmpty()

    /**
     * Makes the overrides the new baseline and saves it.
     */
    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun applyOverrides() {
        saved.putAll(overrides)
        overrides.clear()
        val enabled = JsonObject()
        for ((id, value) in saved.toSortedMap()) enabled.addProperty(id, value)
        val root = JsonObject()
        root.add("enabled", enabled)
        DlcDcConfigIO.write(stateFile(), root)
    }

    @JvmStatic
    fun collectMissingDependencyIdentifiers(item: DlcItem?): Collection<String> =
        item?.dependencies.orEmpty().filter { getItemByIdentifier(it) == null }

    @JvmStatic
    fun hasMissingDependencies(item: DlcItem): Boolean = collectMissingDependencyIdentifiers(item).isNotEmpty()

    /**
     * The disabled dependencies, direct and further down, that enabling the targets needs.
     */
    @JvmStatic
    fun collectMissingDependencies(targets: List<DlcItem>): DependencyBatchResult {
        val lines = ArrayList<DependencyLine>()
        val toEnable = LinkedHashSet<DlcItem>()
        val targetIds = targets.mapTo(HashSet()) { it.id }
        val queue = ArrayDeque(targets)
        val seen = HashSet<String>()
        while (queue.isNotEmpty()) {
            val item = queue.removeFirst()
            if (!seen.add(item.id)) continue
            for (depId in item.dependencies.orEmpty()) {
                val dep = getItemByIdentifier(depId) ?: continue
                if (dep.isEnabled || dep.id in targetIds) continue
                lines.add(DependencyLine(item.identifier ?: item.id, depId))
                toEnable.add(dep)
                queue.add(dep)
            }
        }
        return DependencyBatchResult(lines, ArrayList(toEnable))
    }

    /**
     * Conflicts between the targets and the enabled items, or among the targets, in either
     * direction of declaration; each pair once.
     */
    @JvmStatic
    fun collectConflicts(targets: List<DlcItem>): ConflictBatchResult {
        val lines = ArrayList<ConflictLine>()
        val pairs = HashSet<Set<String>>()
        val active = items.values.filter { it.isEnabled } + targets
        for (target in targets) {
            val left = target.identifier ?: continue
            for (other in active) {
                val right = other.identifier ?: continue
                if (right == left) continue
                val declared = target.conflicts.orEmpty().contains(right) || other.conflicts.orEmpty().contains(left)
                if (declared && pairs.add(setOf(left, right))) lines.add(ConflictLine(left, right))
            }
        }
        return ConflictBatchResult(lines)
    }

    /**
     * The item and every enabled item that depends on it, directly or further up.
     */
    @JvmStatic
    fun collectDependentsRecursive(item: DlcItem): Collection<DlcItem> {
        val result = LinkedHashSet<DlcItem>()
        val queue = ArrayDeque(listOf(item))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (!result.add(current)) continue
            val identifier = current.identifier ?: continue
            items.values.filterTo(queue) { it.isEnabled && it.dependencies.orEmpty().contains(identifier) }
        }
        return result
    }

    /**
     * The enabled hidden dependencies of the disabled items that no other enabled item needs.
     */
    @JvmStatic
    fun collectHiddenDependenciesToDisable(disabled: Collection<DlcItem>): Collection<DlcItem> {
        val candidates = LinkedHashSet<DlcItem>()
        val queue = ArrayDeque(disabled)
        while (queue.isNotEmpty()) {
            for (depId in queue.removeFirst().dependencies.orEmpty()) {
                val dep = getItemByIdentifier(depId) ?: continue
                if (dep.isHidden && dep.isEnabled && candidates.add(dep)) queue.add(dep)
            }
        }
        val stillNeeded = HashSet<String>()
        for (item in items.values) {
            if (!item.isEnabled || item in candidates) continue
            item.dependencies?.let { stillNeeded.addAll(it) }
        }
        return candidates.filter { it.identifier !in stillNeeded }
    }
}
