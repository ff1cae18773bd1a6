/*
 * Checks the scanner and the dependency and conflict queries on a temp DLC root. item writes a
 * file whose text is its own relative path and, when given, a sidecar named after it with .dc
 * appended. setUp builds four mods with identifiers, a dependency, a conflict and a dependency
 * that does not exist, plus one resource pack without a sidecar and a .part file. Each test scans
 * first, since DlcRuntimeState is queried only after a scan has filled it.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcCoreTest {
    @TempDir
    lateinit var game: Path

    private fun item(relative: String, dc: String? = null) {
        val file = game.resolve("dlc").resolve(relative)
        Files.createDirectories(file.parent)
        Files.writeString(file, relative)
        // The sidecar's name is the file name plus .dc, for example core.jar.dc beside core.jar.
        if (dc != null) Files.writeString(file.resolveSibling(file.fileName.toString() + ".dc"), dc)
    }

    @BeforeEach
    fun setUp() {
        CrossPlatformRuntime.install(game, { "en_us" }, { null to null })
        DlcConfig.load()
        item("mods/core.jar", """{"identifier":"core","names":{"en_us":"Core"}}""")
        item("mods/extra/addon.jar", """{"identifier":"addon","dependencies":["core"],"conflicts":["rival"]}""")
        // rival sets enabled to true and is on after the scan, while addon, which has no such
        // flag, is off.
        item("mods/rival.jar", """{"identifier":"rival","enabled":true}""")
        item("mods/broken.jar", """{"identifier":"broken","dependencies":["absent"]}""")
        item("resourcepacks/look.zip")
        // The .part file and every .dc sidecar are expected to be left out of the scan result.
        item("mods/notes.txt.part")
    }

    private fun scan() = DlcScanner().scan()

    @Test
    fun `scanner groups content by type folder and skips sidecars and partial files`() {
        val grouped = scan()
        // Mod ids are relative paths in name order; look has no sidecar, and its identifier comes
        // out as the file stem.
        assertEquals(listOf("mods/broken.jar", "mods/core.jar", "mods/extra/addon.jar", "mods/rival.jar"), grouped[DlcType.MOD]!!.map { it!!.id })
        assertEquals(listOf("look"), grouped[DlcType.RESOURCE_PACK]!!.map { it!!.identifier })
        val addon = DlcRuntimeState.getItemByIdentifier("addon")!!
        assertEquals("extra", addon.folder)
        assertFalse(addon.isEnabled)
        assertTrue(DlcRuntimeState.getItemByIdentifier("rival")!!.isEnabled)
    }

    @Test
    fun `enabling finds the disabled dependency, the conflict and an absent dependency`() {
        scan()
        val addon = DlcRuntimeState.getItemByIdentifier("addon")!!
        val deps = DlcRuntimeState.collectMissingDependencies(listOf(addon))
        // core is off and is the one item listed to enable; rival is on and conflicts with addon,
        // which gives one conflict line.
        assertEquals(listOf("addon" to "core"), deps.lines.map { it.itemName to it.dependencyName })
        assertEquals(listOf("core"), deps.itemsToEnable.map { it.identifier })
        val conflicts = DlcRuntimeState.collectConflicts(listOf(addon)).lines
        assertEquals(listOf("addon" to "rival"), conflicts.map { it.leftName to it.rightName })
        // broken depends on absent, which no item provides, so it has a missing dependency;
        // addon's dependency core exists, so it has none even while core is off.
        assertTrue(DlcRuntimeState.hasMissingDependencies(DlcRuntimeState.getItemByIdentifier("broken")!!))
        assertFalse(DlcRuntimeState.hasMissingDependencies(addon))
    }
}
