/*
 * Sets up the client side of the DLC manager: init hooks a setup listener onto the mod bus and
 * registers one ClientEvents instance on the NeoForge game bus. ClientEvents rearranges the
 * vanilla title screen to fit a manager button, then adds update, pack and notice buttons
 * according to DlcConfig. It also forwards title-screen mouse input to a notice panel, registers
 * the /dlcmanager client commands and adds a server-manager button to the pause screen. Once a
 * player exists, it queues a single resource pack sync. The companion helpers find vanilla widgets
 * by translation key, and nearly every action is delegated to DlcClientRuntime.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.screen.DlcConfigScreen
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.ModContainer
import net.neoforged.fml.ModLoadingContext
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.client.gui.IConfigScreenFactory
import net.neoforged.neoforge.client.gui.widget.ModsButton
import net.neoforged.neoforge.common.NeoForge

class DlcManagerClient {
  companion object {
    @JvmStatic
    fun init(modBus: IEventBus) {
      // The listener's event type comes from the generic argument, so only FMLClientSetupEvent
      // reaches onClientSetup.
      modBus.addListener<FMLClientSetupEvent>(this::onClientSetup)
      NeoForge.EVENT_BUS.register(ClientEvents())
    }

    private fun onClientSetup(event: FMLClientSetupEvent) {
      DlcUpdateService.ensureUpdateDir()
      // Registers the config screen factory so the mod list's config entry opens DlcConfigScreen
      // on top of the calling screen; the ModContainer argument is ignored.
      ModLoadingContext.get().registerExtensionPoint(IConfigScreenFactory::class.java) {
        IConfigScreenFactory { _: ModContainer?, parent: Screen -> DlcConfigScreen(parent) }
      }
    }

    private fun findRealmsButton(screen: Screen): AbstractWidget? = findRealmsButton(screen.children())

    /**
     * Returns the first AbstractWidget whose label is translatable with key "menu.online" or
     * "menu.realms". Other listeners are skipped, literal labels never match, and the result is
     * null when nothing matches.
     */
    private fun findRealmsButton(children: List<GuiEventListener>): AbstractWidget? {
      for (widget in children) {
        if (widget !is AbstractWidget) continue
        if (isRealmsButton(widget)) return widget
      }
      return null
    }

    private fun isRealmsButton(button: AbstractWidget): Boolean {
      val contents = button.message.contents
      if (contents is TranslatableContents) {
        val key = contents.key
        return key == "menu.online" || key == "menu.realms"
      }
      return false
    }

    private fun findButtonByKey(screen: Screen, key: String): AbstractWidget? = findButtonByKey(screen.children(), key)

    /**
     * Matches on the translation key rather than the rendered text, so lookups work in any
     * language. The first match wins, and hidden widgets are still found because they stay in the
     * children list.
     */
    private fun findButtonByKey(children: List<GuiEventListener>, key: String): AbstractWidget? {
      for (widget in children) {
        if (widget !is AbstractWidget) continue
        val contents = widget.message.contents
        if (contents is TranslatableContents && key == contents.key) return widget
      }
      return null
    }

    /**
     * Prefers an actual ModsButton instance and falls back to a widget keyed "fml.menu.mods".
     */
    private fun findModsButton(screen: Screen): AbstractWidget? {
      for (widget in screen.children()) {
        if (widget is ModsButton) return widget
      }
      return findButtonByKey(screen, "fml.menu.mods")
    }

    private fun openServerManagerFromIngame(parent: Screen) {
      DlcClientRuntime.openServerManagerFromIngame(parent)
    }

    /**
     * Moves each found button up by deltaY. Keys with no matching widget are skipped silently.
     */
    private fun shiftButtonRow(screen: Screen, deltaY: Int, vararg keys: String) {
      for (key in keys) {
        val widget = findButtonByKey(screen, key) ?: continue
        widget.y -= deltaY
      }
    }

    private fun runStartupChecksAsync(screen: Screen) {
      DlcClientRuntime.runStartupChecksAsync(screen)
    }
  }

  class ClientEvents {
    /**
     * This flag is never reset, so the resource pack sync runs only for the first tick that has a
     * player during this instance's lifetime.
     */
    private var resourcePackSynced = false

    @SubscribeEvent
    fun onTitleScreenInit(event: ScreenEvent.Init.Post) {
      val screen = event.screen
      if (screen is TitleScreen) {
        var x = screen.width / 2 - 100
        var y = screen.height / 4 + 32 + 48
        var w = 200
        var h = 20
        // If DlcRemoteManager.tryShowFromManager returns true, it has handled display, so the
        // manager screen is not set directly.
        val btn = Button.builder(Component.translatable("dlc_manager.title")) {
          val managerScreen = DlcMaLiLibScreen(screen)
          if (DlcRemoteManager.tryShowFromManager(managerScreen)) return@builder
          Minecraft.getInstance().setScreen(managerScreen)
        }.bounds(x, y, w, h).build()
        // The Realms button is hidden; its row is freed up for the manager button
        val realmsBtn = findRealmsButton(screen)
        // Safe calls let title screens without a Realms button continue with realmsBtn as null.
        realmsBtn?.visible = false
        realmsBtn?.active = false
        var anchored = false
        val modsBtn = findModsButton(screen)
        if (modsBtn != null) {
          if (realmsBtn != null) {
            // Move the mods row and everything below it up into the Realms row
            val delta = modsBtn.height + 4
            // The shift equals the button height plus a 4-pixel gap, so a 20-pixel button moves up
            // by 24.
            modsBtn.y -= delta
            shiftButtonRow(screen, delta, "menu.options", "menu.quit", "options.language", "options.accessibility")
          }
          // Split the mods button in half and place the manager button on the right
          val gap = 4
          val totalW = modsBtn.width
          // With a 98-wide mods button, leftW = (98 - 4) / 2 = 47. The manager button then takes
          // the same 47 width starting 51 pixels right of the mods button's x. The floor of 40
          // applies to narrow buttons.
          val leftW = max(40, (totalW - gap) / 2)
          modsBtn.width = leftW
          x = modsBtn.x + leftW + gap
          y = modsBtn.y
          w = leftW
          h = modsBtn.height
          btn.x = x
          btn.y = y
          btn.width = w
          btn.height = h
          anchored = true
        }
        // Without a mods button, the manager button takes the hidden Realms slot. Failing that, it
        // goes one row below multiplayer. If neither is found, it keeps the centred default.
        if (!anchored) {
          if (realmsBtn != null) {
            x = realmsBtn.x
            y = realmsBtn.y
            w = realmsBtn.width
            h = realmsBtn.height
            btn.x = x
            btn.y = y
            btn.width = w
            btn.height = h
          } else {
            val multiBtn = findButtonByKey(screen, "menu.multiplayer")
            if (multiBtn != null) {
              val gap = 4
              x = multiBtn.x
              y = multiBtn.y + multiBtn.height + gap
              w = multiBtn.width
              h = multiBtn.height
              btn.x = x
              btn.y = y
              btn.width = w
              btn.height = h
            }
          }
        }
        // When no anchor was found, w and h still hold the 200x20 defaults used in the builder
        // bounds.
        btn.width = w
        btn.height = h
        // DlcConfig may replace the computed position using the screen size, button size and
        // default position. The returned pair is final and also serves as the base for the update
        // and pack buttons.
        val (resolvedX, resolvedY) = DlcConfig.computeTitleButtonPosition(screen.width, screen.height, w, h, x, y)
        x = resolvedX
        y = resolvedY
        btn.x = x
        btn.y = y
        event.addListener(btn)

        // The icon is square, capped at 20 and never taller than the row. By default it sits 4
        // pixels right of the manager button; for example, x 165 and width 47 give 216, while left
        // placement gives 165 - 20 - 4 = 141.
        val updateBtnSize = min(20, h)
        var updateBtnX = btn.x + btn.width + 4
        if (DlcConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
          updateBtnX = btn.x - updateBtnSize - 4
        }
        var updateBtnY = btn.y
        val (resolvedUpdateBtnX, resolvedUpdateBtnY) = DlcConfig.computeTitleUpdateButtonPosition(
          screen.width,
          screen.height,
          updateBtnSize,
          h,
          updateBtnX,
          updateBtnY
        )
        updateBtnX = resolvedUpdateBtnX
        updateBtnY = resolvedUpdateBtnY
        val updateBtn = Button.builder(Component.translatable("dlc_manager.update.import_icon")) {
          DlcUpdateClient.openUpdateManager(screen)
        }.bounds(updateBtnX, updateBtnY, updateBtnSize, h).build()

        // The pack button always sits 4 pixels right of the resolved update button position, even
        // when the update button itself is not added.
        val packBtnSize = min(20, h)
        val packBtnX = updateBtnX + updateBtnSize + 4
        val packBtnY = updateBtnY
        val packBtn = Button.builder(Component.translatable("dlc_manager.pack.quick_icon")) {
          DlcClientRuntime.openPackManagerFromTitle(screen)
        }.bounds(packBtnX, packBtnY, packBtnSize, h).build()

        // The width is the label width plus 8, at least 48. The default position sits 8 pixels
        // from the bottom-right corner; a 60-wide button on a 427x240 screen lands at (359, 212).
        val noticeWidth = max(48, Minecraft.getInstance().font.width(Component.translatable("dlc_manager.notice")) + 8)
        val noticeHeight = 20
        val noticeDefaultX = screen.width - noticeWidth - 8
        val noticeDefaultY = screen.height - noticeHeight - 8
        val (noticeX, noticeY) = DlcConfig.computeNoticeButtonPosition(
          screen.width,
          screen.height,
          noticeWidth,
          noticeHeight,
          noticeDefaultX,
          noticeDefaultY
        )
        val noticeBtn = Button.builder(Component.translatable("dlc_manager.notice")) {
          DlcClientRuntime.openNoticeFromTitle(screen)
        }.bounds(noticeX, noticeY, noticeWidth, noticeHeight).build()

        // All three buttons are built unconditionally. Each is added only when its show option and
        // its feature flag are both on.
        if (DlcConfig.isUpdateButtonShown() && DlcConfig.isUpdateManagerOn()) {
          event.addListener(updateBtn)
        }
        if (DlcConfig.isPackButtonShown() && DlcConfig.isPackFuncOn()) {
          event.addListener(packBtn)
        }
        // The notice button is skipped when a widget with the same translation key is already on
        // the screen.
        if (DlcClientRuntime.shouldShowMainMenuNoticeButton() && findButtonByKey(screen, "dlc_manager.notice") == null) {
          event.addListener(noticeBtn)
        }
        // After the layout is done, the runtime may open the manager on first run, and startup
        // checks start asynchronously.
        DlcClientRuntime.maybeOpenManagerOnFirstRun(screen)
        runStartupChecksAsync(screen)
      }
    }

    @SubscribeEvent
    fun onTitleScreenRender(event: ScreenEvent.Render.Post) {
      // Drawing in the Post phase places the notice panel over the title screen's own rendering.
      val screen = event.screen
      if (screen is TitleScreen) {
        DlcClientRuntime.renderTitleNoticePanel(screen, event.guiGraphics)
      }
    }

    @SubscribeEvent
    fun onTitleScreenMousePressed(event: ScreenEvent.MouseButtonPressed.Pre) {
      val screen = event.screen
      if (screen is TitleScreen && DlcClientRuntime.handleTitleNoticePanelClick(screen, event.mouseX, event.mouseY, event.button)) {
        event.isCanceled = true
      }
    }

    @SubscribeEvent
    fun onTitleScreenMouseReleased(event: ScreenEvent.MouseButtonReleased.Pre) {
      val screen = event.screen
      if (screen is TitleScreen && DlcClientRuntime.handleTitleNoticePanelRelease(screen, event.mouseX, event.mouseY, event.button)) {
        event.isCanceled = true
      }
    }

    @SubscribeEvent
    fun onTitleScreenMouseDragged(event: ScreenEvent.MouseDragged.Pre) {
      val screen = event.screen
      if (screen is TitleScreen && DlcClientRuntime.handleTitleNoticePanelDrag(screen, event.mouseX, event.mouseY, event.mouseButton, event.dragX, event.dragY)) {
        event.isCanceled = true
      }
    }

    @SubscribeEvent
    fun onTitleScreenMouseScrolled(event: ScreenEvent.MouseScrolled.Pre) {
      val screen = event.screen
      if (screen is TitleScreen && DlcClientRuntime.handleTitleNoticePanelScroll(screen, event.mouseX, event.mouseY, event.scrollDeltaX, event.scrollDeltaY)) {
        event.isCanceled = true
      }
    }

    @SubscribeEvent
    fun onRegisterClientCommands(event: RegisterClientCommandsEvent) {
      event.dispatcher.register(
        Commands.literal("dlcmanager")
          .executes {
            openManagerFromCommand()
            1
          }
          .then(
            Commands.literal("selfupdate")
              .executes {
                openSelfUpdateFromCommand()
                1
              }
          )
          .then(
            Commands.literal("updatemanager")
              .executes {
                openUpdateManagerFromCommand()
                1
              }
          )
          .then(
            Commands.literal("update")
              .executes {
                openUpdatePromptFromCommand()
                1
              }
          )
          .then(
            Commands.literal("server")
              .executes {
                openServerManagerFromCommand()
                1
              }
          )
      )
    }

    @SubscribeEvent
    fun onIngameMenuInit(event: ScreenEvent.Init.Post) {
      val screen = event.screen
      if (screen !is PauseScreen) return
      if (!canOpenServerManager()) return
      if (findButtonByKey(screen, "dlc_manager.server.manage") != null) return

      // A feedback button is hidden and its slot taken over by the server manager button
      var anchor = findButtonByKey(screen, "menu.sendFeedback")
      if (anchor == null) {
        anchor = findButtonByKey(screen, "menu.feedback")
      }
      if (anchor != null) {
        anchor.visible = false
        anchor.active = false
      }
      // When no feedback button exists, mods and then options become the anchor; these stay
      // visible and active.
      if (anchor == null) {
        anchor = findButtonByKey(screen, "menu.mods")
      }
      if (anchor == null) {
        anchor = findButtonByKey(screen, "menu.options")
      }
      // The centred default applies only when no anchor at all was found.
      var x = screen.width / 2 - 100
      var y = screen.height / 4 + 120
      var w = 200
      var h = 20
      if (anchor != null) {
        // Hidden feedback buttons remain children, so hasFeedback is true exactly when the anchor
        // came from a feedback key.
        val hasFeedback = findButtonByKey(screen, "menu.sendFeedback") != null || findButtonByKey(screen, "menu.feedback") != null
        if (!hasFeedback) {
          // A mods anchor is split in two. From 98 wide, the left half is 47 and the new button
          // starts 51 pixels right at width 98 - 47 - 4 = 47, with each half floored at 20.
          if (anchor == findButtonByKey(screen, "menu.mods")) {
            val gap = 4
            val totalW = anchor.width
            val leftW = max(20, (totalW - gap) / 2)
            anchor.width = leftW
            x = anchor.x + leftW + gap
            y = anchor.y
            w = max(20, totalW - leftW - gap)
            h = anchor.height
          } else {
            // An options anchor keeps its place, and the new button goes one row below it with a
            // 4-pixel gap.
            x = anchor.x
            y = anchor.y + anchor.height + 4
            w = anchor.width
            h = anchor.height
          }
        } else {
          // A feedback anchor gives up its exact slot to the new button.
          x = anchor.x
          y = anchor.y
          w = anchor.width
          h = anchor.height
        }
      }
      val btn = Button.builder(Component.translatable("dlc_manager.server.manage")) {
        openServerManagerFromIngame(screen)
      }.bounds(x, y, w, h).build()
      event.addListener(btn)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
      // The flag is set before the sync is scheduled, so later ticks cannot queue it again while
      // mc.execute is still pending. Requiring a player delays the sync until a world is joined.
      if (resourcePackSynced) return
      val mc = Minecraft.getInstance()
      if (mc.player == null) return
      resourcePackSynced = true
      mc.execute { syncEnabledResourcePacks() }
    }

    private fun syncEnabledResourcePacks() {
      DlcClientRuntime.syncEnabledResourcePacks()
    }

    private fun canOpenServerManager(): Boolean {
      return DlcClientRuntime.canOpenServerManager()
    }

    /**
     * These command handlers only forward to the matching DlcClientRuntime actions.
     */
    private fun openManagerFromCommand() {
      DlcClientRuntime.openManagerFromCommand()
    }

    private fun openSelfUpdateFromCommand() {
      DlcClientRuntime.openSelfUpdateFromCommand()
    }

    private fun openUpdateManagerFromCommand() {
      DlcClientRuntime.openUpdateManagerFromCommand()
    }

    private fun openUpdatePromptFromCommand() {
      DlcClientRuntime.openUpdatePromptFromCommand()
    }

    private fun openServerManagerFromCommand() {
      DlcClientRuntime.openServerManagerFromCommand()
    }
  }
}
