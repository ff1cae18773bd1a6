/*
 * Runs the client's server screens and some server-side behaviour against one dedicated server
 * process, started once for the whole class. The companion's start builds a server folder with API
 * settings in server.json, RCON settings in server.properties, two data packs, a level.dat and a
 * version file. It then starts the process, collects its output lines in a shared queue and waits
 * for the MOTD and started lines. Tests reach the server through DlcServerEntry, through RCON, or
 * by writing console commands to stdin. All tests share the server and client folders.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.freePort
import com.selladex.dlc_manager.next
import com.selladex.dlc_manager.startServer
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcServerFileManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import com.selladex.dlc_manager.client.screen.DlcServerPushScreen
import com.selladex.dlc_manager.client.screen.DlcServerRconConsoleScreen
import com.selladex.dlc_manager.client.screen.DlcServerRconPlayersScreen
import com.selladex.dlc_manager.client.screen.DlcServerRconQuickScreen
import com.selladex.dlc_manager.client.screen.DlcServerRequiredManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerUpdateManagerScreen
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.gui.components.EditBox
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Against a dedicated server that the stand-in launcher runs in its own process.
 */
class ServerManagerTest {
    /**
     * A fresh TitleScreen for each test instance gives the screens a parent to return to.
     */
    private val title = TitleScreen()
    private lateinit var entry: DlcServerEntry

    @BeforeEach
    fun setUp() {
        game.open(title)
        // Each test gets a new entry for the API port with password pw, matching serverPassword in
        // server.json, so a test can change the password freely.
        entry = DlcServerEntry().apply { host = "127.0.0.1"; port = apiPort; password = "pw" }
    }

    /**
     * EditBoxes are indexed in the screen's children order, so field(0) is the first box listed.
     */
    private fun field(index: Int): EditBox = game.mc.screen!!.children().filterIsInstance<EditBox>()[index]

    /**
     * Renders a frame and returns the y of the first drawn text that contains the label, so rows
     * that are not widgets can be clicked.
     */
    private fun drawnY(text: String): Double = game.mc.render(0, 0).drawnAt().first { it.text.contains(text) }.y.toDouble()

    /** A click that leaves the client's queued tasks waiting. */
    private fun press(x: Double, y: Double) {
        game.mc.mouseClicked(x, y, 0)
        game.mc.mouseReleased(x, y, 0)
    }

    @Test
    fun `the password screen connects with the password and refuses a wrong one`() {
        // The entry starts without a password; field 0 takes the port and field 1 the password
        // before Connect is clicked.
        game.open(DlcServerPasswordScreen(title, DlcServerEntry().apply { host = "127.0.0.1"; port = apiPort }, false, true))
        field(0).value = apiPort.toString()
        field(1).value = "wrong"
        game.click("Connect")
        // A wrong password shows a Could not connect toast, and the screen stays open.
        game.waitFor { game.mc.toasts.shown().any { it.contains("Could not connect") } }
        field(1).value = "pw"
        game.click("Connect")
        game.waitFor { game.mc.screen is DlcServerManagerScreen }
    }

    @Test
    fun `a server DLC item is toggled and applied`() {
        // fetchServerInfo runs with a 5000 ms timeout and passes the server's items to the screen.
        game.open(DlcServerMaLiLibScreen(title, entry, DlcServerConnection.fetchServerInfo(entry, 5000)))
        game.clickInRow("Extra Pack", "Off")
        game.click("Apply")
        game.waitFor { game.find("Restart later") != null }
        game.click("Restart later")
        // Apply writes the server's own state.dc, keyed by the item's path datapacks/extra_pack.
        assertTrue(Files.readString(serverDir.resolve("config/dlc_manager/state.dc")).contains("\"datapacks/extra_pack\": true"))
    }

