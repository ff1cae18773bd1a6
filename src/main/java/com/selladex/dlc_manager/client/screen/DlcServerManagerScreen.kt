/*
 * Holds the state of one remote DLC server on the client and shows a panel with buttons that open
 * tools for that server. State includes the item list with enabled flags, a baseline of the flags
 * last confirmed, and version text drawn as a header. setInfo loads a DlcServerInfo into items and
 * baseline, and enabled presets may then flip flags. applyChanges compares items with the baseline
 * and sends only the changed ids from a background future. Results come back to the client thread
 * through Minecraft.execute before any state is touched. Widgets are rebuilt from scratch on init
 * and resize.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerManagerScreen @JvmOverloads constructor(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    info: DlcServerInfo?,
    startTab: Tab? = null,
    private val openedFromIngame: Boolean = false
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.title")) {
    /**
     * Only one tab value exists; the DLC tab button opens a separate screen instead of switching
     * activeTab.
     */
    enum class Tab {
        SERVERS
    }

    /**
     * Maps item id to its enabled flag as last loaded or last successfully applied. Comparing
     * items against it decides dirtiness and which changes applyChanges sends; a missing id reads
     * as false.
     */
    private val baseline = HashMap<String?, Boolean?>()
    /**
     * Items are changed in place by bulk enable/disable and by preset overrides, so display rows
     * and info snapshots share these same objects.
     */
    private val items: MutableList<DlcServerItem> = ArrayList()
    /**
     * Flattened rows derived from items and activeFilter by rebuildDisplayEntries: type headers
     * interleaved with item rows.
     */
    private val displayEntries: MutableList<DisplayEntry> = ArrayList()
    /**
     * Index of the first visible display row; renderDlcTab clamps it to the current maximum.
     */
    private var scrollIndex = 0
    private var applyButton: Button? = null
    private var backButton: Button? = null
    private var presetButton: Button? = null
    private var packButton: Button? = null
    private var enableAllButton: Button? = null
    private var disableAllButton: Button? = null
    /**
     * Set while an apply request is in flight; it blocks a second apply and disables the apply and
     * back buttons.
     */
    @Volatile
    private var applying = false
    /**
     * Version text drawn under the title, or null when both versions are blank.
     */
    private var headerLine: String? = null

    /**
     * null means no filter, so all types are listed under their headers.
     */
    private var activeFilter: DlcType? = null
    private var filterAllButton: Button? = null
    private val filterButtons: MutableMap<DlcType, Button> = EnumMap(DlcType::class.java)

    // server management
    private var servers: MutableList<DlcServerEntry> = ArrayList()
    /**
     * Position in servers, -1 when nothing is selected; selectedEntry treats any out-of-range
     * value as no selection.
     */
    private var serverScrollIndex = 0
    private var serverSelectedIndex = -1
    private var pushButton: Button? = null
    private var rconButton: Button? = null
    private var filesButton: Button? = null
    private var updateManagerButton: Button? = null
    private var returnToGameButton: Button? = null
    @Volatile
    private var connecting = false
    /**
     * Mouse position from the latest render call, read by hover checks that run during rendering.
     */
    private var lastMouseX = 0
    private var lastMouseY = 0
    private var activeTab: Tab
    private var tabDlc: Button? = null
    private var tabServers: Button? = null
    private var configButton: Button? = null
    /**
     * The drag offset is the distance from the thumb's top edge to the grab point, so dragging
     * keeps the thumb under the cursor at that same point.
     */
    private var draggingDlcScroll = false
    private var dlcScrollDragOffset = 0
    /**
     * Counts reported by the server: a positive remoteMissingCount triggers the download prompt,
     * and a positive requiredMissingCount keeps the back button disabled.
     */
    private var remoteMissingCount = 0
    private var requiredMissingCount = 0
    /**
     * Ensures the download prompt appears once per screen instance, even though init runs again
     * every time this screen is shown.
     */
    private var promptedRemoteDownload = false
    private var serverBaseVersion: String = ""
    private var serverDlcVersion: String = ""


    init {
        // A null startTab falls back to SERVERS.
        this.activeTab = startTab ?: Tab.SERVERS
        setInfo(info)
    }

    /**
     * Replaces all server-derived state. The baseline is captured before applyPresetOverrides
     * runs, so flags changed by presets differ from it and count as pending changes.
     */
    private fun setInfo(info: DlcServerInfo?) {
        items.clear()
        baseline.clear()
        items.addAll(info?.items ?: emptyList())
        for (item in items) {
            baseline[item.id] = item.enabled
        }
        val base = info?.baseVersion
        val dlc = info?.dlcVersion
        this.serverBaseVersion = base ?: ""
        this.serverDlcVersion = dlc ?: ""
        // Absent counts become 0, which suppresses both the download prompt and the back-button
        // lock.
        this.remoteMissingCount = info?.remoteMissing ?: 0
        this.requiredMissingCount = info?.requiredMissing ?: 0
        val baseBlank = (base == null || base.isBlank())
        val dlcBlank = (dlc == null || dlc.isBlank())
        // The header joins base and dlc with "+", or uses whichever one is non-blank. Base
        // "1.20.1" with dlc "2.3" gives "1.20.1+2.3"; base "1.20.1" with a blank dlc gives
        // "1.20.1".
        if (baseBlank && dlcBlank) {
            this.headerLine = null
        } else if (dlcBlank) {
            this.headerLine = base
        } else if (baseBlank) {
            this.headerLine = dlc
        } else {
            this.headerLine = base + "+" + dlc
        }
        // Rows are rebuilt before the overrides run, so the list exists even when no presets are
        // enabled and applyPresetOverrides returns early.
        rebuildDisplayEntries()
        applyPresetOverrides()
    }

    /**
     * Runs on first open, after resize and whenever this screen is set again, so widgets are
     * always recreated here.
     */
    override fun init() {
        this.rebuildUi()
        // The download prompt is handed to the client executor rather than opened directly inside
        // init.
        Minecraft.getInstance().execute { promptRemoteDownloadIfMissing() }
    }

    private fun promptRemoteDownloadIfMissing() {
        // Skips when the prompt was already shown or the server reported nothing missing.
        if (promptedRemoteDownload || remoteMissingCount <= 0) {
            return
        }
        // Set before the confirm screen opens, because its callback sets this screen again; that
        // reruns init, which would otherwise prompt a second time.
        promptedRemoteDownload = true
        val title = Component.translatable(
            "dlc_manager.server.remote_missing_title",
            remoteMissingCount
        )
        val desc = Component.translatable("dlc_manager.server.remote_missing_desc")
        Minecraft.getInstance().setScreen(ConfirmScreen(
            { confirmed ->
                Minecraft.getInstance().setScreen(this)
                if (confirmed) {
                    this.startRemoteDownload()
                }
            },
            title,
            desc,
            Component.translatable("dlc_manager.server.remote_missing_confirm"),
            Component.translatable("gui.cancel")
        ))
    }

    /**
     * clearWidgets drops every previous button, so repeated init and resize calls do not stack
     * duplicates.
     */
    private fun rebuildUi() {
        clearWidgets()
        initTabs()
        initServerTab()
    }

    /**
     * Lays out the tabs from the right edge leftward: config, then servers, then DLC. Each is at
     * least its minimum width or its label plus 12. With width 400 and a 50-pixel config label,
     * configW is 62 and configX is 336; a 60-wide servers tab then starts at 270.
     */
    private fun initTabs() {
        val right = width - 2
        val y = 0
        val h = 14
        val gap = 6
        val configW = max(60, font.width(Component.translatable("dlc_manager.server.config")) + 12)
        val configX = right - configW
        configButton = Button.builder(
            Component.translatable("dlc_manager.server.config"),
            { this.openConfig() })
            .bounds(configX, y, configW, h).build()

        val serverW = max(60, font.width(Component.translatable("dlc_manager.server.tab.servers")) + 12)
        val serverX = configX - gap - serverW
        tabServers = Button.builder(
            Component.translatable("dlc_manager.server.tab.servers"),
            { this.openTab(Tab.SERVERS) })
            .bounds(serverX, y, serverW, h).build()

        val dlcW = max(48, font.width(Component.translatable("dlc_manager.server.tab.dlc")) + 12)
        val dlcX = serverX - gap - dlcW
        tabDlc = Button.builder(
            Component.translatable("dlc_manager.server.tab.dlc"),
            { this.openDlcPage() })
            .bounds(dlcX, y, dlcW, h).build()

        addRenderableWidget(tabDlc)
        addRenderableWidget(tabServers)
        addRenderableWidget(configButton)
        updateTabStates()
    }

    /**
     * The current tab's button is disabled to mark it as selected; the DLC button stays active
     * because it navigates to another screen.
     */
    private fun updateTabStates() {
        tabDlc?.active = true
        tabServers?.active = (activeTab != Tab.SERVERS)
    }

    /**
     * Switching to SERVERS reloads the saved server list before the widgets are rebuilt.
     */
    private fun openTab(tab: Tab) {
        if (activeTab == tab) {
            return
        }
        activeTab = tab
        if (activeTab == Tab.SERVERS) {
            loadServers()
        }
        rebuildUi()
    }

    /**
     * When the parent is itself the DLC page, that page's rootParent is used instead. The new DLC
     * page then returns to the original root, not to the page this screen was opened from.
     */
    private fun openDlcPage() {
        var rootParent = parent
        if (rootParent is DlcServerMaLiLibScreen) {
            val root = rootParent.rootParent
            if (root != null) {
                rootParent = root
            }
        }
        // The snapshot carries the current flags, applied or not, over to the DLC page.
        Minecraft.getInstance().setScreen(
            DlcServerMaLiLibScreen(
                rootParent,
                entry,
                buildInfoSnapshot(),
                openedFromIngame
            )
        )
    }

    /**
     * The items list is new, but its elements are the same DlcServerItem objects, so changes made
     * through the snapshot reach this screen's items too.
     */
    private fun buildInfoSnapshot(): DlcServerInfo {
        val info = DlcServerInfo()
        info.items = ArrayList(items)
        info.remoteMissing = remoteMissingCount
        info.requiredMissing = requiredMissingCount
        info.baseVersion = serverBaseVersion
        info.dlcVersion = serverDlcVersion
        return info
    }
    private fun openConfig() {
        // The config screen needs a server entry, so nothing opens without one.
        if (entry == null) {
            return
        }
        Minecraft.getInstance().setScreen(DlcServerConfigMaLiLibScreen(this, entry))
    }

    /**
     * Presets may change while their manager is open, so overrides are reloaded and reapplied
     * before control returns to this screen.
     */
    private fun openPreset() {
        Minecraft.getInstance().setScreen(object : DlcPresetManagerScreen(this@DlcServerManagerScreen) {
            override fun onClose() {
                this@DlcServerManagerScreen.applyPresetOverrides()
                super.onClose()
            }
        })
    }

    private fun openPackManager() {
        Minecraft.getInstance().setScreen(DlcPackManagerScreen(this))
    }

    /**
     * Builds the bottom bar: enable/disable all on the left, then pack, preset, apply and back
     * toward the right edge, 8 pixels apart. Each button takes an equal share of the padded panel
     * width, capped at 90 and raised to at least 70. With screen width 480 and six buttons, (448 -
     * 16 - 40) / 6 = 65 becomes 70. Back then sits at x 386, apply at 308, preset at 230 and pack
     * at 152.
     */
    private fun initDlcTab() {
        val gap = 8
        val left = panelLeft()
        val right = panelRight()
        val panelWidth = right - left
        val showPacks = DlcConfig.isPackFuncOn() && !DlcConfig.isPackButtonShown()
        // buttonCount follows showPacks, the same flag that decides below whether the pack button
        // is added, so the width split matches the buttons actually shown.
        val buttonCount = if (showPacks) 6 else 5
        var buttonWidth = min(90, (panelWidth - 16 - gap * (buttonCount - 1)) / buttonCount)
        if (buttonWidth < 70) {
            buttonWidth = 70
        }
        val buttonHeight = 20
        val y = height - 22

        val leftX = left + 8
        enableAllButton = Button.builder(
            Component.translatable("dlc_manager.enable_all"),
            { this.setAllEnabled(true) })
            .bounds(leftX, y, buttonWidth, buttonHeight).build()
        disableAllButton = Button.builder(
            Component.translatable("dlc_manager.disable_all"),
            { this.setAllEnabled(false) })
            .bounds(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight).build()

        val applyX = right - buttonWidth * 2 - gap - 8
        applyButton = Button.builder(
            Component.translatable("dlc_manager.apply"),
            { this.applyChanges() })
            .bounds(applyX, y, buttonWidth, buttonHeight).build()
        presetButton = Button.builder(
            Component.translatable("dlc_manager.preset.manager"),
            { this.openPreset() })
            .bounds(applyX - gap - buttonWidth, y, buttonWidth, buttonHeight).build()
        packButton = Button.builder(
            Component.translatable("dlc_manager.pack.manager"),
            { this.openPackManager() })
            .bounds(applyX - (gap + buttonWidth) * 2, y, buttonWidth, buttonHeight).build()
        backButton = Button.builder(
            Component.translatable("gui.back"),
            { Minecraft.getInstance().setScreen(parent) })
            .bounds(right - buttonWidth - 8, y, buttonWidth, buttonHeight).build()

        addRenderableWidget(enableAllButton)
        addRenderableWidget(disableAllButton)
        if (showPacks) {
            addRenderableWidget(packButton)
        }
        addRenderableWidget(presetButton)
        addRenderableWidget(applyButton)
        addRenderableWidget(backButton)

        // Filters are laid out after the bar; updateApplyState then sets the apply and back
        // buttons from the current dirty state.
        initDlcFilters()
        updateApplyState()
    }

    /**
     * Stacks four buttons 28 pixels apart, centred horizontally, starting 28 pixels above
     * mid-height; at height 240 their tops are 92, 120, 148 and 176. The return-to-game button is
     * added only when the screen was opened in game, and it closes the GUI by setting a null
     * screen.
     */
    private fun initServerTab() {
        val buttonWidth = 120
        val buttonHeight = 20
        val x = width / 2
        val startY = height / 2 - buttonHeight - 8

        pushButton = Button.builder(Component.translatable("dlc_manager.server.push"),
            { this.openPush() }
        ).bounds(x - buttonWidth / 2, startY, buttonWidth, buttonHeight).build()

        rconButton = Button.builder(Component.translatable("dlc_manager.server.rcon"),
            { this.openRcon() }
        ).bounds(x - buttonWidth / 2, startY + buttonHeight + 8, buttonWidth, buttonHeight).build()

        filesButton = Button.builder(Component.translatable("dlc_manager.server.files"),
            { this.openFiles() }
        ).bounds(x - buttonWidth / 2, startY + (buttonHeight + 8) * 2, buttonWidth, buttonHeight)
            .build()

        updateManagerButton = Button.builder(Component.translatable("dlc_manager.update.manager"),
            { Minecraft.getInstance().setScreen(DlcServerUpdateManagerScreen(this, this.entry)) }
        ).bounds(x - buttonWidth / 2, startY + (buttonHeight + 8) * 3, buttonWidth, buttonHeight)
            .build()

        addRenderableWidget(pushButton)
        addRenderableWidget(rconButton)
        addRenderableWidget(filesButton)
        addRenderableWidget(updateManagerButton)

        if (openedFromIngame) {
            returnToGameButton = Button.builder(Component.translatable("menu.returnToGame"),
                { Minecraft.getInstance().setScreen(null) }
            ).bounds(x - buttonWidth / 2, height - 22, buttonWidth, buttonHeight).build()
            addRenderableWidget(returnToGameButton)
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The mouse position is stored first for hover tests. Widgets are drawn last, so buttons
        // sit above the panel and the text.
        lastMouseX = mouseX
        lastMouseY = mouseY
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        drawPanel(guiGraphics)
        guiGraphics.drawString(font, title, 8, 6, 0xFFFFFF, false)
        if (headerLine != null) {
            guiGraphics.drawString(font, headerLine!!, 8, 16, 0xC8C8C8, false)
        }
        renderServerTab(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Fills the panel body, then draws a border 2 pixels thick on top and left and 1 pixel on
     * bottom and right. A 120-pixel accent strip goes over the top-left border.
     */
    private fun drawPanel(guiGraphics: GuiGraphics) {
        val left = panelLeft()
        val right = panelRight()
        val top = panelTop()
        val bottom = panelBottom()

        val panelColor = 0xCC0F1114.toInt()
        val panelBorder = 0xFF2A2F36.toInt()
        val accent = 0xFF4C84FF.toInt()
        guiGraphics.fill(left, top, right, bottom, panelColor)
        guiGraphics.fill(left, top, right, top + 2, panelBorder)
        guiGraphics.fill(left, bottom - 1, right, bottom, panelBorder)
        guiGraphics.fill(left, top, left + 2, bottom, panelBorder)
        guiGraphics.fill(right - 1, top, right, bottom, panelBorder)
        guiGraphics.fill(left, top, left + 120, top + 2, accent)
    }

    /**
     * Draws only rows from scrollIndex up to scrollIndex + visibleRows. y advances only for drawn
     * rows, so the first visible row sits at listTop. Item rows draw the localized name and the
     * toggle, and report hover. The tooltip is drawn after the scrollbar so it overlays the list.
     */
    private fun renderDlcTab(guiGraphics: GuiGraphics) {
        val listTop = listTop()
        val listBottom = listBottom()
        // At least one row is assumed, even when the list area is shorter than a row. For example,
        // a 198-pixel list holds 9 rows, and with 30 entries maxScroll is 21.
        val visibleRows = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val entryForScroll = displayEntries.size
        val maxScroll = max(0, entryForScroll - visibleRows)
        // Pulls scrollIndex back when the row count has shrunk, for example after items are
        // reloaded.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        var hoveredEntry: DisplayEntry? = null
        val baseX = 36
        for (index in displayEntries.indices) {
            val entry = displayEntries[index]
            if (index < scrollIndex || index >= scrollIndex + visibleRows) {
                continue
            }
            val itemY = y + 6

            if (entry.header) {
                guiGraphics.drawString(
                    font, entry.label ?: Component.empty(),
                    baseX, itemY, 0x8CB3FF, false
                )
            } else if (entry.item != null) {
                val name = resolveDisplayName(entry.item)
                guiGraphics.drawString(font, DlcTextFormatter.parse(name), baseX + 12, itemY, 0xE6E6E6, false)
                drawToggle(guiGraphics, y, entry.item.enabled)
            }

            if (!entry.header && entry.item != null && isRowHovered(y)) {
                hoveredEntry = entry
            }
            y += ROW_HEIGHT
        }
        drawScrollBar(guiGraphics, listTop, listBottom, entryForScroll, visibleRows, maxScroll, scrollIndex)

        // While an apply is in flight, a status line is drawn just below the list.
        if (applying) {
            guiGraphics.drawCenteredString(
                font,
                Component.translatable("dlc_manager.server.applying"),
                width / 2, listBottom + 4, 0xC8C8C8
            )
        }
        if (hoveredEntry != null) {
            renderItemTooltip(guiGraphics, hoveredEntry.item)
        }
    }

    private fun renderServerTab(guiGraphics: GuiGraphics) {
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double
    ): Boolean {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Scroll events are reported as not handled.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return false
    }

    /**
     * Every DlcType gets a list first, so the lookup for mapType's result always finds one.
     * Without a filter, types appear in enum order, each under its header, and empty types are
     * skipped. With a filter, only that type's items appear, without a header.
     */
    private fun rebuildDisplayEntries() {
        displayEntries.clear()
        val byType: MutableMap<DlcType?, MutableList<DlcServerItem>?> =
            EnumMap<DlcType?, MutableList<DlcServerItem>?>(DlcType::class.java)
        for (type in DlcType.entries) {
            byType[type] = ArrayList()
        }
        for (item in items) {
            val mapped = mapType(item.type)
            byType[mapped]!!.add(item)
        }
        val filter = this.activeFilter
        if (filter == null) {
            for (type in DlcType.entries) {
                val list = byType[type]
                if (list == null || list.isEmpty()) {
                    continue
                }
                displayEntries.add(DisplayEntry.header(Component.translatable(type.displayKey)))
                for (item in list) {
                    displayEntries.add(DisplayEntry.item(item))
                }
            }
        } else {
            val list = byType[filter]
            if (list != null) {
                for (item in list) {
                    displayEntries.add(DisplayEntry.item(item))
                }
            }
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " Mods " maps to MOD. null and unrecognized
     * strings map to UNKNOWN, which still gets its own group and filter tab.
     */
    private fun mapType(raw: String?): DlcType {
        if (raw == null) {
            return DlcType.UNKNOWN
        }
        val value = raw.trim().lowercase(Locale.ROOT)
        when (value) {
            "mod", "mods" -> return DlcType.MOD
            "resourcepack", "resource_pack", "resourcepacks" -> return DlcType.RESOURCE_PACK
            "data_pack", "datapacks", "datapack" -> return DlcType.DATA_PACK
            "taczpack", "tacz_pack", "tacz_packs", "tacz" -> return DlcType.TACZ_PACK
            else -> return DlcType.UNKNOWN
        }
    }

    /**
     * One extra slot is reserved for the "All" tab. Tabs start at 48
     * wide and shrink to fit, but never below 32, so very narrow screens can overflow the panel.
     */
    private fun initDlcFilters() {
        filterButtons.clear()
        val left = panelLeft()
        val right = panelRight()
        // Available width leaves 10 pixels of padding on each side of the panel.
        val available = right - left - 20

        val count = DlcType.entries.size + 1
        val gap = FILTER_TAB_GAP
        // Example: 6 slots in 300 pixels give (300 - 30) / 6 = 45, which is raised to 48. The
        // total of 318 exceeds 300, so the width is recomputed as max(32, 45) = 45 and the row
        // fills exactly 300.
        var tabWidth = (available - gap * (count - 1)) / count
        if (tabWidth < 48) {
            tabWidth = 48
        }
        var totalWidth = tabWidth * count + gap * (count - 1)
        if (totalWidth > available) {
            tabWidth = max(32, (available - gap * (count - 1)) / count)
            totalWidth = tabWidth * count + gap * (count - 1)
        }
        // Centres the row in the available width; the +10 adds back the left padding taken out of
        // available. The clamp keeps the row at least 6 pixels inside the panel's left edge.
        var startX = left + (available - totalWidth) / 2 + 10
        if (startX < left + 6) {
            startX = left + 6
        }
        val y = filterTabsY()

        filterAllButton = Button.builder(
            Component.translatable("dlc_manager.filter_all"),
            { this.setFilter(null) })
            .bounds(startX, y, tabWidth, FILTER_TAB_HEIGHT).build()
        addRenderableWidget(filterAllButton)

        // Slot 0 belongs to the All tab, so type tabs start at slot 1.
        var i = 1
        for (type in DlcType.entries) {
            val button = Button.builder(
                Component.translatable(type.displayKey),
                { this.setFilter(type) })
                .bounds(startX + i * (tabWidth + gap), y, tabWidth, FILTER_TAB_HEIGHT).build()
            filterButtons[type] = button
            addRenderableWidget(button)
            i++
        }
        updateFilterButtons()
    }

    private fun setFilter(type: DlcType?) {
        // Selecting the current filter again does nothing. A change resets scrolling to the top
        // and rebuilds the rows.
        if (activeFilter === type) {
            return
        }
        activeFilter = type
        scrollIndex = 0
        rebuildDisplayEntries()
        updateFilterButtons()
    }

    private fun updateFilterButtons() {
        // The selected filter's button, or All when no filter is set, is disabled to mark the
        // selection.
        filterAllButton?.active = activeFilter != null
        for (entry in filterButtons.entries) {
            entry.value.active = activeFilter !== entry.key
        }
    }

    /**
     * Panel geometry is computed from the current screen size on every call, so the layout follows
     * resizes.
     */
    private fun panelLeft(): Int {
        return 16
    }

    private fun panelRight(): Int {
        return width - 16
    }

    private fun panelTop(): Int {
        return 28
    }

    private fun panelBottom(): Int {
        return height - 24
    }

    private fun filterTabsY(): Int {
        return panelTop() + 6
    }

    private fun listTop(): Int {
        return panelTop() + 6
    }

    private fun listBottom(): Int {
        // The list ends 30 pixels above the panel bottom; the applying status line is drawn in
        // that gap.
        return height - 54
    }

    /**
     * The toggle is 54x16, placed 12 pixels from the panel's right edge and centred in a 22-pixel
     * row, so its top is rowY + 3. isToggleClick repeats this geometry, so both must change
     * together.
     */
    private fun drawToggle(guiGraphics: GuiGraphics, rowY: Int, enabled: Boolean) {
        val width = 54
        val height = 16
        val left = panelRight() - 12 - width
        val top = rowY + (ROW_HEIGHT - height) / 2
        val bg = if (enabled) 0xFF2E6BD9.toInt() else 0xFF3A3A3A.toInt()
        val border = 0xFF5A5A5A.toInt()
        guiGraphics.fill(left, top, left + width, top + height, bg)
        guiGraphics.fill(left, top, left + width, top + 1, border)
        guiGraphics.fill(left, top + height - 1, left + width, top + height, border)
        guiGraphics.fill(left, top, left + 1, top + height, border)
        guiGraphics.fill(left + width - 1, top, left + width, top + height, border)
        val label = if (enabled)
            Component.translatable("dlc_manager.server.toggle_on").string
        else
            Component.translatable("dlc_manager.server.toggle_off").string
        val textWidth = font.width(label)
        val textX = left + (width - textWidth) / 2
        val textY = top + 4
        guiGraphics.drawString(font, label, textX, textY, 0xFFFFFF, false)
    }

    private fun isToggleClick(mouseX: Double, mouseY: Double, rowY: Int): Boolean {
        val width = 54
        val height = 16
        val left = panelRight() - 12 - width
        val top = rowY + (ROW_HEIGHT - height) / 2
        // Bounds are inclusive on every side.
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + height
    }

    private fun rowYForIndex(index: Int, listTop: Int): Int {
        // With scrollIndex 5, index 7 lands at listTop + 44; indices above the scroll position
        // give negative offsets.
        return listTop + (index - scrollIndex) * ROW_HEIGHT
    }

    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        super.resize(minecraft, width, height)
        // Widgets are recreated to match the new size.
        rebuildUi()
    }

    private fun updateApplyState() {
        // Returns early before any apply button exists. Dirty means some item differs from its
        // baseline, with a missing baseline read as false. Apply needs dirty and idle. Back also
        // needs nothing required to be missing, so pending changes or an in-flight apply block
        // leaving through it.
        if (applyButton == null) {
            return
        }
        var dirty = false
        for (item in items) {
            val base = baseline[item.id] ?: false
            if (base != item.enabled) {
                dirty = true
                break
            }
        }
        applyButton?.active = (dirty && !applying)
        backButton?.active = (!dirty && !applying && requiredMissingCount <= 0)
    }

    /**
     * Only items in the active filter change, so a bulk toggle under a filter leaves other types
     * alone. No rows are rebuilt, because rows refer to the same item objects.
     */
    private fun setAllEnabled(enabled: Boolean) {
        for (item in items) {
            if (!matchesActiveFilter(item)) {
                continue
            }
            item.enabled = enabled
        }
        updateApplyState()
    }

    private fun matchesActiveFilter(item: DlcServerItem): Boolean {
        if (activeFilter == null) {
            return true
        }
        return mapType(item.type) === activeFilter
    }

    // region DLC preset overrides
    fun applyPresetOverrides() {
        // Preset state is reloaded on every call. With no enabled presets, or no presets at all,
        // item flags are left as they are.
        DlcPresetRuntimeState.reload()
        val allPresets = DlcPresetRuntimeState.getPresets()
        val enabledPresetIds = DlcPresetRuntimeState.getEnabledPresetIds()
        if (enabledPresetIds.isEmpty() || allPresets.isEmpty()) {
            return
        }

        // Presets without an id cannot be looked up and are skipped; a later preset with the same
        // id replaces an earlier one.
        val byId: MutableMap<String?, DlcPresetEntry?> = HashMap()
        for (preset in allPresets) {
            if (preset.id != null) {
                byId[preset.id] = preset
            }
        }

        val enableIds: MutableSet<String?> = HashSet()
        val disableIds: MutableSet<String?> = LinkedHashSet()

        // Each enabled preset adds its enable and conflicts entries, normalized, with blanks
        // dropped. Enabled ids with no matching preset are ignored.
        for (enabledId in enabledPresetIds) {
            val preset = byId[enabledId] ?: continue
            for (id in preset.enable) {
                val normalized = normalizeServerIdentifier(id)
                if (normalized.isNotBlank()) {
                    enableIds.add(normalized)
                }
            }
            for (id in preset.conflicts) {
                val normalized = normalizeServerIdentifier(id)
                if (normalized.isNotBlank()) {
                    disableIds.add(normalized)
                }
            }
        }

        // conflicts also disable every item that depends on them, transitively
        val transitiveDisableIds: MutableSet<String> = expandConflictIdentifiers(disableIds)

        // Items with a null identifier are skipped here. The disable check runs after the enable
        // check, so an identifier in both sets ends up disabled. Example: a preset enabling "a"
        // and conflicting with "b", where "c" depends on "b", enables a and disables b and c.
        for (item in items) {
            if (item.identifier == null) {
                continue
            }
            val identifier = normalizeServerIdentifier(item.identifier)
            if (enableIds.contains(identifier)) {
                item.enabled = true
            }
            if (transitiveDisableIds.contains(identifier)) {
                item.enabled = false
            }
        }
        // Rows and button states are refreshed after the flags change.
        rebuildDisplayEntries()
        updateApplyState()
    }

    /**
     * Walks breadth-first from the conflicting identifiers to every item depending on them,
     * directly or through others. expanded also serves as the visited set, so each identifier is
     * queued at most once and dependency cycles end. The result keeps discovery order.
     */
    private fun expandConflictIdentifiers(directIds: MutableSet<String?>): MutableSet<String> {
        val expanded: MutableSet<String> = LinkedHashSet()
        if (directIds.isEmpty()) {
            return expanded
        }
        val queue = ArrayDeque<String>()
        for (id in directIds) {
            val normalized = normalizeServerIdentifier(id)
            if (normalized.isBlank() || !expanded.add(normalized)) {
                continue
            }
            queue.add(normalized)
        }
        while (!queue.isEmpty()) {
            val current = queue.poll()
            val dependents = collectDependentIdentifiers(current)
            for (dependent in dependents) {
                if (dependent.isBlank() || !expanded.add(dependent)) {
                    continue
                }
                queue.add(dependent)
            }
        }
        return expanded
    }

    /**
     * Returns normalized identifiers of items that list targetIdentifier among their dependencies.
     * The target must already be normalized, because it is compared with normalized dependency
     * strings. Every call scans all items.
     */
    private fun collectDependentIdentifiers(targetIdentifier: String?): MutableSet<String> {
        val dependents: MutableSet<String> = LinkedHashSet()
        if (targetIdentifier.isNullOrBlank()) {
            return dependents
        }
        for (item in items) {
            if (item.identifier == null || item.dependencies == null || item.dependencies.isEmpty()) {
                continue
            }
            for (dependency in item.dependencies) {
                if (normalizeServerIdentifier(dependency) == targetIdentifier) {
                    val dependentId = normalizeServerIdentifier(item.identifier)
                    if (dependentId.isNotBlank()) {
                        dependents.add(dependentId)
                    }
                    // One matching dependency is enough, so the rest of this item's list is
                    // skipped.
                    break
                }
            }
        }
        return dependents
    }
    // endregion

    private fun applyChanges() {
        // A second click while a request is in flight is ignored.
        if (applying) {
            return
        }
        // The flag is set and the buttons refreshed before the request starts, so apply and back
        // are disabled at once.
        applying = true
        updateApplyState()
        // Only changed items are sent, each as a fresh DlcServerItem carrying just id and enabled,
        // so the background task does not read the live items.
        val changes: MutableList<DlcServerItem?> = ArrayList()
        for (item in items) {
            val base = baseline[item.id] ?: false
            if (base != item.enabled) {
                val copy = DlcServerItem()
                copy.id = item.id
                copy.enabled = item.enabled
                changes.add(copy)
            }
        }
        // The request runs off the client thread; applyRemoteChanges turns exceptions into null,
        // so failures arrive as a null response.
        val future = CompletableFuture.supplyAsync { this.applyRemoteChanges(changes) }
        future.whenComplete { response, _ ->
            Minecraft.getInstance().execute {
                // State and widgets are updated back on the client thread; the future's throwable
                // is not inspected.
                applying = false
                // On success the baseline takes every item's current flag, which clears the dirty
                // state. Any other outcome keeps the old baseline, so the changes stay pending,
                // and shows a toast.
                if (response != null && response.ok) {
                    for (item in items) {
                        baseline[item.id] = item.enabled
                    }
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.apply_failed"),
                        Component.empty()
                    )
                }
                updateApplyState()
                // The restart prompt follows only a successful response that asks for a restart.
                if (response != null && response.ok && response.requiresRestart) {
                    promptServerRestart()
                }
            }
        }
    }

    /**
     * Any exception becomes null, which the caller treats as a failed apply.
     */
    private fun applyRemoteChanges(changes: MutableList<DlcServerItem?>?): DlcServerConnection.ApplyResponse? {
        return try {
            DlcServerConnection.applyChangesWithResponse(entry, 8000, changes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Confirming sends the restart request in the background and ignores its failures; either
     * answer returns to this screen.
     */
    private fun promptServerRestart() {
        Minecraft.getInstance().setScreen(ConfirmScreen(
            { result ->
                if (result) {
                    CompletableFuture.runAsync {
                        try {
                            DlcServerConnection.restartServer(entry, 8000)
                        } catch (_: Exception) {
                        }
                    }
                }
                Minecraft.getInstance().setScreen(this)
            },
            Component.translatable("dlc_manager.server.restart_title"),
            Component.translatable("dlc_manager.server.restart_prompt")
        ))
    }

    private fun startRemoteDownload() {
        // The download screen gets this screen as its parent and the same entry.
        Minecraft.getInstance().setScreen(DlcServerRemoteDownloadScreen(this, entry))
    }

    /**
     * Fetches info off the client thread. If it arrives, all item state is replaced and the
     * widgets rebuilt; a failed fetch leaves the screen unchanged.
     */
    fun refreshServerInfo() {
        val future = CompletableFuture.supplyAsync { this.fetchInfo(entry) }
        future.whenComplete { info, _ ->
            Minecraft.getInstance().execute {
                if (info != null) {
                    setInfo(info)
                    rebuildUi()
                }
            }
        }
    }

    /**
     * Reloads the saved list and restores the selection from the last selected key; a null or
     * unknown key leaves nothing selected.
     */
    private fun loadServers() {
        DlcServerList.load()
        servers = ArrayList(DlcServerList.getEntries())
        val lastKey = DlcServerList.getLastSelectedKey()
        serverSelectedIndex = -1
        if (lastKey != null) {
            for (i in servers.indices) {
                if (lastKey == servers[i].key) {
                    serverSelectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * The edit screen's callback appends the new entry and saves the whole list.
     */
    private fun openAdd() {
        Minecraft.getInstance().setScreen(DlcServerEditScreen(
            this,
            null
        ) { entry ->
            servers.add(entry)
            DlcServerList.setEntries(servers)
            DlcServerList.save()
        })
    }

    /**
     * Fetches info for this screen's entry. On success the info is cached under the entry key and
     * a new manager screen opens with this one as its parent; on failure a toast is shown.
     * connecting blocks overlapping fetches until the result is handled.
     */
    private fun connectSelected() {
        if (connecting) {
            return
        }
        if (entry == null) {
            return
        }
        connecting = true
        val future = CompletableFuture.supplyAsync { this.fetchInfo(entry) }
        future.whenComplete { info, _ ->
            Minecraft.getInstance().execute {
                connecting = false
                if (info == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.connect_failed"),
                        Component.empty()
                    )
                    return@execute
                }
                DlcServerCache.put(entry.key, info)
                Minecraft.getInstance().setScreen(
                    DlcServerManagerScreen(
                        this,
                        entry,
                        info,
                        null,
                        openedFromIngame
                    )
                )
            }
        }
    }

    /**
     * Any exception becomes null, which callers treat as a failed fetch.
     */
    private fun fetchInfo(entry: DlcServerEntry?): DlcServerInfo? {
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null when no server is selected or when the index no longer fits the list.
     */
    private val selectedEntry: DlcServerEntry?
        get() {
            if (serverSelectedIndex < 0 || serverSelectedIndex >= servers.size) {
                return null
            }
            return servers[serverSelectedIndex]
        }

    private fun openPush() {
        Minecraft.getInstance().setScreen(DlcServerPushScreen(this, entry))
    }

    private fun openRcon() {
        Minecraft.getInstance().setScreen(DlcServerRconScreen(this, entry))
    }

    private fun openFiles() {
        Minecraft.getInstance().setScreen(DlcServerFileManagerScreen(this, entry))
    }

    /**
     * Looks up the name in this order: current language, then en_us, then the first value in the
     * map's iteration order, then item.name, then an empty string. A key present with a null value
     * yields an empty string instead of falling through.
     */
    private fun resolveDisplayName(item: DlcServerItem?): String {
        if (item == null) {
            return ""
        }
        val names = item.displayNames
        if (names != null && !names.isEmpty()) {
            val lang: String? = CrossPlatformRuntime.languageCode()
            if (names.containsKey(lang)) {
                return names[lang] ?: ""
            }
            if (names.containsKey("en_us")) {
                return names["en_us"] ?: ""
            }
            return names.values.firstOrNull() ?: item.name ?: ""
        }
        return item.name ?: ""
    }

    /**
     * Tooltip text uses the current language and falls back to en_us when that is missing or
     * blank; nothing is drawn if both are blank. DlcTextFormatter wraps the text at 240 pixels.
     */
    private fun renderItemTooltip(guiGraphics: GuiGraphics, item: DlcServerItem?) {
        if (item == null || item.tips == null) {
            return
        }
        val tips = item.tips
        if (tips == null || tips.isEmpty()) {
            return
        }
        val lang: String? = CrossPlatformRuntime.languageCode()
        var tip: String? = tips[lang]
        if (tip == null || tip.isBlank()) {
            tip = tips.getOrDefault("en_us", "")
        }
        if (tip == null || tip.isBlank()) {
            return
        }
        val lines = DlcTextFormatter.splitMultiline(font, tip, 240)
        guiGraphics.renderTooltip(font, lines, 0, 0)
    }

    /**
     * Only the vertical position is tested, so hovering anywhere across a row counts. Both edges
     * are inclusive, so a boundary pixel matches two rows, and in renderDlcTab the later row wins.
     */
    private fun isRowHovered(rowY: Int): Boolean {
        return lastMouseY >= rowY && lastMouseY <= rowY + ROW_HEIGHT
    }

    /**
     * Thumb height is proportional to visible/total but at least 20. Its top moves linearly from
     * top to bottom - barHeight as scroll goes from 0 to maxScroll. Example: track 200, 9 of 30
     * rows, scroll 7 of 21 gives barHeight 60 and y = top + 140 * 7 / 21 = top + 46. Nothing is
     * drawn when every row fits.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        total: Int,
        visible: Int,
        maxScroll: Int,
        scroll: Int
    ) {
        if (total <= visible) {
            return
        }
        val barLeft = width - 20
        val barRight = barLeft + 6
        val barHeight = max(20, (bottom - top) * visible / max(1, total))
        val track = bottom - top
        val y = top + (track - barHeight) * scroll / max(1, maxScroll)
        guiGraphics.fill(barLeft, top, barRight, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.fill(barLeft, y, barRight, y + barHeight, 0xFF9B9B9B.toInt())
    }

    /**
     * Starts a drag only when the press lands on the thumb, located with the same formulas as
     * drawScrollBar. The grab offset is stored so later updates keep that point under the cursor.
     */
    private fun startDlcScrollDrag(
        mouseX: Double,
        mouseY: Double,
        top: Int,
        bottom: Int,
        total: Int,
        visible: Int,
        maxScroll: Int
    ): Boolean {
        if (total <= visible) {
            return false
        }
        val barLeft = width - 20
        val barRight = barLeft + 6
        val track = bottom - top
        val barHeight = max(20, track * visible / max(1, total))
        val y = top + (track - barHeight) * scrollIndex / max(1, maxScroll)
        if (mouseX < barLeft || mouseX > barRight || mouseY < y || mouseY > y + barHeight) {
            return false
        }
        draggingDlcScroll = true
        dlcScrollDragOffset = (mouseY - y).toInt()
        return true
    }

    /**
     * Maps the thumb's top, clamped to the track, back to a scroll index. Example: top 34, bottom
     * 234, barHeight 60 and maxScroll 21 give maxY 174. A thumb top at 104 gives ratio 70 / 140 =
     * 0.5, and roundToInt turns 10.5 into scrollIndex 11.
     */
    private fun updateDlcScrollFromDrag(
        mouseY: Double,
        top: Int,
        bottom: Int,
        total: Int,
        visible: Int,
        maxScroll: Int
    ) {
        // With nothing to scroll, the index resets to 0.
        if (total <= visible || maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        val track = bottom - top
        val barHeight = max(20, track * visible / max(1, total))
        val maxY = bottom - barHeight
        val y = max(top.toDouble(), min(maxY.toDouble(), mouseY - dlcScrollDragOffset)).toInt()
        val ratio = (y - top).toDouble() / max(1, maxY - top).toDouble()
        scrollIndex = max(0, min(maxScroll, (ratio * maxScroll).roundToInt()))
    }

    /**
     * A row is either a header with a label and no item, or an item with no label; the private
     * constructor and the two factories allow only these pairs.
     */
    private class DisplayEntry private constructor(
        @JvmField val header: Boolean,
        @JvmField val label: Component?,
        @JvmField val item: DlcServerItem?
    ) {
        companion object {
            fun header(label: Component): DisplayEntry {
                return DisplayEntry(true, label, null)
            }

            fun item(item: DlcServerItem): DisplayEntry {
                return DisplayEntry(false, null, item)
            }
        }
    }

    companion object {
        /**
         * ROW_HEIGHT drives row spacing, toggle centring, hover tests and scroll math alike.
         */
        private const val ROW_HEIGHT = 22
        private const val FILTER_TAB_HEIGHT = 18
        private const val FILTER_TAB_GAP = 6

        /**
         * Gives the canonical form used for every identifier comparison: trimmed and lowercased
         * with Locale.ROOT, with null as an empty string. Blank results are kept out of the preset
         * id sets.
         */
        private fun normalizeServerIdentifier(identifier: String?): String {
            if (identifier == null) {
                return ""
            }
            return identifier.trim().lowercase(Locale.ROOT)
        }
    }
}
