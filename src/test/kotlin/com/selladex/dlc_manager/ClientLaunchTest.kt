/*
 * Launches one test client over a temporary game directory before all tests, then drives it with
 * text commands to main.run and checks the screen or widgets that result. The directory is seeded
 * with a client config that turns off the first-run prompt, an enabled resource pack and a
 * once-only notice. launch waits for that notice and dismisses it, so every test starts past it.
 * The tests share this one client and JUnit gives no fixed order, so most tests begin with a
 * disconnect or connect to set their own starting point.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcConfigScreen
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The mod loaded by the stand-in client launcher, as the game loads it.
 */
class ClientLaunchTest {
    /**
     * Read through main on each use, because main is only assigned once launch has run.
     */
    private val mc get() = main.minecraft()

    /**
     * Requires an exact label match on the current screen, which must be non-null; returns null
     * when no widget has that label.
     */
    private fun widget(text: String): AbstractWidget? =
        mc.screen!!.children().filterIsInstance<AbstractWidget>().firstOrNull { it.message.string == text }

    @Test
    fun `the title screen gains the manager, update, pack and notice buttons and loses Realms`() {
        // the notice was shown by the start-up checks (see launch)
        main.run("disconnect")
        assertTrue(mc.screen is TitleScreen)
        for (text in listOf("DLC Manager", "U", "P", "Notice")) assertTrue(widget(text)?.visible == true, text)
        // The Realms button must still exist but be hidden; the !! fails the test if it is absent
        // altogether.
        assertFalse(widget("Minecraft Realms")!!.visible)
        main.run("click Notice")
        // The notice is once-only, yet the Notice button shows it again on request.
        assertTrue(mc.screen is DlcNoticeScreen, "the Notice button shows a once-only notice again")
        main.run("click Got it")
        main.run("click DLC Manager")
        assertTrue(mc.screen is DlcMaLiLibScreen)
    }

    @Test
    fun `the mod list opens the registered config screen`() {
        main.run("disconnect")
        main.run("click Mods")
        main.run("click Config")
        assertTrue(mc.screen is DlcConfigScreen)
    }

    @Test
    fun `each client command opens its screen`() {
        main.run("command dlcmanager")
        assertTrue(mc.screen is DlcMaLiLibScreen)
        main.run("command dlcmanager selfupdate")
        assertTrue(mc.screen is DlcSelfUpdateScreen)
        main.run("command dlcmanager updatemanager")
        assertTrue(mc.screen is DlcUpdateManagerScreen)
        main.run("command dlcmanager update")
        // With nothing to update, the command shows a toast rather than a screen, so the newest
        // toast is checked.
        assertTrue(mc.toasts.shown().last().startsWith("No updates"))
        main.run("connect 127.0.0.1:25565 4")
        // Run while connected to a server, this command opens the password prompt.
        main.run("command dlcmanager server")
        assertTrue(mc.screen is DlcServerPasswordScreen)
    }

    @Test
    fun `an op on a remote server opens the server manager from the pause menu`() {
        val server = tmp.resolve("server")
        val apiPort = freePort()
        Files.createDirectories(server.resolve("config/dlc_manager"))
        // The server's config sets the password "pw" and binds its API to loopback on a free port;
        // the client later types both values into the manager's fields.
        Files.writeString(server.resolve("config/dlc_manager/server.json"), """{"serverPassword":"pw","serverPort":$apiPort,"serverBindAddress":"127.0.0.1"}""")
        val lines = LinkedBlockingQueue<String>()
        val process = startServer(server, lines)
        try {
            // Blocks up to 30 seconds per output line until the server reports that it has
            // started.
            lines.next("[server] started")
            main.run("connect 127.0.0.1:25565 4")
            main.run("pause")
            assertTrue(mc.screen is PauseScreen)
            assertFalse(widget("Give Feedback")!!.visible)
            main.run("click Server Manager")
            // The first field takes the API port and the second takes the password.
            val fields = mc.screen!!.children().filterIsInstance<EditBox>()
            fields[0].value = apiPort.toString()
            fields[1].value = "pw"
            main.run("click Connect")
            val end = System.currentTimeMillis() + 10_000
            // Connecting finishes asynchronously, so the client keeps processing in 50 ms waits
            // for up to ten seconds.
            while (mc.screen !is DlcServerManagerScreen && System.currentTimeMillis() < end) main.run("wait 50")
            assertTrue(mc.screen is DlcServerManagerScreen)
        } finally {
            // Runs even when an assertion fails, so the server process never outlives the test.
            process.destroy()
        }
    }

    @Test
    fun `the first tick in a world copies and selects the enabled resource pack`() {
        main.run("connect 127.0.0.1:25565 0")
        // Because its .dc file marks look.zip as enabled, two ticks copy it into resourcepacks and
        // add file/look.zip to options.txt.
        main.run("tick 2")
        assertTrue(Files.exists(dir.resolve("resourcepacks/look.zip")))
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("file/look.zip"))
    }

    companion object {
        /**
         * Holds the game directory and, for the remote test, the server directory.
         */
        private lateinit var tmp: Path
        private lateinit var dir: Path
        private lateinit var main: Main

        @BeforeAll
        @JvmStatic
        fun launch() {
            tmp = Files.createTempDirectory("dlc-client")
            dir = tmp.resolve("game")
            Files.createDirectories(dir.resolve("config/dlc_manager"))
            Files.writeString(dir.resolve("config/dlc_manager/client.json"), """{"showOnFirstRun": false}""")
            Files.createDirectories(dir.resolve("dlc/resourcepacks"))
            Files.writeString(dir.resolve("dlc/resourcepacks/look.zip"), "zip")
            Files.writeString(dir.resolve("dlc/resourcepacks/look.zip.dc"), """{"enabled": true}""")
            Files.createDirectories(dir.resolve("dlc/notice"))
            // showFrequency "once" is why launch has to dismiss this notice a single time.
            Files.writeString(dir.resolve("dlc/notice/notice.dc"), """{"title":{"en_us":"News"},"contents":{"en_us":"Hello"},"showFrequency":"once"}""")
            main = Main(dir)
            // the start-up checks end with the notice on the title screen, shown this once
            val end = System.currentTimeMillis() + 10_000
            // Start-up checks run asynchronously, so this polls for up to ten seconds until the
            // notice appears.
            while (main.minecraft().screen !is DlcNoticeScreen && System.currentTimeMillis() < end) main.run("wait 50")
            assertTrue(main.minecraft().screen is DlcNoticeScreen)
            main.run("click Got it")
        }
    }
}