    @Test
    fun `server files are listed, uploaded, saved and deleted`() {
        game.open(DlcServerFileManagerScreen(title, entry))
        game.waitFor { game.shown().contains("server.properties") }
        val local = game.write("notes.txt", "hello")
        // The path written into pickFile is the one Upload sends, which the next wait checks on
        // the server.
        Files.writeString(pickFile, local.toString())
        game.click("Upload")
        game.waitFor { Files.exists(serverDir.resolve("notes.txt")) && game.shown().contains("notes.txt") }

        // Clicking the listed notes.txt selects it for Save to and Delete.
        game.click("notes.txt")
        val saved = tmp.resolve("saved.txt")
        Files.writeString(pickFile, saved.toString())
        game.click("Save to")
        game.waitFor { Files.exists(saved) }
        assertEquals("hello", Files.readString(saved))

        // the listed entry is deleted, whatever the path field was edited to; the field is kept
        field(0).value = "config"
        game.click("Delete")
        game.click("Yes")
        // Delete asks twice, so Yes is clicked twice before the file goes.
        game.click("Yes")
        game.waitFor { !Files.exists(serverDir.resolve("notes.txt")) }
        // After the delete, the list shows dlc_manager while the field still reads config.
        game.waitFor { game.shown().contains("dlc_manager") }
        assertEquals("config", field(0).value)

        // Up while the opened folder is still loading lists the folder that the field names
        val y = drawnY("dlc_manager")
        // The two presses open the dlc_manager row while queued tasks wait, so its listing is
        // still loading when Up is pressed.
        press(60.0, y + 2)
        press(60.0, y + 2)
        val up = game.widget("Up")
        press(up.x + 1.0, up.y + 1.0)
        game.waitFor { !game.shown().contains("Loading") }
        // Up lists the config folder named by the field, shown by its dlc_manager/ entry, and the
        // field is left unchanged.
        assertTrue(game.shown().contains("dlc_manager/"))
        assertEquals("config", field(0).value)
    }

    @Test
    fun `two local files are pushed in diff mode`() {
        game.write("config/a.cfg", "a")
        game.write("config/b.cfg", "b")
        game.open(DlcServerPushScreen(title, entry))
        // At x 420 the click hits the list's scrollbar on the config row's line, and it must not
        // open the folder.
        game.clickAt(420.0, drawnY("config"))
        assertFalse(game.shown().contains("a.cfg"), "the scrollbar over a folder row opens nothing")
        game.click("config")
        game.click("All files")
        for (name in listOf("a.cfg", "b.cfg")) {
            // Each file row is ticked by a click at x 14 on the line where its name is drawn.
            game.clickAt(14.0, drawnY(name))
        }
        game.click("Push")
        game.click("Yes")
        // Push asks for two confirmations before it sends anything.
        game.click("Yes")
        game.waitFor { Files.exists(serverDir.resolve("config/b.cfg")) }
        // Only b.cfg is waited for; once it is there, a.cfg must already hold its own text.
        assertEquals("a", Files.readString(serverDir.resolve("config/a.cfg")))
    }

    @Test
    fun `an RCON list runs through the console screen`() {
        // The RCON port and the password secret match the server.properties written in start.
        game.open(DlcServerRconConsoleScreen(title, entry, rconPort, "secret"))
        field(0).value = "list"
        game.click("Send")
        // The reply to list is expected to contain players online.
        game.waitFor { game.shown().contains("players online") }
    }

    @Test
    fun `the RCON player list and quick commands pick and place only what they draw`() {
        // Seven join lines on stdin add players P1 to P7, and the test waits for P7's join to be
        // echoed before opening the screen.
        process.outputStream.write((1..7).joinToString("") { "join P$it 0\n" }.toByteArray())
        process.outputStream.flush()
        lines.next("[server] P7 joined")
        game.open(DlcServerRconPlayersScreen(title, entry, rconPort, "secret"))
        game.waitFor { game.shown().contains("P1") }
        // The click at y 175 falls below the last row drawn, and Kick must stay inactive.
        game.clickAt(100.0, 175.0)
        assertFalse(game.widget("Kick").active, "the gap below the last drawn row picks no hidden player")

        game.open(DlcServerRconQuickScreen(title, entry, rconPort, "secret"))
        val quick = game.mc.screen!!
        // The screen is shrunk to height 160, scrolled down and grown back to 240, after which
        // List players is expected at y 66.
        quick.resize(game.mc, 427, 160)
        repeat(3) { game.mc.mouseScrolled(200.0, 60.0, 0.0, -1.0) }
        quick.resize(game.mc, 427, 240)
        assertEquals(66, game.widget("List players").y)
    }

