/*
 * Builds the text for the mod's confirmation dialogs: conflict and dependency prompts, pack
 * precheck summaries, update apply, rollback and reapply prompts, bulk enable or disable prompts,
 * and per-item alarm tips. Most builders return translatable Components whose keys resolve through
 * the game's language files, with raw names passed through DlcTextFormatter.parse.
 * describePackBlockingPrecheck and buildBatchAlarmTip return plain Strings instead. Multi-entry
 * messages are combined by joinLines, one entry per line. The object holds no state, but
 * buildBatchAlarmTip reads the client language from the Minecraft instance, so it needs a running
 * client.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

object DlcConfirmUtil {
    /**
     * Returns an empty string for a null or empty list, and drops blank entries before joining, so
     * ["A", " ", "B"] becomes "A, B".
     */
    private fun joinNames(names: List<String>?): String {
        if (names == null || names.isEmpty()) return ""
        return names.filter { it.isNotBlank() }.joinToString(", ")
    }

    /**
     * Shows at most six values: eight values give the first six plus ", ...", while exactly six
     * get no ellipsis.
     */
    private fun joinLimited(values: List<String>): String {
        val max = 6
        val limited = values.subList(0, minOf(values.size, max)).joinToString(", ")
        return if (values.size <= max) limited else "$limited, ..."
    }

    /**
     * Null or blank versions are displayed as "1.0.0", and other values are trimmed.
     */
    private fun normalizeVersion(value: String?): String = if (value.isNullOrBlank()) "1.0.0" else value.trim()

    /**
     * Produces the old and new labels for the reapply prompt, keeping only the part that changed.
     * A blank new value falls back to the old one, so it counts as unchanged. For example, old
     * base "2.0" and DLC "1.1", with a blank new base and new DLC "1.2", give ["1.1", "1.2"].
     */
    private fun compactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?
    ): Array<String> {
        val oldBaseV = normalizeVersion(oldBase)
        val oldDlcV = normalizeVersion(oldDlc)
        val newBaseV = normalizeVersion(if (newBase.isNullOrBlank()) oldBaseV else newBase)
        val newDlcV = normalizeVersion(if (newDlc.isNullOrBlank()) oldDlcV else newDlc)
        val baseChanged = oldBaseV != newBaseV
        val dlcChanged = oldDlcV != newDlcV
        // When both parts changed, or neither did, both labels use the combined "base+dlc" form,
        // such as "2.0+1.1".
        return when {
            baseChanged && dlcChanged -> arrayOf("$oldBaseV+$oldDlcV", "$newBaseV+$newDlcV")
            baseChanged -> arrayOf(oldBaseV, newBaseV)
            dlcChanged -> arrayOf(oldDlcV, newDlcV)
            else -> arrayOf("$oldBaseV+$oldDlcV", "$newBaseV+$newDlcV")
        }
    }

    /**
     * The conflict word is appended as its own component, so only that word is styled dark red and
     * the translated prefix keeps its default style.
     */
    @JvmStatic
    fun buildConflictLine(left: String, right: String): Component = Component.translatable(
        "dlc_manager.batch.conflicts_line_prefix",
        DlcTextFormatter.parse(left),
        DlcTextFormatter.parse(right)
    ).append(Component.translatable("dlc_manager.conflict.word").withStyle(ChatFormatting.DARK_RED))

    @JvmStatic
    fun buildDependencyLine(item: String, dependency: String): Component = Component.translatable(
        "dlc_manager.batch.dependencies_line",
        DlcTextFormatter.parse(item),
        DlcTextFormatter.parse(dependency)
    )

    @JvmStatic
    fun buildConflictPromptMessage(list: String): Component = Component.translatable(
        "dlc_manager.conflict.prompt_prefix",
        DlcTextFormatter.parse(list)
    ).append(Component.translatable("dlc_manager.conflict.word").withStyle(ChatFormatting.DARK_RED))

    @JvmStatic
    fun buildConflictPromptMessage(names: List<String>?): Component = buildConflictPromptMessage(joinNames(names))

    @JvmStatic
    fun buildDependencyPromptMessage(list: String): Component = Component.translatable(
        "dlc_manager.dependency.prompt",
        DlcTextFormatter.parse(list)
    )

    @JvmStatic
    fun buildDependencyPromptMessage(names: List<String>?): Component = buildDependencyPromptMessage(joinNames(names))

    @JvmStatic
    fun buildConflictMessage(lines: List<DlcRuntimeState.ConflictLine>): Component {
        // Each side's raw name is first mapped to its display name, then each pair becomes one
        // conflict line.
        val parts = lines.map { line ->
            buildConflictLine(
                DlcDisplayNameUtil.resolveDisplayName(line.leftName),
                DlcDisplayNameUtil.resolveDisplayName(line.rightName)
            )
        }
        return joinLines(parts)
    }

    @JvmStatic
    fun buildDependencyMessage(lines: List<DlcRuntimeState.DependencyLine>): Component {
        val parts = lines.map { line ->
            buildDependencyLine(
                DlcDisplayNameUtil.resolveDisplayName(line.itemName),
                DlcDisplayNameUtil.resolveDisplayName(line.dependencyName)
            )
        }
        return joinLines(parts)
    }

    /**
     * Each incompatible pack becomes one row: its identifier, followed by its reasons in
     * parentheses separated by "; ". A null check produces no rows, so the key receives an empty
     * string.
     */
    fun buildPackUpdateIncompatibleConfirmMessage(check: DlcPackUpdateGuard.CheckResult?): Component {
        val rows = ArrayList<String>()
        if (check != null) {
            check.incompatiblePacks.forEach { status ->
                val reason = if (status.reasons.isNullOrEmpty()) "" else " (${status.reasons.joinToString("; ")})"
                rows.add("${status.identifier()}$reason")
            }
        }
        return Component.translatable(
            "dlc_manager.pack.update_incompatible_confirm",
            rows.joinToString("\n")
        )
    }

    /**
     * Adds one translated line for each non-empty precheck list, always in the same order, and
     * returns "unknown" when every list is empty. Calling .string resolves each line to plain text
     * in the current language.
     */
    @JvmStatic
    fun describePackBlockingPrecheck(precheck: DlcPackInstaller.PrecheckResult): String {
        val parts = ArrayList<String>()
        if (precheck.incompatibleVersions.isNotEmpty()) {
            parts.add(
                Component.translatable(
                    "dlc_manager.pack.incompatible_versions",
                    joinLimited(precheck.incompatibleVersions)
                ).string
            )
        }
        if (precheck.missingDependencies.isNotEmpty()) {
            parts.add(
                Component.translatable(
                    "dlc_manager.pack.missing_dependencies",
                    joinLimited(precheck.missingDependencies)
                ).string
            )
        }
        if (precheck.dlcToEnable.isNotEmpty()) {
            parts.add(Component.translatable("dlc_manager.pack.enable_dlc", joinLimited(precheck.dlcToEnable)).string)
        }
        if (precheck.presetsToEnable.isNotEmpty()) {
            parts.add(Component.translatable("dlc_manager.pack.enable_presets", joinLimited(precheck.presetsToEnable)).string)
        }
        if (precheck.dlcToDisable.isNotEmpty()) {
            parts.add(Component.translatable("dlc_manager.pack.disable_dlc", joinLimited(precheck.dlcToDisable)).string)
        }
        if (precheck.presetsToDisable.isNotEmpty()) {
            parts.add(Component.translatable("dlc_manager.pack.disable_presets", joinLimited(precheck.presetsToDisable)).string)
        }
        return if (parts.isNotEmpty()) parts.joinToString("\n") else "unknown"
    }

    @JvmStatic
    fun confirmYes(): Component = Component.translatable("dlc_manager.confirm_yes")

    @JvmStatic
    fun confirmNo(): Component = Component.translatable("dlc_manager.confirm_no")

    @JvmStatic
    fun buildUpdateManagerTitle(): Component = Component.translatable("dlc_manager.update.manager_title")

    @JvmStatic
    fun buildUpdateConfirmApplyMessage(): Component = Component.translatable("dlc_manager.update.confirm_apply")

    @JvmStatic
    fun buildUpdateConfirmRollbackMessage(targetVersion: String?): Component =
        Component.translatable("dlc_manager.update.confirm_rollback", targetVersion)

    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?
    ): Component {
        val versions = compactTransition(baseOld, dlcOld, baseNew, dlcNew)
        return Component.translatable("dlc_manager.update.confirm_reapply", versions[0], versions[1])
    }

    /**
     * Adds the changelog below the reapply prompt, after a blank line and a translated title,
     * rendered from markdown. A null or blank changelog returns the plain prompt.
     */
    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        changelog: String?
    ): Component {
        val base = buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew)
        if (changelog.isNullOrBlank()) {
            return base
        }
        return Component.empty()
            .append(base)
            .append("\n\n")
            .append(Component.translatable("dlc_manager.update.changelog_tooltip_title"))
            .append("\n")
            .append(DlcMarkdownRenderer.renderMarkdownComponent(changelog))
    }

    /**
     * With no filter label, the prompt uses the enable-all or disable-all key. Otherwise it uses
     * the "_type" key and passes the label as the argument.
     */
    @JvmStatic
    fun buildHeaderConfirmMessage(enable: Boolean, activeFilterLabel: Component?): Component {
        if (activeFilterLabel == null) {
            val key = if (enable) "dlc_manager.confirm.enable_all" else "dlc_manager.confirm.disable_all"
            return Component.translatable(key)
        }
        val key = if (enable) "dlc_manager.confirm.enable_all_type" else "dlc_manager.confirm.disable_all_type"
        return Component.translatable(key, activeFilterLabel)
    }

    /**
     * Writes each item's display name, followed by its tip on the next line when the tip is not
     * blank, with a blank line between items. A null or empty collection gives "".
     */
    @JvmStatic
    fun buildBatchAlarmTip(alarmItems: Collection<DlcItem>?): String {
        if (alarmItems.isNullOrEmpty()) return ""
        val result = StringBuilder()
        // The language code is read once, before the loop, and used for every item.
        val lang = Minecraft.getInstance().options.languageCode
        alarmItems.forEach { item ->
            if (result.isNotEmpty()) {
                result.append("\n\n")
            }
            result.append(DlcDisplayNameUtil.resolveDisplayName(item))
            val tip = resolveAlarmTip(item, lang)
            if (tip.isNotBlank()) {
                result.append("\n").append(tip)
            }
        }
        return result.toString()
    }

    /**
     * Puts a newline between entries, with none after the last one. An empty list gives an empty
     * component.
     */
    @JvmStatic
    fun joinLines(lines: List<Component>): MutableComponent {
        var result: MutableComponent = Component.empty()
        for (i in lines.indices) {
            if (i > 0) {
                result = result.append(Component.literal("\n"))
            }
            result = result.append(lines[i])
        }
        return result
    }

    /**
     * Looks up the tip in this order: the given language, then "en_us", then the first value in
     * the map's iteration order. A key that is present but maps to null yields "" and ends the
     * search there.
     */
    private fun resolveAlarmTip(item: DlcItem?, lang: String): String {
        if (item == null || item.tooltips.isEmpty()) {
            return ""
        }
        if (item.tooltips.containsKey(lang)) {
            return item.tooltips[lang] ?: ""
        }
        if (item.tooltips.containsKey("en_us")) {
            return item.tooltips["en_us"] ?: ""
        }
        return item.tooltips.values.firstOrNull() ?: ""
    }
}
