/*
 * Lets the user type or paste a URL, downloads that file on a background thread into the update
 * directory, checks it as an import package and then passes it to the server connection for
 * import. The worker thread reports progress through the volatile fields, which render reads each
 * frame. Every result that changes errorText, downloading or the buttons is posted back through
 * Minecraft.execute. The downloading flag blocks a second start, stops Esc from closing the screen
 * and keeps the three buttons disabled, even after init runs again on resize. On success the
 * screen returns to parent, refreshing it first when it is a DlcServerUpdateManagerScreen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcUpdateService

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 服务端更新包下载页面
 */
class DlcServerUpdateUrlScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : Screen(Component.translatable("dlc_manager.update.import_url_title")) {
    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null

    /**
     * The download thread and the client thread both write these state fields and render reads
     * them, so each one is volatile.
     */
    @Volatile
    private var downloading = false

    @Volatile
    private var progress = 0f

    @Volatile
    private var errorText: String? = null

    @Volatile
    private var statusText: String? = null

    @Volatile
    private var totalBytes = 0L

    @Volatile
    private var downloadedBytes = 0L

    /**
     * 初始化控件
     */
    override fun init() {
        // The field is at most 320 wide and keeps a 20-pixel margin on each side; with width 400
        // it is 320 wide and starts at x 40.
        val fieldWidth = min(320, width - 40)
        val fieldHeight = 18
        val fieldX = width / 2 - fieldWidth / 2
        val fieldY = height / 2 - 20
        val field = EditBox(font, fieldX, fieldY, fieldWidth, fieldHeight, Component.empty())
        // There is no length limit, so long URLs are not cut off.
        field.setMaxLength(Int.MAX_VALUE)
        field.isFocused = true
        // urlValue carries the typed text across the init call that resize triggers.
        field.value = urlValue
        urlField = field
        addRenderableWidget(field)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // Three 90-wide buttons are centred with 10-pixel gaps; with width 400, download starts at
        // 55, paste at 155 and back at 255.
        val startX = width / 2 - buttonWidth - 10 - buttonWidth / 2
        val pasteX = width / 2 - buttonWidth / 2
        val backX = width / 2 + buttonWidth / 2 + 10

        val download = Button.builder(Component.translatable("dlc_manager.update.url_download")) { startDownload() }
            .bounds(startX, buttonY, buttonWidth, buttonHeight)
            .build()
        val paste = Button.builder(Component.translatable("dlc_manager.update.url_paste")) { pasteClipboard() }
            .bounds(pasteX, buttonY, buttonWidth, buttonHeight)
            .build()
        val back = Button.builder(Component.translatable("gui.back")) {
            // Back returns to parent without touching download state, and it is disabled while a
            // download runs.
            Minecraft.getInstance().setScreen(parent)
        }.bounds(backX, buttonY, buttonWidth, buttonHeight)
            .build()

        downloadButton = download
        pasteButton = paste
        backButton = back
        addRenderableWidget(download)
        addRenderableWidget(paste)
        addRenderableWidget(back)
        // A resize during a download keeps the new buttons disabled.
        setButtonsActive(!downloading)
    }

    /**
     * 渲染页面
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        var y = height / 2 - 80
        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8)

        if (downloading) {
            val barY = height / 2 + 60
            // statusText is set in startDownload and set again by each progress callback.
            guiGraphics.drawCenteredString(font, statusText ?: "", centerX, barY - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress)
            // A percentage is shown only once the total size is known; progress 0.456 shows 46%,
            // and an unknown total shows 0%.
            val percent = if (totalBytes > 0L) {
                round(max(0f, min(1f, progress)) * 100f).toInt()
            } else {
                0
            }
            guiGraphics.drawCenteredString(font, "${percent}%", centerX, barY + 10, 0xC8C8C8)
        } else {
            // The value is read once so the volatile field cannot change between the blank check
            // and the draw.
            val error = errorText
            if (!error.isNullOrBlank()) {
                guiGraphics.drawCenteredString(font, error, centerX, height / 2 + 60, 0xFF6B6B)
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * 键盘输入处理
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val field = urlField
        // The URL field gets each key first, so editing keys reach it before the screen's own
        // handling such as Esc.
        if (field != null && field.keyPressed(keyCode, scanCode, modifiers)) {
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * 字符输入处理
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val field = urlField
        if (field != null && field.charTyped(codePoint, modifiers)) {
            return true
        }
        return super.charTyped(codePoint, modifiers)
    }

    /**
     * 调整窗口大小时保留输入内容
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        // The text is saved before super.resize rebuilds the widgets through init, then written
        // back into the new field.
        urlValue = urlField?.value ?: urlValue
        super.resize(minecraft, width, height)
        urlField?.value = urlValue
    }

    /**
     * 从剪贴板粘贴
     */
    private fun pasteClipboard() {
        val clip = Minecraft.getInstance().keyboardHandler.clipboard
        if (clip != null) {
            // The clipboard text is trimmed so surrounding whitespace does not end up in the URL.
            urlField?.value = clip.trim()
        }
    }