    @Test
    fun `the server fetches its missing remote content from the hub`() {
        game.write("modrinth/jei/v1/jei-1.0.jar", "J", game.web.root())
        // The remote item lives under the server's dlc/mods, and jei.jar is expected beside it,
        // fetched through the modrinthApiUrl set in server.json.
        game.write("dlc/mods/jei.jar.dc", """{"identifier":"jei","remote":{"modrinthVersionId":"v1"}}""", serverDir)
        game.open(DlcServerMaLiLibScreen(title, entry, DlcServerConnection.fetchServerInfo(entry, 5000)))
        game.click("Download DLC content")
        game.waitFor { game.find("Download")?.active == true }
        // with nothing selected, nothing starts
        game.clickAt(14.0, drawnY("Select all") + 4)
        game.click("Download")
        assertTrue(game.widget("Download").active)
        game.clickAt(14.0, drawnY("Select all") + 4)
        // a refused start frees the button again
        entry.password = "nope"
        // The wrong password makes the server refuse the start, and Download has to become active
        // again.
        game.click("Download")
        game.waitFor { game.find("Download")?.active == true }
        entry.password = "pw"
        // leaving while it downloads keeps the player where they went
        game.click("Download")
        // After Skip and a switch to another screen, the download carries on; once the file
        // exists, the screen shown must still be the other one.
        game.click("Skip")
        val other = TitleScreen()
        game.open(other)
        game.waitFor { Files.exists(serverDir.resolve("dlc/mods/jei.jar")) }
        // The 600 ms pause gives the finished download time to queue its completion before
        // runTasks runs it.
        Thread.sleep(600)
        game.mc.runTasks()
        assertTrue(game.mc.screen === other)
    }

    @Test
    fun `the server's update history scrolls to its last row`() {
        // The history file is deleted in finally, so later tests on the shared server do not see
        // these rows.
        val history = serverDir.resolve("dlc/update/history.dc")
        val applied = (0 until 8).joinToString(",") { """{"baseOld":"2.0.0","dlcOld":"1.0.$it","baseNew":"2.0.0","dlcNew":"1.0.${it + 1}"}""" }
        Files.writeString(history, """{"applied":[$applied]}""")
        // The version file's dlc 1.0.8 matches the dlcNew of the last history entry.
        Files.writeString(serverDir.resolve("dlc/update/version.dc"), """{"base":"2.0.0","dlc":"1.0.8"}""")
        try {
            game.open(DlcServerUpdateManagerScreen(title, entry))
            game.waitFor { game.shown().contains("1.0.7 -> 1.0.8") }
            repeat(4) { game.mc.mouseScrolled(200.0, 120.0, 0.0, -1.0) }
            assertTrue(game.shown().contains("1.0.0 -> 1.0.1"))
        } finally {
            Files.delete(history)
        }
    }

    @Test
    fun `a server added to the DLC manager's server list connects`() {
        game.open(DlcMaLiLibScreen(title))
        game.click("Servers")
        game.click("Add Server")
        // The four boxes take name, host, port and password, in that order.
        listOf("Test", "127.0.0.1", apiPort.toString(), "pw").forEachIndexed { i, v -> field(i).value = v }
        game.click("Save")
        game.click("Connect")
        game.waitFor { game.mc.screen is DlcServerMaLiLibScreen && game.shown().contains("Extra Pack") }
        // servers.dc in the client's config records the entry, with the port written as a JSON
        // number.
        assertTrue(Files.readString(game.dir.resolve("config/dlc_manager/servers.dc")).contains("\"port\": $apiPort"))
    }

    @Test
    fun `the hub applies the server's update package`() {
        // version.dc is set to base 3.0.0 so that the package built for base 3.0.0 matches it.
        Files.writeString(serverDir.resolve("dlc/update/version.dc"), """{"base":"3.0.0","dlc":"1.0.0"}""")
        updatePackage("hub.zip", "3.0.0", "config/hub.cfg")
        game.open(DlcServerUpdateManagerScreen(title, entry))
        game.waitFor { game.find("Apply") != null }
        game.click("Apply")
        game.click("Yes")
        // The apply is judged by version.dc reaching dlc 1.1.0 and by the package's file
        // appearing.
        game.waitFor { Files.readString(serverDir.resolve("dlc/update/version.dc")).contains("1.1.0") }
        assertTrue(Files.exists(serverDir.resolve("config/hub.cfg")))
    }

    @Test
    fun `the server downloads and applies a required file, then uninstalls it`() {
        game.write("files/lib.jar", "L", game.web.root())
        Files.createDirectories(serverDir.resolve("dlc/required"))
        Files.writeString(serverDir.resolve("dlc/required/lib.dc"),
            """{"identifier":"lib","sources":{"directUrls":["${game.url("files/lib.jar")}"]},"targets":["mods"]}""")
        game.open(DlcServerRequiredManagerScreen(title, entry))
        game.waitFor { game.find("Download") != null }
        game.click("Download")
        game.waitFor { Files.exists(serverDir.resolve("mods/lib.jar")) && game.find("Uninstall") != null }
        game.click("Uninstall")
        game.waitFor { !Files.exists(serverDir.resolve("mods/lib.jar")) }
    }

