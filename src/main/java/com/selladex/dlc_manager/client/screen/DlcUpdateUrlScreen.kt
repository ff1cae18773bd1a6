/*
 * Lets the player paste or type a link to an update archive, downloads it into the update
 * directory on a worker thread, then validates and imports it. After that it opens the update
 * prompt when updates are pending, or returns to the parent with a toast. Download progress
 * reaches render through volatile fields. Every outcome is posted back with Minecraft.execute
 * before it touches widgets or screens. A separate re-apply path goes through a confirmation
 * screen, a pack guard, a worker thread wrapped in a pack session, and a result handler.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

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
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is where Back, an import with no pending updates, and every result screen lead; it may be
 * null.
 */
class DlcUpdateUrlScreen(
    private val parent: Screen?,
) : Screen(Component.translatable("dlc_manager.update.import_url_title")) {

    /**
     * init builds fresh widgets each time, so these references hold the latest instances and stay
     * null until the first init.
     */
    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null

    /**
     * These are written by the download thread and its progress callback, and read by render and
     * the close checks on the client thread, so they are volatile to keep each write visible.
     */
    @Volatile private var downloading = false
    @Volatile private var progress = 0f
    @Volatile private var errorText: String? = null
    @Volatile private var statusText: String? = null
    @Volatile private var totalBytes = 0L
    @Volatile private var downloadedBytes = 0L
    /**
     * Holds the field text across a resize, because init builds a new EditBox and fills it from
     * this value.
     */
    private var urlValue: String = ""
    /**
     * Changed only through setApplyingUpdates, which also toggles the buttons; it is true while an
     * update chain is being applied.
     */
    private var applyingUpdates = false

    override fun init() {
        // The field is at most 320 wide and keeps 20 pixels of margin on each side of narrow
        // screens; for a width of 300 it becomes 260.
        val fieldWidth = min(320, width - 40)
        val fieldHeight = 18
        val fieldX = width / 2 - fieldWidth / 2
        val fieldY = height / 2 - 20
        urlField = EditBox(font, fieldX, fieldY, fieldWidth, fieldHeight, Component.empty()).apply {
            // With no length cap, long links are not cut off.
            setMaxLength(Integer.MAX_VALUE)
            setFocused(true)
            value = urlValue
        }
        addRenderableWidget(urlField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // The three 90-wide buttons sit 10 apart around the centre; for a width of 400, leftX is
        // 55, centerX is 155 and rightX is 255.
        val leftX = width / 2 - buttonWidth - 10 - buttonWidth / 2
        val centerX = width / 2 - buttonWidth / 2
        val rightX = width / 2 + buttonWidth / 2 + 10

        downloadButton = Button.builder(Component.translatable("dlc_manager.update.url_download")) {
            startDownload()
        }.bounds(leftX, buttonY, buttonWidth, buttonHeight).build()

        pasteButton = Button.builder(Component.translatable("dlc_manager.update.url_paste")) {
            pasteClipboard()
        }.bounds(centerX, buttonY, buttonWidth, buttonHeight).build()

        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(rightX, buttonY, buttonWidth, buttonHeight).build()

        addRenderableWidget(downloadButton!!)
        addRenderableWidget(pasteButton!!)
        addRenderableWidget(backButton!!)
        // A resize during a download or an apply keeps the new buttons disabled.
        setButtonsActive(!downloading && !applyingUpdates)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = width / 2
        var y = height / 2 - 80
        guiGraphics.drawCenteredString(font, title, centerX, y, 0xFFFFFF)
        y += 18

        guiGraphics.drawCenteredString(
            font,
            Component.translatable("dlc_manager.update.url_prompt"),
            centerX,
            y,
            0xC8C8C8,
        )

        // While a download runs, the status, bar and percentage take the place of the error line;
        // the error is drawn only when idle and not blank.
        if (downloading) {
            val barY = height / 2 + 60
            val status = statusText ?: ""
            guiGraphics.drawCenteredString(font, status, centerX, barY - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress)
            // With an unknown total the label reads 0%; with 512 of 2048 bytes, progress is 0.25
            // and the label reads 25%.
            val percentValue = if (totalBytes > 0L) {
                val percent = max(0f, min(1f, progress)) * 100f
                round(percent).toInt()
            } else {
                0
            }
            guiGraphics.drawCenteredString(
                font,
                "$percentValue%",
                centerX,
                barY + 10,
                0xC8C8C8,
            )
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.drawCenteredString(font, errorText ?: "", centerX, height / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val field = urlField
        // The URL field gets the first chance at each key; only keys it does not consume reach the
        // default screen handling.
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

    /**
     * Screen.resize rebuilds the widgets through init, so the current text is saved first and
     * written back into the new field afterwards.
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        val field = urlField
        if (field != null) {
            urlValue = field.value
        }
        super.resize(minecraft, width, height)
        urlField?.value = urlValue
    }

    /**
     * The clipboard text is trimmed; a null clipboard leaves the field unchanged.
     */
    private fun pasteClipboard() {
        val clipboard = Minecraft.getInstance().keyboardHandler.clipboard
        if (clipboard != null) {
            urlField?.value = clipboard.trim()
        }
    }

    private fun startDownload() {
        // A second click while a download runs is ignored.
        if (downloading) {
            return
        }
        val url = urlField?.value?.trim().orEmpty()
        // A blank link only shows an error; no thread starts and the buttons stay enabled.
        if (url.isBlank()) {
            errorText = Component.translatable("dlc_manager.update.url_empty").string
            return
        }

        // State is reset and the buttons disabled before the thread starts, so render shows an
        // empty bar at once and neither a second download nor Back can be triggered.
        downloading = true
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = Component.translatable("dlc_manager.update.url_downloading").string
        setButtonsActive(false)

        // The download, validation and import run off the client thread; each branch posts its UI
        // changes back through execute.
        Thread({
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                // A null path from the download service becomes an exception, so the catch block
                // reports it like any other failure.
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                // An invalid archive is deleted, and its validation message appears both as a
                // toast and as the error line.
                if (!validation.isValid) {
                    Files.deleteIfExists(downloaded)
                    Minecraft.getInstance().execute {
                        val message = DlcUpdateService.toImportValidationComponent(validation)
                        showToast(Component.translatable("dlc_manager.update.manager_title"), message)
                        errorText = message.string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }
                val imported = DlcUpdateService.importUpdatePackage(downloaded)
                // A false import result is reported as a missing DLC root.
                if (!imported) {
                    Minecraft.getInstance().execute {
                        showToast(
                            Component.translatable("dlc_manager.update.manager_title"),
                            Component.translatable("dlc_manager.update.dlc_root_missing"),
                        )
                        errorText = Component.translatable("dlc_manager.update.dlc_root_missing").string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }
                // The buttons stay disabled here because promptImportedUpdate always switches to
                // another screen.
                Minecraft.getInstance().execute {
                    downloading = false
                    promptImportedUpdate()
                }
            } catch (error: Exception) {
                // Removing the file is best effort; an IOException here is dropped so that the
                // original error is the one shown.
                try {
                    if (downloaded != null) {
                        Files.deleteIfExists(downloaded)
                    }
                } catch (_: IOException) {
                }
                val message = error.message ?: "download failed"
                Minecraft.getInstance().execute {
                    errorText = Component.translatable("dlc_manager.update.url_failed", message).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-update-url-download").start()
    }

    /**
     * Runs on the client thread after an import. checkForUpdates(true) decides between opening the
     * prompt for the new updates and showing a no-updates toast before returning to the parent.
     */
    private fun promptImportedUpdate() {
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            Minecraft.getInstance().setScreen(DlcUpdatePromptScreen(parent, check))
            return
        }
        showToast(
            Component.translatable("dlc_manager.update.manager_title"),
            Component.translatable("dlc_manager.update.no_updates"),
        )
        Minecraft.getInstance().setScreen(parent)
    }

    @Throws(IOException::class)
    private fun downloadToUpdateDir(url: String): Path? {
        // Without an update directory, the download fails before any request is made.
        val updateDir = DlcUpdateService.getUpdateDir() ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)
        // Names are tried in order: the service's suggestion, then the sanitized name extracted
        // from the URL, then update.zip. A .zip suffix is added unless the name already ends with
        // one in any case, so pack becomes pack.zip while Pack.ZIP is kept.
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
        }
        if (fileName.isNullOrBlank()) {
            fileName = "update.zip"
        } else {
            val lower = fileName.lowercase()
            if (!lower.endsWith(".zip")) {
                fileName = "$fileName.zip"
            }
        }
        totalBytes = 0L
        downloadedBytes = 0L
        // The callback runs on the download thread and only writes volatile fields; a total of
        // zero or less keeps progress at 0. The returned path may be null.
        return DlcDownloadService.download(
            url,
            updateDir,
            fileName,
            { downloaded, total ->
                statusText = Component.translatable("dlc_manager.update.url_downloading").string
                downloadedBytes = downloaded
                totalBytes = total
                progress = if (total > 0L) downloaded.toFloat() / total.toFloat() else 0f
            },
            null,
        )
    }

    /**
     * Resolves the chain from the old base and DLC versions to the new ones and turns it into
     * changelog text in the current language for the confirmation body.
     */
    private fun confirmReupdate(baseOld: String, dlcOld: String,
        baseNew: String, dlcNew: String) {
        val fetchChainTo = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld,
                baseNew, dlcNew, true)
        val chainDesc = DlcUpdateService.buildChangelogText(fetchChainTo,
                CrossPlatformRuntime.languageCode())
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, chainDesc)
    }

    private fun confirmReupdateNow(baseOld: String, dlcOld: String,
        baseNew: String, dlcNew: String, changelog: String) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val body = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew, changelog)
        // Confirming resolves the chain again and hands it to the pack guard, whose return screen
        // is parent or, when parent is null, this screen. The guard's callback supplies the pack
        // check and whether incompatible packs are uninstalled. Declining goes back to parent.
        Minecraft.getInstance().setScreen(ConfirmScreen({ confirmed ->
            if (confirmed) {
                val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                val returnScreen = parent ?: this
                DlcUpdatePackGuard.confirmBeforeUpdate(returnScreen,
                    chain) { packCheck, uninstallIncompatible ->
                    startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain,
                            packCheck, uninstallIncompatible)
                }
            } else {
                Minecraft.getInstance().setScreen(parent)
            }
        }, title, body,
            DlcConfirmUtil.confirmYes(),
            DlcConfirmUtil.confirmNo()))
    }

    /**
     * Applies the chain with no pack check and without uninstalling incompatible packs.
     */
    private fun startReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    private fun startReupdate(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean,
    ) {
        // An empty chain fails at once, without starting a thread or changing the buttons.
        if (chain.isEmpty()) {
            Minecraft.getInstance().setScreen(DlcUpdateResultScreen(parent, false,
                    Component.translatable("dlc_manager.update.failed")))
            return
        }
        // The buttons stay disabled and closing stays blocked until handleReupdateResult or the
        // error branch clears the flag on the client thread.
        setApplyingUpdates(true)
        val thread = Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(
                    DlcPaths.gameDir(),
                    DlcPaths.dlcRoot(),
                )
                // The pack session is prepared before the apply, so it can be finished on success
                // or restored on failure, including a null result.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.getInstance().execute { handleReupdateResult(result, null) }
            } catch (ex: Exception) {
                // The session is null when preparing it threw, so nothing is restored in that
                // case; a failure while restoring is attached to the original exception as
                // suppressed.
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreEx: Exception) {
                        ex.addSuppressed(restoreEx)
                    }
                }
                Minecraft.getInstance().execute {
                    setApplyingUpdates(false)
                    Minecraft.getInstance().setScreen(DlcUpdateResultScreen(parent, false,
                        Component.literal(ex.message ?: "Failed to apply update")))
                }
            }
        }, "dlc-update-url-apply")
        thread.start()
    }

    /**
     * Checks run in order: missing files, then failure, then downloads still needed after success,
     * then a plain success screen. When check is null, a fresh update check feeds the
     * missing-files screen.
     */
    private fun handleReupdateResult(result: DlcUpdateService.UpdateApplyResult?, check: DlcUpdateService.UpdateCheckResult?) {
        setApplyingUpdates(false)
        if (result != null && result.isMissing) {
            val missingCheck = check ?: DlcUpdateService.checkForUpdates(true)
            Minecraft.getInstance().setScreen(DlcUpdateMissingScreen(parent, missingCheck, result.missingPaths))
            return
        }
        if (result == null || !result.isSuccess) {
            Minecraft.getInstance().setScreen(DlcUpdateResultScreen(parent, false,
                    DlcUpdateService.toFailureComponent(result)))
            return
        }
        if (tryShowPostUpdateDownloads(result)) {
            return
        }
        // A scheduled helper gets the deferred-restart message instead of the success one.
        val message = if (result.isHelperScheduled) {
            Component.translatable("dlc_manager.update.deferred_restart")
        } else {
            Component.translatable("dlc_manager.update.success")
        }
        Minecraft.getInstance().setScreen(
            DlcUpdateResultScreen(parent, true, message))
    }

    private fun setApplyingUpdates(applying: Boolean) {
        applyingUpdates = applying
        setButtonsActive(!applying)
    }

    /**
     * Esc cannot close the screen while an update is being downloaded or applied.
     */
    override fun shouldCloseOnEsc(): Boolean {
        return !applyingUpdates && !downloading
    }

    /**
     * onClose is ignored while applyingUpdates or downloading is true, covering close paths other
     * than Esc as well.
     */
    override fun onClose() {
        if (applyingUpdates || downloading) {
            // Пока применяется обновление, экран не закрывается.
        } else {
            super.onClose()
        }
    }

    /**
     * Required downloads come before remote ones. The required screen receives parent and the
     * result, while the remote screen is given a ready success screen to open next. If an add is
     * flagged but nothing is missing, the next check or the plain result screen follows.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missingRequired = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missingRequired.isNotEmpty()) {
                Minecraft.getInstance().setScreen(DlcRequiredDownloadScreen(parent, missingRequired, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missingRemote = DlcRemoteManager.collectMissing()
            if (missingRemote.isNotEmpty()) {
                Minecraft.getInstance().setScreen(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missingRemote))
                return true
            }
        }
        return false
    }

    /**
     * Builds the same success or deferred-restart screen as the end of handleReupdateResult, with
     * a null result treated as not deferred.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val message = if (result != null && result.isHelperScheduled) {
            Component.translatable("dlc_manager.update.deferred_restart")
        } else {
            Component.translatable("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    /**
     * Shown through DlcScreenCompat's periodic notification helper on the client toast manager.
     */
    private fun showToast(title: Component, desc: Component) {
        val minecraft = Minecraft.getInstance()
        DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.toasts, title, desc)
    }

    /**
     * Null checks skip buttons that are not built yet; init calls this again so that rebuilt
     * buttons match the current state.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.active = active
        pasteButton?.active = active
        backButton?.active = active
    }

    private fun drawProgressBar(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float,
    ) {
        // Progress is clamped to 0..1, so a 240-wide bar at 0.25 fills 60 pixels. The track is
        // drawn first and the filled part over it, both as opaque ARGB colours.
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50.toInt())
    }
}
