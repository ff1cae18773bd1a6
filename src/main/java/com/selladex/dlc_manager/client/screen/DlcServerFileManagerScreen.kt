/*
 * Shows the folders and files on the remote server described by entry, and lets the user move
 * between folders, upload a local file or folder, save an entry to disk, and delete one after two
 * confirmations. Each network call goes through DlcServerConnection inside a CompletableFuture.
 * Each completion hands its result back to the client thread with Minecraft.execute before it
 * changes any screen field. The loading flag marks a running request, and refresh holds back
 * through refreshPending while the flag is set. listedPath records which folder the entries came
 * from, so open, save and delete build remote paths from it rather than from the editable field.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerFileEntry

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is the screen that Back restores. entry is passed unchanged to every DlcServerConnection
 * call.
 */
class DlcServerFileManagerScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.server.files_title")) {
    /**
     * Path sent with the next listing request. Its text can differ from listedPath until a refresh
     * succeeds.
     */
    private var pathField: EditBox? = null
    private var entries: MutableList<DlcServerFileEntry> = ArrayList()
    /**
     * Index of the first visible row. refresh leaves it unchanged, so renderList clamps it when a
     * new listing is shorter.
     */
    private var scrollIndex = 0
    /**
     * -1 means nothing is selected. Each successful listing resets it to -1.
     */
    private var selectedIndex = -1
    /**
     * Row and time of the last single click, kept so that a second click on the same row can be
     * detected as a double click.
     */
    private var lastClickIndex = -1
    private var lastClickTime = 0L
    private var refreshButton: Button? = null
    private var upButton: Button? = null
    private var uploadButton: Button? = null
    private var saveButton: Button? = null
    private var deleteButton: Button? = null
    private var backButton: Button? = null
    /**
     * Set while a list, upload, save or delete request runs. It shows the loading line, and
     * refresh checks it.
     */
    private var loading = false
    /** A refresh asked for while another request was running, done when that one ends. */
    private var refreshPending = false
    /** The path whose listing [entries] holds; selected entries' paths are built from it. */
    private var listedPath = ""
    /**
     * Set when a press lands on the scrollbar thumb. Drag events then go to updateScrollFromDrag
     * until the button is released.
     */
    private var draggingScroll = false
    /**
     * Pixel distance from the thumb's top to the point grabbed, so the thumb does not jump to the
     * cursor when a drag starts.
     */
    private var scrollDragOffset = 0

    /**
     * Runs each time the screen is shown or resized. It rebuilds every widget and requests a
     * listing, and this also happens on return from the confirm dialogs.
     */
    override fun init() {
        val centerX = width / 2
        // The field is 120 pixels narrower than the screen, at least 160 pixels wide, and centred.
        var fieldWidth = width - 120
        if (fieldWidth < 160) fieldWidth = 160
        val field = EditBox(font, centerX - fieldWidth / 2, 36, fieldWidth, 20, Component.translatable("dlc_manager.server.files_path"))
        field.setMaxLength(512)
        // A new field keeps the path of the one it replaces.
        pathField?.let { field.value = it.value }
        pathField = field
        addRenderableWidget(field)

        val left = 24
        val right = width - 24
        val btnWidth = 90
        val btnHeight = 20
        val topButtonY = 62
        // The four top buttons share the width with equal gaps. At width 600 the span is 552 and
        // the gap is (552 - 360) / 5 = 38, so the buttons start at x 62, 190, 318 and 446. The gap
        // never drops below 6.
        var gap = (right - left - btnWidth * 4) / 5
        if (gap < 6) gap = 6
        val x = left + gap
        val refresh = Button.builder(Component.translatable("dlc_manager.server.files_refresh")) { refresh() }
            .bounds(x, topButtonY, btnWidth, btnHeight)
            .build()
        val delete = Button.builder(Component.translatable("dlc_manager.server.files_delete")) { confirmDelete() }
            .bounds(x + (btnWidth + gap), topButtonY, btnWidth, btnHeight)
            .build()
        val save = Button.builder(Component.translatable("dlc_manager.server.files_save")) { saveSelected() }
            .bounds(x + (btnWidth + gap) * 2, topButtonY, btnWidth, btnHeight)
            .build()
        val upload = Button.builder(Component.translatable("dlc_manager.server.files_upload")) { uploadFile() }
            .bounds(x + (btnWidth + gap) * 3, topButtonY, btnWidth, btnHeight)
            .build()

        val bottomY = height - 28
        val up = Button.builder(Component.translatable("dlc_manager.server.files_up")) { goUp() }
            .bounds(centerX - btnWidth - 6, bottomY, btnWidth, btnHeight)
            .build()
        val back = Button.builder(Component.translatable("gui.back")) { Minecraft.getInstance().setScreen(parent) }
            .bounds(centerX + 6, bottomY, btnWidth, btnHeight)
            .build()

        refreshButton = refresh
        upButton = up
        uploadButton = upload
        saveButton = save
        deleteButton = delete
        backButton = back
        addRenderableWidget(refresh)
        addRenderableWidget(up)
        addRenderableWidget(upload)
        addRenderableWidget(save)
        addRenderableWidget(delete)
        addRenderableWidget(back)
        // Sets the new Save button from any selection kept from before the rebuild.
        updateSelectionState()

        refresh()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, 16, 0xFFFFFF)
        pathField?.let {
            guiGraphics.drawString(font, Component.translatable("dlc_manager.server.files_path"), it.x, it.y - 10, 0xC8C8C8, false)
        }
        renderList(guiGraphics)
        if (loading) {
            val loadingText = Component.translatable("dlc_manager.server.files_loading")
            guiGraphics.drawCenteredString(font, loadingText, centerX, height - 62, 0xC8C8C8)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderList(graphics: GuiGraphics) {
        // The list runs from y 90 to height - 40. At height 240 that is 110 pixels, and 110 / 18
        // gives 6 visible rows, with at least 1 row on tiny screens.
        val listTop = 90
        val listBottom = height - 40
        val visibleCount = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = entries.size
        val maxScroll = max(0, totalLines - visibleCount)
        // A shorter listing can leave scrollIndex past the end. With 20 entries and 6 rows,
        // maxScroll is 14.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        for (i in entries.indices) {
            // Only rows from scrollIndex up to, but not including, scrollIndex + visibleCount are
            // drawn, and y advances only for drawn rows.
            if (i < scrollIndex || i >= scrollIndex + visibleCount) continue
            val entry = entries[i]
            val isSelected = i == selectedIndex
            // The selected row gets a translucent fill, inset 1 pixel at the top and 3 at the
            // bottom, and a 1-pixel white border drawn as four thin fills.
            if (isSelected) {
                val left = 24
                val right = width - 24
                val rowTop = y + 1
                val rowBottom = y + ROW_HEIGHT - 3
                graphics.fill(left, rowTop, right, rowBottom, 0x33222222)
                val outline = 0xFFFFFFFF.toInt()
                graphics.fill(left, rowTop, right, rowTop + 1, outline)
                graphics.fill(left, rowBottom - 1, right, rowBottom, outline)
                graphics.fill(left, rowTop, left + 1, rowBottom, outline)
                graphics.fill(right - 1, rowTop, right, rowBottom, outline)
            }
            val name = entry.name ?: ""
            // Folders get a trailing slash and blue text. A null name is drawn as empty text.
            val label = if (entry.dir) "$name/" else name
            val color = if (entry.dir) 0x6BA7FF else 0xE6E6E6
            graphics.drawString(font, label, 32, y + 4, color, false)
            // Sizes are drawn only for files, starting 90 pixels left of the right edge.
            if (!entry.dir) {
                val sizeStr = formatSize(entry.size)
                graphics.drawString(font, sizeStr, width - 90, y + 4, 0x9A9A9A, false)
            }
            y += ROW_HEIGHT
        }
        drawScrollBar(graphics, listTop, listBottom, totalLines, visibleCount, maxScroll)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val listTop = 90
        val listBottom = height - 40
        val visibleCount = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = max(0, entries.size - visibleCount)
        // The scrollbar lies inside the list area, so a press on the thumb is checked first,
        // before any row is selected.
        if (startScrollDrag(mouseX, mouseY, listTop, listBottom, entries.size, visibleCount, maxScroll)) {
            return true
        }
        // Clicks above or below the list go to super, so the path field and the buttons receive
        // them.
        if (mouseY < listTop || mouseY > listBottom) {
            return super.mouseClicked(mouseX, mouseY, button)
        }
        // Row index under the cursor, offset by the scroll position. A click on the lower edge can
        // land past the last row or the rows drawn, hence the bounds check.
        val index = ((mouseY - listTop) / ROW_HEIGHT).toInt() + scrollIndex
        // Example: with listTop 90, mouseY 130 and scrollIndex 3, (40 / 18) gives 2, so the click
        // selects row 5.
        if (index < 0 || index >= entries.size || index >= scrollIndex + visibleCount) return super.mouseClicked(mouseX, mouseY, button)
        val now = System.currentTimeMillis()
        // A second click on the same row within 250 ms opens it
        if (index == lastClickIndex && now - lastClickTime <= DlcListEntry.DOUBLE_CLICK_INTERVAL_MS) {
            selectedIndex = index
            openSelected()
            // Clearing the click record stops a third quick click from counting as another double
            // click. openSelected only acts when the row is a folder.
            lastClickIndex = -1
            lastClickTime = 0L
            return true
        }
        // A single click only selects the row and arms the double-click check. Save and Delete act
        // on this row.
        selectedIndex = index
        lastClickIndex = index
        lastClickTime = now
        updateSelectionState()
        return true
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // While the thumb is held, each drag event recomputes scrollIndex from the cursor. Any
        // other drag falls through to super.
        if (draggingScroll) {
            val listTop = 90
            val listBottom = height - 40
            val visibleCount = max(1, (listBottom - listTop) / ROW_HEIGHT)
            val maxScroll = max(0, entries.size - visibleCount)
            updateScrollFromDrag(mouseY, listTop, listBottom, entries.size, visibleCount, maxScroll)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Releasing the button ends a thumb drag wherever the cursor is.
        if (draggingScroll) {
            draggingScroll = false
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Returns whether the list used the wheel event.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        val listTop = 90
        val listBottom = height - 40
        // A wheel event outside the list, or over a list that fits on screen, is not used.
        if (mouseY < listTop || mouseY > listBottom) return false
        val visibleCount = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = max(0, entries.size - visibleCount)
        if (maxScroll <= 0) return false
        // Each event moves exactly one row, whatever its size. A positive delta moves toward the
        // top. The result is clamped to 0..maxScroll.
        val delta = if (vertical > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + delta))
        return true
    }

    private fun refresh() {
        // Only one listing request runs at a time. A call made while loading is set only records
        // refreshPending, and this method's own completion handler replays it.
        if (loading) {
            refreshPending = true
            return
        }
        loading = true
        // The path is read once, here, so the completion can record exactly the folder that was
        // listed.
        val path = pathField?.value?.trim() ?: ""
        // The listing runs on the common pool. whenComplete gets a null result both when
        // loadEntries returns null and when the future fails.
        CompletableFuture.supplyAsync { loadEntries(path) }
            .whenComplete { result, _ ->
                Minecraft.getInstance().execute {
                    loading = false
                    // A failed listing gives null, leaves the current entries on screen and puts
                    // their path back in the field.
                    if (result != null) {
                        // On success the list is replaced, the listed path is recorded and the
                        // selection is cleared, which disables Save.
                        entries = result
                        listedPath = path
                        selectedIndex = -1
                        updateSelectionState()
                    } else {
                        pathField?.value = listedPath
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.files_list_failed"),
                            Component.empty()
                        )
                    }
                    // The replayed refresh reads the field again, so it lists whatever path the
                    // field holds by then.
                    if (refreshPending) {
                        refreshPending = false
                        refresh()
                    }
                }
            }
    }

    /**
     * Any exception from listFiles becomes null, which refresh treats as failure.
     */
    private fun loadEntries(path: String): MutableList<DlcServerFileEntry>? {
        return try {
            DlcServerConnection.listFiles(entry, 10000, path)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Trims the field, turns backslashes into slashes, drops one trailing slash and cuts at the
     * last slash. For example 'maps/region/' becomes 'maps', and 'maps' or '/maps' become the
     * empty root. An empty field stays as it is and sends no request.
     */
    private fun goUp() {
        val field = pathField ?: return
        val value = field.value.trim()
        if (value.isEmpty()) return
        var normalized = value.replace("\\", "/")
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length - 1)
        val idx = normalized.lastIndexOf('/')
        if (idx <= 0) {
            field.value = ""
        } else {
            field.value = normalized.substring(0, idx)
        }
        refresh()
    }

    /**
     * Enters the selected folder and ignores files. The new path is built on listedPath rather
     * than on the field's text, so an edited but unrefreshed field does not change where a double
     * click leads.
     */
    private fun openSelected() {
        val selected = selectedEntry ?: return
        if (!selected.dir) return
        val name = selected.name ?: return
        val field = pathField ?: return
        field.value = listedChild(name)
        refresh()
    }

    /**
     * The picked path is placed under the field's current text by its own file name. For example,
     * base 'mods' and file 'a.jar' give 'mods/a.jar', and an empty base gives just 'a.jar'.
     */
    private fun uploadFile() {
        val file = DlcFilePicker.pickAnyFile(Component.translatable("dlc_manager.server.files_upload").string) ?: return
        val base = pathField?.value?.trim() ?: ""
        val target = if (base.isEmpty()) file.fileName.toString() else "$base/${file.fileName}"
        // A successful upload reloads the listing. A failure only shows a toast.
        loading = true
        CompletableFuture.supplyAsync { uploadPath(target, file) }
            .whenComplete { ok, _ ->
                Minecraft.getInstance().execute {
                    loading = false
                    if (ok == true) {
                        refresh()
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.files_upload_failed"),
                            Component.empty()
                        )
                    }
                }
            }
    }

    /**
     * Uploads one file, and any exception becomes false.
     */
    private fun upload(target: String, file: Path): Boolean {
        return try {
            DlcServerConnection.uploadFile(entry, 20000, target, file)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A source that does not exist fails at once. A source that is not a directory is uploaded
     * straight to target.
     */
    private fun uploadPath(target: String, source: Path): Boolean {
        return try {
            if (!Files.exists(source)) return false
            if (!Files.isDirectory(source)) {
                return upload(target, source)
            }
            // Uploads every file below the directory, keeping its relative path
            Files.walk(source).use { stream ->
                stream.filter { Files.isRegularFile(it) }.allMatch { file ->
                    val rel = source.relativize(file).toString().replace("\\", "/")
                    // Example: source /home/u/pack, file /home/u/pack/a/b.txt and target
                    // 'mods/pack' give 'mods/pack/a/b.txt'. allMatch stops at the first failed
                    // upload, so later files are not sent. It returns true for a folder that holds
                    // no regular files.
                    val path = if (target.isEmpty()) rel else "$target/$rel"
                    try {
                        upload(path, file)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The remote path comes from listedPath. A folder is offered as name.zip, and a file is
     * offered under its own name.
     */
    private fun saveSelected() {
        val selected = selectedEntry ?: return
        val name = selected.name ?: return
        val remotePath = listedChild(name)
        val defaultName = if (selected.dir) "$name.zip" else name
        val picked = DlcFilePicker.pickSaveFile(Component.translatable("dlc_manager.server.files_save").string, defaultName) ?: return
        // If the picked path is a directory, the default name goes inside it. For a folder, a
        // picked path without .zip becomes a sibling with .zip added, so /tmp/out becomes
        // /tmp/out.zip. A file is saved exactly where picked.
        val target = when {
            Files.isDirectory(picked) -> picked.resolve(defaultName)
            selected.dir -> if (picked.toString().endsWith(".zip")) picked else picked.resolveSibling("${picked.fileName}.zip")
            else -> picked
        }
        loading = true
        // Success and failure each show a toast, and the listing is not reloaded.
        CompletableFuture.supplyAsync { download(remotePath, target) }
            .whenComplete { success, _ ->
                Minecraft.getInstance().execute {
                    loading = false
                    if (success == true) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.files_save_success"),
                            Component.empty()
                        )
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.files_save_failed"),
                            Component.empty()
                        )
                    }
                }
            }
    }

    /**
     * Any exception from downloadFile becomes false, which is reported as a failed save.
     */
    private fun download(remotePath: String, target: Path): Boolean {
        return try {
            DlcServerConnection.downloadFile(entry, 20000, remotePath, target)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only Save follows the selection. Delete stays active, but confirmDelete returns early when
     * nothing is selected.
     */
    private fun updateSelectionState() {
        saveButton?.active = selectedEntry != null
    }

    /**
     * Deletion needs two confirm screens, and declining either one returns to this screen. The
     * entry object captured here is the one passed on to the second dialog and to deleteSelected.
     */
    private fun confirmDelete() {
        val selected = selectedEntry ?: return
        val title = Component.translatable("dlc_manager.server.files_delete")
        val msg = Component.translatable("dlc_manager.server.files_delete_confirm", selected.name)
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    if (confirmed) {
                        confirmDeleteAgain(selected)
                    } else {
                        Minecraft.getInstance().setScreen(this)
                    }
                },
                title,
                msg,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun confirmDeleteAgain(selected: DlcServerFileEntry) {
        val title = Component.translatable("dlc_manager.server.files_delete")
        val msg = Component.translatable("dlc_manager.server.files_delete_confirm_again", selected.name)
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    if (confirmed) {
                        // The delete request starts before setScreen brings this screen back. That
                        // re-runs init, whose refresh finds loading set and only records
                        // refreshPending.
                        deleteSelected(selected)
                        Minecraft.getInstance().setScreen(this)
                    } else {
                        Minecraft.getInstance().setScreen(this)
                    }
                },
                title,
                msg,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * The path is built from listedPath at the moment of deletion. A successful delete reloads the
     * listing, and a failed one shows a toast.
     */
    private fun deleteSelected(selected: DlcServerFileEntry) {
        val name = selected.name ?: return
        val target = listedChild(name)
        loading = true
        CompletableFuture.supplyAsync { deleteFile(target) }
            .whenComplete { ok, _ ->
                Minecraft.getInstance().execute {
                    loading = false
                    if (ok == true) {
                        refresh()
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.files_delete_failed"),
                            Component.empty()
                        )
                    }
                }
            }
    }

    /**
     * Any exception from deleteFile becomes false.
     */
    private fun deleteFile(path: String): Boolean {
        return try {
            DlcServerConnection.deleteFile(entry, 15000, path)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The remote path of an entry named [name] in the listed folder.
     */
    private fun listedChild(name: String): String = if (listedPath.isEmpty()) name else "$listedPath/$name"

    /**
     * Null when nothing is selected (-1) or when the index no longer fits the current list.
     */
    private val selectedEntry: DlcServerFileEntry?
        get() = if (selectedIndex in entries.indices) entries[selectedIndex] else null

    private fun drawScrollBar(graphics: GuiGraphics, listTop: Int, listBottom: Int, totalLines: Int, visibleCount: Int, maxScroll: Int) {
        // No bar is drawn when all rows fit on screen.
        if (totalLines <= visibleCount) return
        val barX = width - 20
        val barWidth = 6
        // The thumb's length follows the visible share of rows, and is at least 20 pixels. For 110
        // pixels and 6 of 20 rows it is 110 * 6 / 20 = 33.
        val barHeight = max(20, (listBottom - listTop) * visibleCount / max(1, totalLines))
        // The thumb top moves over the remaining 77 pixels in step with scrollIndex. At 7 of 14 it
        // sits at 90 + 77 * 7 / 14 = 128.
        val barY = listTop + (listBottom - listTop - barHeight) * scrollIndex / max(1, maxScroll)
        graphics.fill(barX, listTop, barX + barWidth, listBottom, 0xFF3B3B3B.toInt())
        graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    /**
     * Repeats the thumb math from drawScrollBar so the hit box matches what is drawn. Only the
     * thumb starts a drag, not the track.
     */
    private fun startScrollDrag(mouseX: Double, mouseY: Double, listTop: Int, listBottom: Int, totalLines: Int, visibleCount: Int, maxScroll: Int): Boolean {
        if (totalLines <= visibleCount) return false
        val barX = width - 20
        val barWidth = 6
        val barHeight = max(20, (listBottom - listTop) * visibleCount / max(1, totalLines))
        val barY = listTop + (listBottom - listTop - barHeight) * scrollIndex / max(1, maxScroll)
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < barY || mouseY > barY + barHeight) {
            return false
        }
        draggingScroll = true
        // With the thumb at 128 and a press at 140, the offset is 12.
        scrollDragOffset = (mouseY - barY).toInt()
        return true
    }

    private fun updateScrollFromDrag(mouseY: Double, listTop: Int, listBottom: Int, totalLines: Int, visibleCount: Int, maxScroll: Int) {
        if (totalLines <= visibleCount || maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        val barHeight = max(20, (listBottom - listTop) * visibleCount / max(1, totalLines))
        val maxY = listBottom - barHeight
        // The thumb top follows the cursor minus the grab offset, clamped to the track from
        // listTop to listBottom - barHeight.
        val barY = max(listTop.toDouble(), min(maxY.toDouble(), mouseY - scrollDragOffset)).toInt()
        val range = max(1, maxY - listTop)
        val ratio = (barY - listTop).toDouble() / range
        // Reverses the mapping in drawScrollBar. A thumb at 128 gives 38 / 77 ≈ 0.49, and times 14
        // that is 6.9, which rounds to row 7.
        scrollIndex = max(0, min(maxScroll, (ratio * maxScroll).roundToInt()))
    }

    private fun formatSize(size: Long): String {
        // Zero and negative sizes print nothing.
        if (size <= 0) return ""
        return when {
            // The limits are strict, so exactly 1024 prints '1024 B' and 1536 prints '1.5 KB'.
            // String.format uses the default locale, so the decimal mark can be a comma.
            size > 1024 * 1024 -> String.format("%.1f MB", size / 1024.0 / 1024.0)
            size > 1024 -> String.format("%.1f KB", size / 1024.0)
            else -> "$size B"
        }
    }

    companion object {
        /**
         * Pixel height of one list row, shared by drawing, click hit-testing and both kinds of
         * scrolling.
         */
        private const val ROW_HEIGHT = 18
    }
}
