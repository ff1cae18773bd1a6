/*
 * Routes client-side update UI requests to screens, using DlcUpdateRuntime for the session's
 * prompted flag, the pending title-screen prompt and whether the update manager is enabled.
 * tryShowFromTitle takes a candidate from the runtime and passes it to showPrompt with skipping
 * allowed. showPrompt records the prompt as shown before it replaces the current screen.
 * openUpdateManager does nothing while the manager is disabled.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * 客户端更新系统的入口工具。
 */
object DlcUpdateClient {
    /**
     * 仅在标题界面弹出可用的数据包更新提示。
     *
     * @param parent 用于关闭弹窗后返回的父界面
     * @return 如果成功打开提示界面则返回 `true`，否则返回 `false`
     */
    @JvmStatic
    fun tryShowFromTitle(parent: Screen?): Boolean {
        // A null candidate returns false before any screen change, so the title screen stays in
        // place.
        val prompt = DlcUpdateRuntime.pollTitlePromptCandidate() ?: return false
        showPrompt(parent, prompt, true)
        return true
    }

    /**
     * 判断当前运行时是否已经执行过更新提示流程。
     *
     * @return 如果当前会话已经提示过更新则返回 `true`，否则返回 `false`
     */
    @JvmStatic
    fun isPrompted(): Boolean = DlcUpdateRuntime.isPrompted()

    /**
     * 标记当前更新提示状态已经被处理。
     */
    @JvmStatic
    fun markPrompted() {
        DlcUpdateRuntime.markPrompted()
    }

    /**
     * 在客户端显示数据包更新提示界面。
     *
     * @param parent 用于取消或关闭弹窗后返回的父界面
     * @param result 需要展示给用户的更新检查结果
     * @param allowSkipThisUpdate 是否允许用户在当前提示中跳过本轮更新
     */
    @JvmStatic
    @JvmOverloads
    fun showPrompt(parent: Screen?, result: DlcUpdateService.UpdateCheckResult?, allowSkipThisUpdate: Boolean = false) {
        // The flag is set on every call, including prompts opened outside the title-screen path,
        // so later isPrompted checks report true.
        DlcUpdateRuntime.markPrompted()
        Minecraft.getInstance().setScreen(DlcUpdatePromptScreen(parent, result, allowSkipThisUpdate))
    }

    /**
     * 打开数据包更新管理界面。
     *
     * @param parent 用于返回的父界面
     */
    @JvmStatic
    fun openUpdateManager(parent: Screen?) {
        if (!DlcUpdateRuntime.isUpdateManagerEnabled()) {
            return
        }
        Minecraft.getInstance().setScreen(DlcUpdateManagerScreen(parent))
    }
}
