/*
 * Drives the pack manager screen on a TestGame by clicking labels. Each test pack is a zip with a
 * pack.dc descriptor and writes config/shared.txt with its own id and version, so that file shows
 * which installed pack won. Packs are built on the fly, either in the web root for import by URL
 * or in the dlc pack folder. apply confirms every prompt, then waits until the manager shows an
 * inactive Apply or a restart prompt, which it declines. The assertions show that packs nearer the
 * front of the list install later and overwrite shared files.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.StallingServer
import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import com.selladex.dlc_manager.client.screen.DlcPackUrlScreen
import com.selladex.dlc_manager.core.DlcConfig
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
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

class PackManagerTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var game: TestGame
    private lateinit var manager: DlcPackManagerScreen

    @BeforeEach
    fun setUp() {
        game = TestGame(tmp)
        manager = DlcPackManagerScreen(TitleScreen())
    }

    @AfterEach
    fun tearDown() = game.close()

    /** A pack zip under [dir] that writes config/shared.txt with its id and version (and has [manifest], if given). */
    private fun pack(dir: Path, name: String, id: String, version: String, extra: String = "", manifest: String? = null): Path {
        Files.createDirectories(dir)
        val file = dir.resolve(name)
        ZipOutputStream(Files.newOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("pack.dc"))
            zip.write("""{"identifier":"$id","version":"$version","names":{"en_us":"${id.replaceFirstChar { it.uppercase() }}"}$extra}""".toByteArray())
            zip.putNextEntry(ZipEntry("game/config/shared.txt"))
            zip.write("$id $version".toByteArray())
            if (manifest != null) {
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(manifest.toByteArray())
            }
        }
        return file
    }

    /**
     * Null when no installed pack has written the file.
     */
    private fun shared(): String? = tmp.resolve("config/shared.txt").takeIf { Files.exists(it) }?.let { Files.readString(it) }

    /** Apply, through the confirmations, until the changes are done (a restart prompt is put off). */
    private fun apply() {
        game.click("Apply")
        // Keeps answering Yes to confirmations but stops at one that offers Restart now, which
        // awaitApplied then declines.
        while (game.mc.screen is ConfirmScreen && game.find("Restart now") == null) game.click("Yes")
        awaitApplied()
    }

    private fun awaitApplied() {
        // Finished once the restart prompt shows, or once the manager is back with its Apply
        // button inactive.
        game.waitFor { game.find("Restart now") != null || game.mc.screen === manager && game.find("Apply")?.active == false }
        if (game.find("Restart now") != null) game.click("Restart later")
    }

    @Test
    fun `packs are imported, installed, switched, reordered, uninstalled and deleted`() {
        pack(game.web.root(), "alpha-1.0.0.zip", "alpha", "1.0.0")
        pack(game.web.root(), "beta.zip", "beta", "1.0.0")
        // alpha 2.0.0 is already local, while alpha 1.0.0 and beta arrive through URL import,
        // giving alpha two versions.
        pack(game.dlc.resolve("pack"), "alpha-2.0.0.zip", "alpha", "2.0.0")
        game.open(manager)
        for (name in listOf("alpha-1.0.0.zip", "beta.zip")) {
            game.click("Import from URL")
            game.mc.screen!!.children().filterIsInstance<EditBox>().first().value = game.url(name)
            game.click("Download")
            game.waitFor { game.mc.screen === manager }
        }
        assertTrue(Files.exists(game.dlc.resolve("pack/beta.zip")))

        // Each click hits the first visible Install button; the label match is case-sensitive, so
        // Uninstall buttons never match.
        game.click("Install")
        game.click("Install")
        apply()
        assertEquals("alpha 2.0.0", shared(), "the front pack is installed last and wins")

        game.click("▲")
        // beta also shows 1.0.0, so topmost picks the last-drawn match, which is the entry in the
        // version choice opened from 2.0.0.
        game.click("2.0.0")
        game.click("1.0.0", topmost = true)
        game.click("Downgrade")
        apply()
        assertEquals("beta 1.0.0", shared(), "moved to the front, beta now wins")
        // The Downgrade left alpha recorded at 1.0.0, even though beta now supplies the shared
        // file.
        assertEquals("1.0.0", DlcPackInstaller(tmp, game.dlc).installedMeta("alpha")?.version)

        game.click("Uninstall")
        apply()
        assertEquals("alpha 1.0.0", shared(), "uninstalling beta puts back what it replaced")
        game.click("Uninstall")
        apply()
        assertEquals(null, shared())

        // Only the first pack offering Delete is removed after the Yes; alpha's local zip remains.
        game.click("Delete")
        game.click("Yes")
        game.waitFor { game.mc.screen === manager }
        assertFalse(Files.exists(game.dlc.resolve("pack/beta.zip")))
        assertTrue(Files.exists(game.dlc.resolve("pack/alpha-2.0.0.zip")))
    }

    @Test
    fun `an apply paused after the reinstalls' uninstall reinstalls both packs on Continue`() {
        val bodies = HashMap<String, String>()
        // The server answers one CurseForge file lookup and the file x.jar. The stall starts off,
        // so the first apply installs alpha completely.
        StallingServer(bodies, "/x.jar").use { stall ->
            bodies["/v1/mods/1/files/2"] = """{"data":{"fileName":"x.jar","downloadUrl":"${stall.url}/x.jar"}}"""
            bodies["/x.jar"] = "XX"
            stall.stall = false
            DlcConfig.settings().curseforgeApiUrl = stall.url
            // alpha's manifest lists CurseForge project 1, file 2, so installing alpha fetches
            // x.jar through the stalling server.
            pack(game.dlc.resolve("pack"), "alpha.zip", "alpha", "1.0.0", manifest = """{"files":[{"projectID":1,"fileID":2,"fileName":"x.jar"}]}""")
            pack(game.dlc.resolve("pack"), "beta.zip", "beta", "1.0.0")
            game.open(manager)
            game.click("Install")
            game.click("Install")
            apply()
            assertEquals("alpha 1.0.0", shared())

            // Arms the stall with passes at 0, so the next fetch of /x.jar sends one byte and
            // waits.
            stall.stall = true
            pack(game.dlc.resolve("pack"), "gamma.zip", "gamma", "1.0.0")
            game.open(manager)
            game.click("▲")
            repeat(5) { game.mc.mouseScrolled(200.0, 120.0, 0.0, -1.0) }
            game.click("Install")
            game.click("Apply")
            while (game.mc.screen is ConfirmScreen) game.click("Yes")
            // Waits up to ten seconds for the held download to send its first byte.
            assertTrue(stall.reached.await(10, TimeUnit.SECONDS), "alpha, now at the back, is installed first")
            // Pause is pressed while the download is held, and release then lets it finish; the
            // apply stops and offers Continue.
            game.click("Pause")
            stall.release()
            game.waitFor { game.find("Continue") != null }
            game.click("Continue")
            awaitApplied()
            assertEquals("beta 1.0.0", shared())
            // After Continue, both packs are recorded as installed again, and beta still wins the
            // shared file.
            assertEquals("1.0.0", DlcPackInstaller(tmp, game.dlc).installedMeta("alpha")?.version)
            assertEquals("1.0.0", DlcPackInstaller(tmp, game.dlc).installedMeta("beta")?.version)
        }
    }

    @Test
    fun `a pack whose dependency is missing is refused`() {
        // The extra JSON adds a dependency on an id that no pack provides.
        pack(game.dlc.resolve("pack"), "gamma.zip", "gamma", "1.0.0", ""","dependencies":["absent"]""")
        game.open(manager)
        game.click("Install")
        game.click("Apply")
        while (game.mc.screen is ConfirmScreen) game.click("Yes")
        // Waits until the refusal names the missing id, then checks that nothing was installed.
        game.waitFor { game.shown().contains("absent") }
        assertEquals(null, shared())
    }
}
