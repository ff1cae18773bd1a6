/*
 * Lists installed packs by loading each pack folder's `meta.dc`. Folders without one, such as
 * interrupted installs, are left out. `check` flags a pack when its base list is non-empty and
 * lacks the target base. The pack's accepted versions, joined together, serve as the reason.
 */
package com.selladex.dlc_manager.client.pack

import java.nio.file.Files
import java.nio.file.Path

/**
 * Before an update: which installed packs do not work with the base version it leads to.
 */
object DlcPackUpdateGuard {
    class PackStatus(private val identifier: String, val reasons: List<String>) {
        fun identifier(): String = identifier
    }

    class CheckResult(val installedPacks: List<DlcPackMeta>, val incompatiblePacks: List<PackStatus>) {
        fun hasInstalledPacks(): Boolean = installedPacks.isNotEmpty()

        fun hasIncompatiblePacks(): Boolean = incompatiblePacks.isNotEmpty()
    }

    @JvmStatic
    fun installedPacks(dlcRoot: Path): List<DlcPackMeta> {
        val root = dlcRoot.resolve("tmp").resolve("pack")
        if (!Files.isDirectory(root)) return emptyList()
        // The order follows folder names, not install time.
        return Files.list(root).use { s -> s.sorted().toList() }.mapNotNull { DlcPackMeta.load(it.resolve("meta.dc")) }
    }

    @JvmStatic
    fun check(dlcRoot: Path, targetBase: String, targetDlc: String): CheckResult {
        val installed = installedPacks(dlcRoot)
        val incompatible = installed.filter { it.baseVersions.isNotEmpty() && targetBase !in it.baseVersions }
            .map { PackStatus(it.identifier, listOf(it.baseVersions.joinToString(", "))) }
        return CheckResult(installed, incompatible)
    }
}
