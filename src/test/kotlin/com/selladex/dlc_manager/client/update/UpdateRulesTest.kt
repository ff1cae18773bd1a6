/*
 * Tests update-package rules without any screen. A zip needs manifest.dc to count as an update,
 * and packages chain by their versions whatever the file names are. After a rollback, only a
 * forced check offers updates, and the planner reapplies just one history row. setUp installs the
 * runtime on a temp folder, loads the config and creates the update directory, which pkg then
 * writes into directly.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateRulesTest {
    @TempDir
    lateinit var game: Path

    @BeforeEach
    fun setUp() {
        CrossPlatformRuntime.install(game, { "en_us" }, { null to null })
        DlcConfig.load()
        DlcUpdateService.ensureUpdateDir()
    }

    private fun pkg(name: String, from: String, to: String) {
        // Each package moves the DLC version from from to to on base 1.0.0, and writes to as the
        // contents of config/v.txt.
        ZipOutputStream(Files.newOutputStream(DlcUpdateService.getUpdateDir().resolve(name))).use { z ->
            z.putNextEntry(ZipEntry("manifest.dc"))
            z.write("""{"version":{"base":"1.0.0","dlcOld":"$from","dlcNew":"$to"}}""".toByteArray())
            z.putNextEntry(ZipEntry("files/config/v.txt"))
            z.write(to.toByteArray())
        }
    }

    @Test
    fun `a zip without a manifest is not an update package`() {
        val zip = game.resolve("plain.zip")
        // A zip holding only readme.txt fails both validation and import.
        ZipOutputStream(Files.newOutputStream(zip)).use { it.putNextEntry(ZipEntry("readme.txt")) }
        assertFalse(DlcUpdateService.validateImportPackage(zip).isValid)
        assertFalse(DlcUpdateService.importUpdatePackage(zip))
    }

    @Test
    fun `updates chain in order, after a rollback only a forced check offers them, and only the row from the installed version is reapplied`() {
        // b.zip is written before a.zip, yet the check returns 1.1.0 then 1.2.0, following each
        // dlcOld to the matching dlcNew.
        pkg("b.zip", "1.1.0", "1.2.0")
        pkg("a.zip", "1.0.0", "1.1.0")
        val check = DlcUpdateService.checkForUpdates()
        assertEquals(listOf("1.1.0", "1.2.0"), check.updates.map { it.toDlc() })
        assertTrue(DlcUpdateService.applyUpdates(check.updates, false)!!.isSuccess)

        // The rollback target is given as base+dlc, here 1.0.0+1.0.0.
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess)
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates())
        // After the rollback, a plain check finds nothing, while passing true still finds both
        // packages.
        assertTrue(DlcUpdateService.checkForUpdates(true).hasUpdates())

        val snapshot = DlcUpdateRuntime.loadClientSnapshot(game.resolve("dlc"))
        assertTrue(snapshot.rolledBackMode)
        // The planner is fed the history, the update check and the versions that the snapshot
        // loaded from the dlc folder; of the two history rows, only one is planned for reapplying.
        val plan = DlcUpdateRowPlanner.planClientRows(snapshot.history, emptyList(), snapshot.updateCheck, true, snapshot.baseVersion, snapshot.currentVersion)
        assertEquals(listOf(DlcUpdateRowPlanner.Action.NONE, DlcUpdateRowPlanner.Action.REUPDATE), plan.rows.map { it.action })
        assertTrue(plan.hasVisibleUpdates)
    }
}
