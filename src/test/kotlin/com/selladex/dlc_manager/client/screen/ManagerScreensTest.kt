/*
 * Exercises the main DLC manager screen over a fixed DLC root written by writeManagerFixture.
 * Before each test, ManagerFixtureTest creates a fresh TestGame in a temp folder, writes the
 * fixture, then opens the manager. The helper on reads an item's enabled state straight from
 * DlcRuntimeState, so an assertion sees what the screen's clicks changed. The tests click rows and
 * buttons by label and then check pending state, prompts, the saved state file and the client
 * config.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.gui.components.EditBox
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The manager screen opened on [writeManagerFixture]'s DLC root.
 */
abstract class ManagerFixtureTest {
    @TempDir
    lateinit var tmp: Path
    protected lateinit var game: TestGame
    protected lateinit var manager: DlcMaLiLibScreen

    @BeforeEach
    fun setUp() {
        game = TestGame(tmp)
        writeManagerFixture(game)
        manager = DlcMaLiLibScreen(null)
        game.open(manager)
    }

    @AfterEach
    fun tearDown() = game.close()

    /**
     * The !! fails the test outright if no scanned item carries the identifier.
     */
    protected fun on(id: String) = DlcRuntimeState.getItemByIdentifier(id)!!.isEnabled
}

class ManagerScreensTest : ManagerFixtureTest() {
    @Test
    fun `the manager lists types, folders, items and links`() {
        val shown = game.shown()
        // Mods and Resource Packs are type headings, extra is the folder, Core and Addon are names
        // taken from the dc files, look is the resource pack with no dc file, and Links holds the
        // redirect.
        for (text in listOf("Mods", "extra", "Core", "Addon", "Resource Packs", "look", "Links")) {
            assertTrue(shown.contains(text), text)
        }
        // The Wiki link sits below the first view, so the list is scrolled down before Wiki is
        // looked for.
        game.mc.mouseScrolled(100.0, 100.0, 0.0, -4.0)
        assertTrue(game.shown().contains("Wiki"))
    }

    @Test
    fun `toggles follow dependencies and conflicts, and applied state survives a rescan`() {
        // The second label is the button's current text, so clicking Off on Core turns Core on,
        // and clicking On afterwards turns it off again.
        game.clickInRow("Core", "Off")
        assertTrue(game.widget("Apply").active, "a toggle with no prompt wakes Apply")
        game.clickInRow("Core", "On")
        assertFalse(game.widget("Apply").active, "undoing every change greys Apply out")
        // Turning addon on raises a prompt because its dependency core is off; Enable them
        // switches both on.
        game.clickInRow("Addon", "Off")
        game.click("Enable them")
        assertTrue(on("addon") && on("core"), "enabling addon enables the core it needs")

        // rival lists addon as a conflict, so turning rival on prompts to switch addon off.
        game.clickInRow("Rival", "Off")
        game.click("Disable them")
        assertTrue(on("rival") && !on("addon"), "enabling rival disables addon it conflicts with")

        // Turning addon back on now prompts about rival, and Disable them switches rival off.
        game.clickInRow("Addon", "Off")
        game.click("Disable them")
        assertTrue(on("addon") && !on("rival"))
        // Turning core off also turns off addon, which depends on it, without any prompt being
        // answered.
        game.clickInRow("Core", "On")
        assertFalse(on("core") || on("addon"), "disabling core takes its dependent addon along")

        // Only core is on when Apply is clicked; Restart later answers the prompt that follows,
        // and a fresh scan then reads the applied state back.
        game.clickInRow("Core", "Off")
        game.click("Apply")
        game.click("Restart later")
        DlcScanner().scan()
        assertTrue(on("core") && !on("addon") && !on("rival"))
        assertFalse(DlcRuntimeState.hasPendingChanges())
        // The applied state goes to state.dc in the config folder, keyed by the item's path, for
        // example mods/core.jar.
        assertTrue(Files.readString(tmp.resolve("config/dlc_manager/state.dc")).contains("mods/core.jar"))
    }

    @Test
    fun `Enable all skips a conflicting pair and asks before an alarm item`() {
        // With a waiting time of zero, the alarm screen's buttons can be clicked without waiting.
        DlcConfig.settings().alarmWaitingTime = 0
        game.write("mods/loud.jar", "l", game.dlc)
        game.write("mods/loud.jar.dc", """{"identifier":"loud","names":{"en_us":"Loud"},"alarm":true}""", game.dlc)
        // A new manager screen is opened so that loud, written after setUp, is listed.
        game.open(DlcMaLiLibScreen(null))
        // Enable all first asks Yes, then reports the addon and rival conflict; Enable the rest
        // skips that pair, while the alarm item still waits for its own confirmation.
        game.click("Enable all")
        game.click("Yes")
        assertTrue(game.shown().contains("Conflicts found"))
        game.click("Enable the rest")
        assertFalse(on("loud"), "the alarm item waits for its confirmation")
        game.click("I have read this")
        game.click("Enable")
        // core and loud end up on, while both sides of the conflicting pair stay off.
        assertTrue(on("core") && on("loud") && !on("addon") && !on("rival"))
    }

    @Test
    fun `the config screen saves a changed setting`() {
        game.open(DlcConfigScreen(null))
        // The Modpack URL box is found by its message text rather than its position.
        game.mc.screen!!.children().filterIsInstance<EditBox>().first { it.message.string == "Modpack URL" }.value = "http://127.0.0.1/pack"
        // The setting is expected in both DlcConfig and client.json after key code 256 is sent to
        // the screen.
        game.mc.keyPressed(256)
        assertEquals("http://127.0.0.1/pack", DlcConfig.getModpackUrl())
        assertTrue(Files.readString(tmp.resolve("config/dlc_manager/client.json")).contains("http://127.0.0.1/pack"))
    }
}

/**
 * A DLC root with two types, a folder, dependencies, a conflict, a link and two presets (one with
 * the alarm).
 */
fun writeManagerFixture(game: TestGame) {
    // Each item file is paired with a sidecar named after it plus .dc, which gives its identifier,
    // names, dependencies or conflicts.
    game.write("mods/core.jar", "c", game.dlc)
    game.write("mods/core.jar.dc", """{"identifier":"core","names":{"en_us":"Core"}}""", game.dlc)
    game.write("mods/extra/addon.jar", "a", game.dlc)
    game.write("mods/extra/addon.jar.dc", """{"identifier":"addon","names":{"en_us":"Addon"},"dependencies":["core"]}""", game.dlc)
    game.write("mods/extra/rival.jar", "r", game.dlc)
    game.write("mods/extra/rival.jar.dc", """{"identifier":"rival","names":{"en_us":"Rival"},"conflicts":["addon"]}""", game.dlc)
    // look.zip has no sidecar, so it is listed under its file stem.
    game.write("resourcepacks/look.zip", "l", game.dlc)
    // The redirect file supplies the Wiki link, and the two preset files supply presets; only
    // risky carries the alarm flag.
    game.write("redirect/wiki.dc", """{"url":"http://127.0.0.1/wiki","names":{"en_us":"Wiki"}}""", game.dlc)
    game.write("preset/all.dc", """{"names":{"en_us":"Everything"},"enable":["core","addon"]}""", game.dlc)
    game.write("preset/risky.dc", """{"names":{"en_us":"Risky"},"alarm":true,"enable":["rival"]}""", game.dlc)
}
