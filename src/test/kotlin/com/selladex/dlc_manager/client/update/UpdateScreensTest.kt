/*
 * Drives the update screens end to end on a TestGame. Covered paths are URL import, apply and
 * rollback, the missing-files screen, skipping, modpack release and self-update downloads, and the
 * manager's scrolling and busy state. Each test starts with config/options.cfg holding old. pkg
 * builds a package that moves base 1.0.0 with DLC 1.0.0 to a new version and replaces that file's
 * text with new, so the text shows whether an apply or a rollback took effect. Each package is
 * either served from the web root or copied into the update directory.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.screen.DlcModpackUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateMissingScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateResultScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateUrlScreen
import com.selladex.dlc_manager.core.DlcConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateScreensTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var game: TestGame
    private val title = TitleScreen()

    @BeforeEach
    fun setUp() {
        game = TestGame(tmp)
        game.write("config/options.cfg", "old")
        game.open(title)
    }

    @AfterEach
    fun tearDown() = game.close()

    /** An update package from 1.0.0+1.0.0 to [baseNew]+[dlcNew] that rewrites config/options.cfg. */
    private fun pkg(relative: String, dlcNew: String, requires: String = "", baseNew: String = "1.0.0"): Path {
        // The package is written under the web root, so it can be fetched by URL, or copied into
        // the update folder by the caller.
        val file = game.web.root().resolve(relative)
        Files.createDirectories(file.parent)
        ZipOutputStream(Files.newOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.dc"))
            // requires is pasted raw into a JSON array, so callers pass quoted paths such as
            // "config/needed.cfg", and the default empty string gives an empty array.
            zip.write("""{"version":{"base":"1.0.0","dlcOld":"1.0.0","baseNew":"$baseNew","dlcNew":"$dlcNew"},"requires":[$requires],"changelog":{"en_us":"Better"}}""".toByteArray())
            zip.putNextEntry(ZipEntry("files/config/options.cfg"))
            zip.write("new".toByteArray())
        }
        return file
    }

    /**
     * Apply opens a Yes confirmation, and the wait accepts either outcome screen because the
     * missing-files test also goes through this helper.
     */
    private fun applyThroughPrompt() {
        game.click("Apply")
        game.click("Yes")
        game.waitFor { game.mc.screen is DlcUpdateResultScreen || game.mc.screen is DlcUpdateMissingScreen }
    }

    @Test
    fun `a package imported from a URL applies, and the manager rolls it back`() {
        pkg("update-1.1.zip", "1.1.0")
        game.open(DlcUpdateUrlScreen(title))
        // The first EditBox on the URL screen takes the package URL.
        game.mc.screen!!.children().filterIsInstance<EditBox>().first().value = game.url("update-1.1.zip")
        game.click("Download")
        game.waitFor { game.mc.screen is DlcUpdatePromptScreen }
        applyThroughPrompt()
        assertTrue(game.shown().contains("The update was applied"))
        assertEquals("new", Files.readString(tmp.resolve("config/options.cfg")))
        // DlcUpdateVersion.load reads the version saved in the DLC root, and its dlc part has
        // moved from 1.0.0 to 1.1.0.
        assertEquals("1.1.0", DlcUpdateVersion.load(game.dlc).dlc)

        game.open(DlcUpdateManagerScreen(title))
        // Roll back restores both the old config text and the old version, after which a plain
        // check reports no updates.
        game.click("Roll back")
        game.click("Yes")
        game.waitFor { game.mc.screen is DlcUpdateResultScreen }
        assertEquals("old", Files.readString(tmp.resolve("config/options.cfg")))
        assertEquals("1.0.0", DlcUpdateVersion.load(game.dlc).dlc)
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates())
    }

    @Test
    fun `while an update applies, the manager's row buttons stay inactive`() {
        // game.write creates the file empty, and it is then overwritten with a zip holding only a
        // pack.dc that allows base 1.0.0.
        val archive = game.write("old.zip", "")
        ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
            zip.putNextEntry(ZipEntry("pack.dc"))
            zip.write("""{"identifier":"old","baseVersions":["1.0.0"]}""".toByteArray())
        }
        val staging = DlcPackArchive.extractToStaging(archive, game.dlc).stagingDir
        // The installed pack allows only base 1.0.0, so a package that moves base to 2.0.0 brings
        // up the pack guard's prompt.
        DlcPackInstaller(tmp, game.dlc).install(DlcPackPackage.inspect(staging).pack!!, false, DlcPackInstaller.InstallOptions.strict())
        Files.copy(pkg("p.zip", "1.0.0", baseNew = "2.0.0"), DlcUpdateService.getUpdateDir().also { Files.createDirectories(it) }.resolve("p.zip"))
        game.open(DlcUpdateManagerScreen(title))
        game.click("Apply")
        game.click("Yes")
        // the pack guard's prompt; the apply's result is left queued
        val yes = game.widget("Yes")
        // Pressing Yes through mouseClicked rather than click leaves the queued result waiting, so
        // the manager is still shown with Apply inactive.
        game.mc.mouseClicked(yes.x + 1.0, yes.y + 1.0, 0)
        assertTrue(game.mc.screen is DlcUpdateManagerScreen)
        assertFalse(game.widget("Apply").active)
        // The result screen then arrives once the queued tasks run.
        game.waitFor { game.mc.screen is DlcUpdateResultScreen }
    }

    @Test
    fun `a history longer than the list scrolls to its last row`() {
        // Eight history entries step the DLC version from 1.0.0 to 1.0.8; entry 0, for example,
        // runs from 1.0.0 to 1.0.1.
        val applied = (0 until 8).joinToString(",") { """{"baseOld":"1.0.0","dlcOld":"1.0.$it","baseNew":"1.0.0","dlcNew":"1.0.${it + 1}"}""" }
        game.write("update/history.dc", """{"applied":[$applied]}""", game.dlc)
        // The current version 1.0.8 matches the dlcNew of the last entry.
        DlcUpdateVersion("1.0.0", "1.0.8", null).save(game.dlc)
        game.open(DlcUpdateManagerScreen(title))
        // Four scroll steps of -1 bring the row DLC 1.0.0 -> 1.0.1 into view.
        repeat(4) { game.mc.mouseScrolled(200.0, 120.0, 0.0, -1.0) }
        assertTrue(game.shown().contains("DLC 1.0.0 -> 1.0.1"))
    }

    @Test
    fun `a missing file leads to the missing-files screen, and Force applies anyway`() {
        // The package requires config/needed.cfg, which the game folder lacks, so applying it
        // stops at the missing-files screen.
        Files.copy(pkg("p.zip", "1.2.0", "\"config/needed.cfg\""), DlcUpdateService.getUpdateDir().also { Files.createDirectories(it) }.resolve("p.zip"))
        DlcUpdateClient.showPrompt(title, DlcUpdateService.checkForUpdates())
        applyThroughPrompt()
        assertTrue(game.mc.screen is DlcUpdateMissingScreen)
        assertTrue(game.shown().contains("config/needed.cfg"))
        // Apply anyway applies the package despite the missing file and sets the DLC version to
        // 1.2.0.
        game.click("Apply anyway")
        game.waitFor { game.mc.screen is DlcUpdateResultScreen }
        assertEquals("1.2.0", DlcUpdateVersion.load(game.dlc).dlc)
    }

    @Test
    fun `skipping this update keeps the title prompt closed`() {
        Files.copy(pkg("p.zip", "1.3.0"), DlcUpdateService.getUpdateDir().also { Files.createDirectories(it) }.resolve("p.zip"))
        // When true is passed, the prompt offers Skip this update.
        DlcUpdateClient.showPrompt(title, DlcUpdateService.checkForUpdates(), true)
        game.click("Skip this update")
        assertTrue(game.mc.screen === title)
        // the start-up check offers an update only when it is not skipped
        assertTrue(DlcUpdateService.isPromptSkippedForUpdate(DlcUpdateService.checkForUpdates()))
    }

    @Test
    fun `a modpack release is found and its client package downloaded`() {
        // The release is served at releases/owner/repo/<new base+dlc>/client-<installed
        // base+dlc>.zip, here 1.0.0+1.4.0 and 1.0.0+1.0.0.
        pkg("releases/owner/repo/1.0.0+1.4.0/client-1.0.0+1.0.0.zip", "1.4.0")
        game.write("releases/owner/repo/1.0.0+1.4.0/changelog.md", "## New maps", game.web.root())
        // checkForUpdates is given this repo URL, the installed base and DLC versions (both 1.0.0)
        // and the client side.
        DlcConfig.settings().updateGitRepoUrl = "https://127.0.0.1/owner/repo"
        val result = DlcPackReleaseUpdateService.checkForUpdates(null, DlcConfig.getUpdateGitRepoUrl(), "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT)
        assertTrue(result.hasUpdate())
        game.open(DlcModpackUpdateScreen(title, result, true))
        // The changelog.md stored beside the package is shown on the release screen.
        assertTrue(game.shown().contains("New maps"))
        game.click("Download")
        game.waitFor { game.mc.screen is DlcUpdatePromptScreen }
        // The downloaded client package keeps its file name in the update directory.
        assertTrue(Files.exists(DlcUpdateService.getUpdateDir().resolve("client-1.0.0+1.0.0.zip")))
    }

    @Test
    fun `a self-update is found and staged in the mods folder`() {
        game.write("self/dlc_manager-9.9.9.jar", "jar", game.web.root())
        // latest.json names version 9.9.9 and the jar's URL, and the jar is saved in the game's
        // mods folder under its own name.
        game.write("self/latest.json", """{"version":"9.9.9","url":"${game.url("self/dlc_manager-9.9.9.jar")}"}""", game.web.root())
        DlcConfig.settings().selfUpdateUrl = game.url("self/latest.json")
        game.open(DlcSelfUpdateScreen(title, null))
        game.waitFor { game.find("Download")?.active == true }
        game.click("Download")
        game.waitFor { game.mc.screen is ConfirmScreen }
        assertEquals("jar", Files.readString(tmp.resolve("mods/dlc_manager-9.9.9.jar")))
    }
}