    @Test
    fun `paths outside the server folder, a wrong password and a wrong RCON password are refused`() {
        // listFiles with ../ and fetchServerInfo with a wrong password both throw IOException,
        // while the RCON client returns null for a wrong password.
        assertThrows(java.io.IOException::class.java) { DlcServerConnection.listFiles(entry, 5000, "../") }
        assertThrows(java.io.IOException::class.java) { DlcServerConnection.fetchServerInfo(entry.apply { password = "nope" }, 5000) }
        assertEquals(null, DlcRconClient.execute("127.0.0.1", rconPort, "nope", "list", 5000))
    }

    @Test
    fun `the server start syncs enabled data packs into the world and level dat`() {
        // look_pack is enabled in its sidecar, so after the start it is copied into
        // world/datapacks, and file/look_pack joins vanilla in level.dat.
        assertTrue(Files.exists(serverDir.resolve("world/datapacks/look_pack/pack.mcmeta")))
        val packs = NbtIo.readCompressed(serverDir.resolve("world/level.dat"), NbtAccounter.unlimitedHeap()).getCompound("Data").getCompound("DataPacks")
        // getList needs the element type, which here is string tags.
        val enabled = packs.getList("Enabled", Tag.TAG_STRING.toInt())
        assertTrue((0 until enabled.size).map { enabled.getString(it) }.containsAll(listOf("vanilla", "file/look_pack")))
    }

    @Test
    fun `the dlcmanager server update command applies the server's update package`() {
        Files.writeString(serverDir.resolve("dlc/update/version.dc"), """{"base":"2.0.0","dlc":"1.0.0"}""")
        updatePackage("u.zip", "2.0.0", "config/server-extra.cfg")
        // lines is cleared so that the loop reads only replies to this command.
        lines.clear()
        process.outputStream.write("dlcmanager server update\n".toByteArray())
        process.outputStream.flush()
        while (true) {
            // Lines are read until the success reply or an error line arrives, waiting at most 10
            // seconds for each; a timeout fails the test.
            val line = lines.poll(10, TimeUnit.SECONDS) ?: error("no reply")
            if (line.contains("The update was applied") || line.startsWith("[error]")) {
                assertEquals("[reply] The update was applied", line)
                break
            }
        }
        assertTrue(Files.exists(serverDir.resolve("config/server-extra.cfg")))
    }

    @Test
    fun `one start downloads a required file, copies it to every target and halts`() {
        val dir = tmp.resolve("fresh")
        game.write("files/lib-1.0.jar", "L", game.web.root())
        // A separate folder gets its own free port and one required file with two targets, and its
        // process is expected to exit by itself within 30 seconds.
        game.write("config/dlc_manager/server.json", """{"serverPassword":"pw","serverPort":${freePort()},"serverBindAddress":"127.0.0.1"}""", dir)
        game.write("dlc/required/lib.dc", """{"sources":{"directUrls":["${game.url("files/lib-1.0.jar")}"]},"targets":["mods","libs"]}""", dir)
        assertTrue(startServer(dir).waitFor(30, TimeUnit.SECONDS))
        assertTrue(Files.exists(dir.resolve("mods/lib-1.0.jar")) && Files.exists(dir.resolve("libs/lib-1.0.jar")))
    }

    @Test
    fun `the server shows its modpack version in the MOTD`() {
        // The MOTD line was captured in start, so it shows 2.0.0+1.0.0 from the first version.dc,
        // whatever later tests write there.
        assertEquals("[motd] A Minecraft Server [2.0.0+1.0.0]", motd)
    }

    @Test
    fun `an op who joins hears of a newer DLC Manager, a player who is not an op does not`() {
        lines.clear()
        // Of the two joins, the first [chat] line that follows must be addressed to the second
        // player.
        process.outputStream.write("join Bob 0\njoin Alice 4\n".toByteArray())
        process.outputStream.flush()
        assertTrue(lines.next("[chat]").startsWith("[chat] Alice: "))
    }

    @Test
    fun `a server setting changed from the hub is saved in its server json`() {
        // The screen opens on the SERVERS tab, and Settings loads the server's config, hence the
        // wait for the Modpack URL box.
        game.open(DlcServerManagerScreen(title, entry, DlcServerConnection.fetchServerInfo(entry, 5000), DlcServerManagerScreen.Tab.SERVERS, false))
        game.click("Settings")
        game.waitFor { game.mc.screen!!.children().filterIsInstance<EditBox>().any { it.message.string == "Modpack URL" } }
        game.mc.screen!!.children().filterIsInstance<EditBox>().first { it.message.string == "Modpack URL" }.value = "http://127.0.0.1/server-pack"
        game.mc.keyPressed(256)
        val json = serverDir.resolve("config/dlc_manager/server.json")
        // The saved server.json still holds serverPassword, so saving one field keeps the others.
        game.waitFor { Files.readString(json).contains("http://127.0.0.1/server-pack") }
        assertTrue(Files.readString(json).contains("\"serverPassword\": \"pw\""))
    }

