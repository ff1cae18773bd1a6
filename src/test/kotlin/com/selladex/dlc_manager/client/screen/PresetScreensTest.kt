/*
 * Checks the manager's Presets view on the shared fixture. Clicking a preset row turns its items
 * on, and a preset with the alarm flag stays off until its confirmation has been read and
 * accepted.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.core.DlcConfig
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Its own test class (and JVM): toggling presets changes the items' pending state.
 */
class PresetScreensTest : ManagerFixtureTest() {
    @Test
    fun `a preset turns its items on, and an alarm preset waits for the confirmation`() {
        // A waiting time of zero makes the confirmation's buttons usable at once.
        DlcConfig.settings().alarmWaitingTime = 0
        game.click("Presets")
        // The click lands at x 31 on the row where Everything was drawn, found from a fresh
        // render.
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
