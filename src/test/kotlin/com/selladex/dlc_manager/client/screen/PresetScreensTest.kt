package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcRuntimeState
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PresetScreensTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var game: TestGame
    private lateinit var manager: DlcMaLiLibScreen

    @BeforeEach
    fun setUp() {
        game = TestGame(tmp)
        writeManagerFixture(game)
        manager = DlcMaLiLibScreen(null)
        game.open(manager)
    }

    @AfterEach
    fun tearDown() = game.close()

    private fun on(id: String) = DlcRuntimeState.getItemByIdentifier(id)!!.isEnabled

    @Test
    fun `a preset turns its items on, and an alarm preset waits for the confirmation`() {
        DlcConfig.settings().alarmWaitingTime = 0
        game.click("Presets")
        game.clickAt(31.0, game.mc.render(0, 0).drawnAt().first { it.text == "Everything" }.y.toDouble())
        assertTrue(DlcPresetRuntimeState.isPresetEnabled("all"))
        assertTrue(on("core") && on("addon"))

        game.clickAt(31.0, game.mc.render(0, 0).drawnAt().first { it.text == "Risky" }.y.toDouble())
        assertFalse(game.widget("Enable").active)
        assertFalse(DlcPresetRuntimeState.isPresetEnabled("risky"))
        game.click("I have read this")
        game.click("Enable")
        assertTrue(DlcPresetRuntimeState.isPresetEnabled("risky"))
    }
}
