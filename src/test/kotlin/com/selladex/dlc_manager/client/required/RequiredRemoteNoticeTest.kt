/*
 * Drives the required-download, remote-download and notice screens through TestGame, whose web
 * root serves files by game.url and by Modrinth-style project and version paths. setUp publishes
 * two files, one reached by direct URL and one under a Modrinth version folder, declares both as
 * required items targeting mods, and opens the title screen. Each test then opens a screen, waits
 * for a button to become active and clicks by label. Afterwards the managers' query methods and
 * the files written under tmp show what the screens did.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.StallingServer
import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.notice.DlcNoticeRuntime
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RequiredRemoteNoticeTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var game: TestGame
    private val title = TitleScreen()

    @BeforeEach
    fun setUp() {
        game = TestGame(tmp)
        // The path modrinth/bproj/bv1 holds the file for version id bv1, which b.dc names as its
        // source.
        game.write("files/a.jar", "A", game.web.root())
        game.write("modrinth/bproj/bv1/b-1.0.jar", "B", game.web.root())
        game.write("required/a.dc", """{"identifier":"a","sources":{"directUrls":["${game.url("files/a.jar")}"]},"targets":["mods"]}""", game.dlc)
        game.write("required/b.dc", """{"identifier":"b","sources":{"modrinthVersionId":"bv1"},"targets":["mods"]}""", game.dlc)
        game.open(title)
    }

    @AfterEach
    fun tearDown() = game.close()

    @Test
    fun `the required prompt downloads both files and applies them to their targets`() {
        // collectMissingDownloadsForPrompt reads the required folder, so it has to run after setUp
        // has written a.dc and b.dc.
        game.open(DlcRequiredDownloadScreen(title, DlcRequiredManager.collectMissingDownloadsForPrompt()))
        game.waitFor { game.find("Download")?.active == true }
        game.click("Download")
        // Reaching a ConfirmScreen marks the end of the download; by then both files are expected
        // in the game's mods folder under the names they were served with.
        game.waitFor { game.mc.screen is ConfirmScreen }
        assertEquals("A", Files.readString(tmp.resolve("mods/a.jar")))
        assertEquals("B", Files.readString(tmp.resolve("mods/b-1.0.jar")))
        // Once both targets hold their files, hasMissingOrApply is expected to report nothing left
        // to do.
        assertFalse(DlcRequiredManager.hasMissingOrApply())
    }

    @Test
    fun `a resize during a download keeps it running and cancellable`() {
        // The stalling server holds the request for /c.jar until release is called, so the
        // download is still running while the screen is resized.
        StallingServer(mapOf("/c.jar" to "CC"), "/c.jar").use { stall ->
            stall.passes = 1 // the probe that reads the headers
            game.write("required/c.dc", """{"identifier":"c","sources":{"directUrls":["${stall.url}/c.jar"]},"targets":["mods"]}""", game.dlc)
            game.open(DlcRequiredDownloadScreen(title, DlcRequiredManager.collectMissingDownloadsForPrompt()))
            game.waitFor { game.find("Download")?.active == true }
            game.click("Download")
            // reached signals that the held request arrived; the 10-second limit keeps a stuck
            // download from hanging the suite.
            assertTrue(stall.reached.await(10, TimeUnit.SECONDS))
            // Resizing a Minecraft screen runs its init again, and the Cancel button must still be
            // active afterwards.
            game.mc.screen!!.resize(game.mc, 427, 240)
            assertTrue(game.widget("Cancel").active)
            game.click("Cancel")
            // Releasing after Cancel lets the held request end, and a Download button that is
            // active again shows the screen went back to idle.
            stall.release()
            game.waitFor { game.find("Download")?.active == true }
        }
    }

    @Test
    fun `skip leaves the prompt closed`() {
        // With a.dc and b.dc still missing, the title hook shows the prompt and returns true.
        assertTrue(DlcRequiredManager.tryShowFromTitle(title))
        game.waitFor { game.find("Skip")?.active == true }
        game.click("Skip")
        assertTrue(game.mc.screen === title)
        // After Skip, the prompt list is empty and a second title hook returns false, so the skip
        // is remembered.
        assertTrue(DlcRequiredManager.collectMissingDownloadsForPrompt().isEmpty())
        assertFalse(DlcRequiredManager.tryShowFromTitle(title))
    }

    @Test
    fun `the remote screen fetches a missing item and its dependencies`() {
        game.write("modrinth/jei/v1/jei-1.0.jar", "J", game.web.root())
        game.write("modrinth/lib/d1/lib-1.0.jar", "L", game.web.root())
        // deps.txt names api with version a1 as a dependency that the served version reports, on
        // top of d1, which the dc file lists itself.
        game.write("modrinth/jei/v1/deps.txt", "api a1", game.web.root())
        game.write("modrinth/api/a1/api-1.0.jar", "A", game.web.root())
        // The remote item sits under mods in the DLC root, and its three downloads land in that
        // same folder, not in the game's mods folder.
        game.write("mods/jei.dc", """{"identifier":"jei","remote":{"modrinthVersionId":"v1","dependencies":[{"modrinthVersionId":"d1"}]}}""", game.dlc)
        assertTrue(DlcRemoteManager.tryShowFromManager(title))
        assertTrue(game.mc.screen is DlcRemoteDownloadScreen)
        game.waitFor { game.find("Download")?.active == true }
        game.click("Download")
        // The remote screen goes back to the title screen when every download has finished.
        game.waitFor { game.mc.screen === title }
        assertEquals("J", Files.readString(game.dlc.resolve("mods/jei-1.0.jar")))
        assertEquals("L", Files.readString(game.dlc.resolve("mods/lib-1.0.jar")))
        assertEquals("A", Files.readString(game.dlc.resolve("mods/api-1.0.jar")), "the dependency that Modrinth reports")
        assertFalse(DlcRemoteManager.hasMissing())
    }

    @Test
    fun `the notice shows contents from its URL, and never-show keeps it closed`() {
        game.write("notice.md", "# Hello\n\nfrom the web", game.web.root())
        // The notice body comes only from contentUrl, which is keyed by language just like the
        // title.
        game.write("notice/notice.dc", """{"title":{"en_us":"News"},"contentUrl":{"en_us":"${game.url("notice.md")}"}}""", game.dlc)
        assertTrue(DlcNoticeManager.showFromTitle(title))
        assertTrue(game.mc.screen is DlcNoticeScreen)
        // tick is called inside the wait so the screen can pick up the fetched text before shown
        // is checked.
        game.waitFor { game.mc.screen!!.tick(); game.shown().contains("from the web") }
        game.click("Don't show again")
        game.click("Got it")
        assertTrue(game.mc.screen === title)
        // Don't show again is saved as isNeverShow, after which consumeTitleNoticeConfig yields
        // null, so the title screen has no notice to show.
        assertTrue(DlcNoticeConfig.load().isNeverShow)
        assertNull(DlcNoticeRuntime.consumeTitleNoticeConfig())
    }
}