    /** An update package in the server's DLC root, from [base]+1.0.0 to 1.1.0, that adds [file]. */
    private fun updatePackage(name: String, base: String, file: String) {
        // The package is written straight into the server's dlc/update folder.
        ZipOutputStream(Files.newOutputStream(serverDir.resolve("dlc/update/$name"))).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.dc"))
            zip.write("""{"version":{"base":"$base","dlcOld":"1.0.0","dlcNew":"1.1.0"}}""".toByteArray())
            zip.putNextEntry(ZipEntry("files/$file"))
            zip.write("x".toByteArray())
        }
    }

    companion object {
        /**
         * lines collects the server process's output and is shared by every test, which clears it
         * before sending a command whose reply it reads.
         */
        private val lines = LinkedBlockingQueue<String>()
        private lateinit var tmp: Path
        private lateinit var serverDir: Path
        private lateinit var pickFile: Path
        private lateinit var game: TestGame
        private lateinit var process: Process
        private var apiPort = 0
        private var rconPort = 0
        private var motd = ""

        @BeforeAll
        @JvmStatic
        fun start() {
            tmp = Files.createTempDirectory("dlc-server-test")
            game = TestGame(tmp.resolve("client"))
            game.write("self/latest.json", """{"version":"9.9.9","url":"${game.url("self/x.jar")}"}""", game.web.root())
            serverDir = tmp.resolve("server")
            // DLC_PICK_FILE, when set, overrides where the pick file lives.
            pickFile = Path.of(System.getenv("DLC_PICK_FILE") ?: tmp.resolve("pick.txt").toString())
            // Both ports are chosen free at start; apiPort goes into server.json and rconPort into
            // server.properties.
            apiPort = freePort()
            rconPort = freePort()
            Files.createDirectories(serverDir.resolve("config/dlc_manager"))
            Files.writeString(serverDir.resolve("server.properties"), "enable-rcon=true\nrcon.port=$rconPort\nrcon.password=secret\n")
            // selfUpdateUrl and modrinthApiUrl point the server at the client's web root.
            Files.writeString(serverDir.resolve("config/dlc_manager/server.json"),
                """{"serverPassword":"pw","serverPort":$apiPort,"serverBindAddress":"127.0.0.1","selfUpdateUrl":"${game.url("self/latest.json")}","modrinthApiUrl":"${game.url("modrinth")}"}""")
            Files.createDirectories(serverDir.resolve("dlc/datapacks/extra_pack"))
            Files.writeString(serverDir.resolve("dlc/datapacks/extra_pack.dc"), """{"identifier":"extra","names":{"en_us":"Extra Pack"}}""")
            Files.createDirectories(serverDir.resolve("dlc/datapacks/look_pack"))
            Files.writeString(serverDir.resolve("dlc/datapacks/look_pack/pack.mcmeta"), "{}")
            // look_pack is enabled in its sidecar, while extra_pack has no enabled flag and is the
            // item the toggle test turns on.
            Files.writeString(serverDir.resolve("dlc/datapacks/look_pack.dc"), "{\"enabled\": true}")
            val data = CompoundTag()
            val packs = CompoundTag()
            packs.put("Enabled", ListTag().apply { add(StringTag.valueOf("vanilla")) })
            data.put("DataPacks", packs)
            Files.createDirectories(serverDir.resolve("world"))
            // level.dat starts with only vanilla enabled, so any file/look_pack entry found later
            // was added by the server start.
            NbtIo.writeCompressed(CompoundTag().apply { put("Data", data) }, serverDir.resolve("world/level.dat"))
            Files.createDirectories(serverDir.resolve("dlc/update"))
            Files.writeString(serverDir.resolve("dlc/update/version.dc"), """{"base":"2.0.0","dlc":"1.0.0"}""")
            // Waiting for the MOTD line and then the started line holds back every test until the
            // server is ready.
            process = startServer(serverDir, lines)
            motd = lines.next("[motd]")
            lines.next("[server] started")
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            // stop on stdin shuts the server down, and the process must exit within 20 seconds.
            process.outputStream.write("stop\n".toByteArray())
            process.outputStream.flush()
            assertTrue(process.waitFor(20, TimeUnit.SECONDS))
            game.close()
        }
    }
}
