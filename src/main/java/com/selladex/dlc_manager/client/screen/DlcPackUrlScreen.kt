/*
 * A modal screen takes a URL, downloads it into the "pack" folder under the DLC root on a
 * background thread, and then hands the saved file to the parent manager screen for import. The
 * worker thread writes progress, status and byte counts to volatile fields, and the render thread
 * reads them each frame. Completion, failure and cancellation are posted back through
 * Minecraft.execute, so widget changes and screen switches happen on the client thread. Cancelling
 * only sets a flag, which the download service reads through the predicate passed in
 * downloadToDir. init rebuilds the widgets and, if a download is running, switches them back into
 * download mode.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcPackUrlScreen(private val parent: DlcPackManagerScreen) :
    Screen(Component.translatable("dlc_manager.pack.import_url_title")) {
    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null

    /**
     * Set on the client thread when a download starts and cleared only inside the execute
     * callbacks. render, init, Esc handling and onClose all branch on it.
     */
    @Volatile
    private var downloading = false

    /**
     * Written on the client thread by cancelDownload and read on the download thread through the
     * cancel predicate, which is why it is volatile.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * A fraction written by the progress callback, for example 512 of 2048 bytes gives 0.25.
     */
    @Volatile
    private var progress = 0f

    @Volatile
    private var errorText: String? = null

    @Volatile
    private var statusText: String? = null

    /**
     * Zero means the total size is unknown, and the percentage label then shows 0%.
     */
    @Volatile
    private var totalBytes = 0L

    @Volatile
    private var downloadedBytes = 0L
    /**
     * Keeps the URL text across a resize, because init creates a new EditBox each time.
     */
    private var urlValue = ""

    override fun init() {
        // The width is capped at 320 and keeps a 20 px margin on each side in narrow windows, for
        // example a window width of 300 gives a field 260 wide at x 20.
        val fieldWidth = min(320, this.width - 40)
        val fieldHeight = 18
        val fieldX = this.width / 2 - fieldWidth / 2
        val fieldY = this.height / 2 - 20
        val field = EditBox(this.font, fieldX, fieldY, fieldWidth, fieldHeight, Component.empty())
        // The length limit is lifted so that long URLs are not cut off.
        field.setMaxLength(Int.MAX_VALUE)
        field.isFocused = true
        field.value = urlValue
        urlField = field
        this.addRenderableWidget(field)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // Three 90 px buttons with 10 px gaps, centred. For a width of 400: left is 55, centre is
        // 155 and right is 255.
        val leftX = this.width / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = this.width / 2 - buttonWidth / 2
        val rightX = this.width / 2 + buttonWidth / 2 + 10
        // When init runs during a download, such as after a resize, the cancel button takes the
        // centre slot left by the hidden paste button.
        val downloadX = if (downloading) centerX else leftX
        downloadButton =
            this.addRenderableWidget<Button>(Button.builder(Component.translatable("dlc_manager.update.url_download")) {
                // One button both starts and cancels, depending on the state at the time of the
                // click.
                if (downloading) {
                    cancelDownload()
                } else {
                    startDownload()
                }
            }.bounds(downloadX, buttonY, buttonWidth, buttonHeight).build())
        pasteButton = this.addRenderableWidget<Button>(
            Button.builder(
                Component.translatable("dlc_manager.update.url_paste")
            ) { this.pasteClipboard() }
                .bounds(centerX, buttonY, buttonWidth, buttonHeight)
                .build()
        )
        backButton =
            this.addRenderableWidget<Button>(Button.builder(Component.translatable("dlc_manager.pack.back")) {
                Minecraft.getInstance().setScreen(parent)
            }.bounds(rightX, buttonY, buttonWidth, buttonHeight).build())

        // New widgets start in idle mode, so download mode is applied again here.
        if (downloading) {
            setButtonsForDownload()
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.width / 2
        // While downloading, only the title, status, bar and percentage are drawn, with no prompt
        // and no error line.
        if (downloading) {
            renderDownloadProgress(guiGraphics, centerX)
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
            return
        }

        var y = this.height / 2 - 80
        guiGraphics.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.drawCenteredString(
            this.font, Component.translatable("dlc_manager.pack.url_prompt"), centerX, y, 0xC8C8C8
        )

        if (!errorText.isNullOrBlank()) {
            guiGraphics.drawCenteredString(this.font, errorText ?: "", centerX, this.height / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderDownloadProgress(guiGraphics: GuiGraphics, centerX: Int) {
        var y = this.height / 2 - 44
        guiGraphics.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF)
        y += 24
        guiGraphics.drawCenteredString(this.font, statusText ?: "", centerX, y, 0xE6E6E6)
        y += 18
        drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
        val percent = if (totalBytes > 0) {
            // The progress is clamped to the range 0 to 1 before rounding, for example 0.456 shows
            // as 46%.
            round(max(0f, min(1f, progress)) * 100f).toInt()
        } else 0
        guiGraphics.drawCenteredString(this.font, "$percent%", centerX, y + 14, 0xC8C8C8)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val field = urlField
        // The URL field gets key events first, and the screen's default handling runs only if the
        // field does not use them.
        if (field != null && field.keyPressed(keyCode, scanCode, modifiers)) {
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val field = urlField
        if (field != null && field.charTyped(codePoint, modifiers)) {
            return true
        }
        return super.charTyped(codePoint, modifiers)
    }

    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        // super.resize rebuilds the widgets through init, so the text is saved first and written
        // back to the new field afterwards.
        urlField?.let { urlValue = it.value }
        super.resize(minecraft, width, height)
        urlField?.let { it.value = urlValue }
    }

    private fun pasteClipboard() {
        val clipboard = Minecraft.getInstance().keyboardHandler.clipboard
        if (clipboard != null) {
            // The trimmed clipboard text replaces the whole field rather than being inserted at
            // the cursor.
            urlField?.value = clipboard.trim()
        }
    }

    private fun startDownload() {
        if (downloading) {
            return
        }
        // A missing field counts as empty, and a blank URL only sets an error message.
        val url = urlField?.value?.trim() ?: ""
        if (url.isBlank()) {
            errorText = Component.translatable("dlc_manager.update.url_empty").string
            return
        }

        // State is reset before the thread starts, so the first frame shows a 0% bar and no old
        // error.
        downloading = true
        cancelRequested = false
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = Component.translatable("dlc_manager.pack.url_downloading").string
        setButtonsForDownload()

        // The download runs on its own named thread so the client keeps rendering while bytes
        // arrive.
        Thread({
            var downloaded: Path? = null
            try {
                val outputDir = DlcPaths.dlcRoot().resolve("pack")
                val file = downloadToDir(url, outputDir)
                downloaded = file
                // On the client thread, downloading is cleared first, then the parent screen is
                // shown, and then the parent imports the file.
                Minecraft.getInstance().execute {
                    downloading = false
                    Minecraft.getInstance().setScreen(parent)
                    parent.importDownloadedPack(file)
                }
            } catch (e: DlcDownloadService.DownloadCanceledException) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {
                    }
                }
                Minecraft.getInstance().execute {
                    errorText = Component.translatable("dlc_manager.pack.url_canceled").string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            } catch (ex: Exception) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {
                    }
                }
                // Exceptions without a message fall back to a fixed text, which is passed as an
                // argument to the translated failure message.
                val msg = ex.message ?: "download failed"
                Minecraft.getInstance().execute {
                    errorText = Component.translatable("dlc_manager.update.url_failed", msg).string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-pack-url-download").start()
    }

    private fun cancelDownload() {
        if (!downloading) {
            return
        }
        // Cancelling only sets the flag, and the worker stops once the service checks it. The
        // button is disabled so it cannot be pressed again.
        cancelRequested = true
        statusText = Component.translatable("dlc_manager.pack.canceling").string
        downloadButton?.active = false
        downloadButton?.message = Component.translatable("dlc_manager.pack.canceling")
    }

    @Throws(IOException::class)
    private fun downloadToDir(url: String, outputDir: Path): Path {
        Files.createDirectories(outputDir)
        // The name comes first from the service's suggestion, then from the sanitised URL file
        // name, and then from "pack.zip". A name without ".zip" gets it appended, so "mods"
        // becomes "mods.zip", while "Pack.ZIP" stays as it is because the check is on the
        // lowercased name.
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
        }
        if (fileName.isNullOrBlank()) {
            fileName = "pack.zip"
        } else if (!fileName.lowercase().endsWith(".zip")) {
            fileName = "$fileName.zip"
        }

        // A unique name keeps an existing file in the pack folder from being overwritten.
        fileName = uniqueFileName(outputDir, fileName)
        totalBytes = 0L
        downloadedBytes = 0L
        return DlcDownloadService.download(
            url, outputDir, fileName,
            { downloaded, total ->
                statusText = Component.translatable("dlc_manager.pack.url_downloading").string
                // Only volatile fields are written here, and render reads them on the client
                // thread.
                downloadedBytes = downloaded
                totalBytes = total
                progress = if (total > 0) downloaded.toFloat() / total else 0f
            },
            { cancelRequested }
        )
    }

    // Appends "-N" before the extension until the name is free in the directory.
    private fun uniqueFileName(dir: Path, fileName: String): String {
        if (!Files.exists(dir.resolve(fileName))) {
            return fileName
        }
        // Requiring dot > 0 means a name that starts with a dot has no extension, so ".zip"
        // becomes ".zip-1". For "pack.zip" the candidates are "pack-1.zip", then "pack-2.zip".
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        for (i in 1..9999) {
            val candidate = "$base-$i$ext"
            if (!Files.exists(dir.resolve(candidate))) {
                return candidate
            }
        }
        // Once all 9999 numbered names are taken, a nanoTime suffix is returned without checking
        // whether that name exists.
        return "$base-${System.nanoTime()}$ext"
    }

    /**
     * Restores the idle layout after a cancel or failure: the Download label comes back, and every
     * widget is made visible and set to the given active state.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.active = active
        downloadButton?.message = Component.translatable("dlc_manager.update.url_download")
        downloadButton?.visible = true
        urlField?.visible = true
        pasteButton?.active = active
        pasteButton?.visible = true
        backButton?.active = active
        backButton?.visible = true
    }

    /**
     * The URL field and paste button are hidden, the back button stays visible but disabled, and
     * the download button shows Cancel, or a disabled Canceling once a cancel has been requested.
     */
    private fun setButtonsForDownload() {
        downloadButton?.active = !cancelRequested
        downloadButton?.message =
            if (cancelRequested) Component.translatable("dlc_manager.pack.canceling") else Component.translatable("dlc_manager.pack.cancel")
        downloadButton?.visible = true
        urlField?.visible = false
        pasteButton?.active = false
        pasteButton?.visible = false
        backButton?.active = false
        backButton?.visible = true
    }

    /**
     * Esc cannot close the screen during a download, and onClose also does nothing until the
     * download finishes.
     */
    override fun shouldCloseOnEsc(): Boolean {
        return !downloading
    }

    override fun onClose() {
        if (!downloading) {
            Minecraft.getInstance().setScreen(parent)
        }
    }

    private fun drawProgressBar(
        guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float
    ) {
        // The filled width uses the clamped progress, for example a width of 240 at 0.25 fills 60
        // px over the dark background.
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50.toInt())
    }
}