    /**
     * 开始下载更新包
     */
    private fun startDownload() {
        // Repeat clicks are ignored while a download is running.
        if (downloading) {
            return
        }
        val url = urlField?.value?.trim().orEmpty()
        // An empty or whitespace-only URL only sets an error and starts nothing.
        if (url.isBlank()) {
            errorText = Component.translatable("dlc_manager.update.url_empty").string
            return
        }
        // State is reset and the buttons are disabled on the client thread before the worker
        // starts, so render shows a fresh 0% bar at once.
        downloading = true
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = Component.translatable("dlc_manager.update.url_downloading").string
        downloadButton?.active = false
        pasteButton?.active = false
        backButton?.active = false

        Thread({
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                // A null path is turned into an exception so the catch block reports it like any
                // other failure.
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                // An invalid package is deleted and its validation message is shown, and the
                // screen stays open for another try.
                if (!validation.isValid) {
                    Files.deleteIfExists(downloaded)
                    Minecraft.getInstance().execute {
                        errorText = DlcUpdateService.toImportValidationComponent(validation).string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }
                // The import runs on the worker thread, with entry passed exactly as given, which
                // may be null.
                val imported = DlcServerConnection.importUpdatePackage(entry, 8000, downloaded)
                // UI changes after the import are posted to the client thread; on failure the
                // screen stays open with an error, and on success it closes.
                Minecraft.getInstance().execute {
                    downloading = false
                    setButtonsActive(true)
                    if (!imported) {
                        errorText = Component.translatable("dlc_manager.update.failed").string
                        return@execute
                    }
                    if (parent is DlcServerUpdateManagerScreen) {
                        parent.refreshData()
                    }
                    Minecraft.getInstance().setScreen(parent)
                }
            } catch (e: Exception) {
                // Any file written before the failure is removed, and a failed delete is ignored
                // so the error message below is still posted.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {
                        // 忽略删除失败
                    }
                }
                // An exception without a message falls back to a fixed text, shown through the
                // url_failed translation.
                val message = e.message ?: "download failed"
                Minecraft.getInstance().execute {
                    errorText = Component.translatable("dlc_manager.update.url_failed", message).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-server-update-url-download").start()
    }

    /**
     * 下载到更新目录
     */
    private fun downloadToUpdateDir(url: String): Path? {
        // Throws when no update directory is available, and the caller's catch turns that into the
        // error text.
        val updateDir = DlcUpdateService.getUpdateDir() ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)

        // The name comes from the download service first, then from the URL path, and otherwise is
        // update.zip. ".zip" is added only when the name lacks that ending in any letter case, so
        // "pack" becomes "pack.zip" and "Pack.ZIP" stays as it is.
        var fileName: String? = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            val parsed = DlcDownloadUtil.extractFileNameFromUrl(url)
            fileName = DlcDownloadUtil.sanitizeFileName(parsed)
        }
        if (fileName.isNullOrBlank()) {
            fileName = "update.zip"
        } else if (!fileName.lowercase(Locale.ROOT).endsWith(".zip")) {
            fileName += ".zip"
        }

        totalBytes = 0L
        downloadedBytes = 0L

        // The progress callback writes the volatile fields, and progress stays 0 while the total
        // is unknown; 512 done of 2048 total gives 0.25.
        return DlcDownloadService.download(url, updateDir, fileName, { done, total ->
            statusText = Component.translatable("dlc_manager.update.url_downloading").string
            downloadedBytes = done
            totalBytes = total
            progress = if (total > 0L) done.toFloat() / total else 0f
        }, null)
    }

    /**
     * Esc cannot close the screen while a download runs.
     */
    override fun shouldCloseOnEsc(): Boolean = !downloading

    /**
     * All three buttons are switched together, and the fields are null before the first init.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.active = active
        pasteButton?.active = active
        backButton?.active = active
    }

    private fun drawProgressBar(gfx: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        // Progress is clamped to 0..1 so the fill never leaves the track; a width of 240 at 0.5
        // fills 120 pixels over the dark background.
        val clamped = max(0f, min(1f, progress))
        val filled = (width * clamped).toInt()
        gfx.fill(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        gfx.fill(x, y, x + filled, y + height, 0xFF4CAF50.toInt())
    }

    /**
     * Holds the URL text between widget rebuilds, and starts empty.
     */
    private var urlValue: String = ""
}
