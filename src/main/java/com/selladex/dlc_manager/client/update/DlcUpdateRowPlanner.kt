package com.selladex.dlc_manager.client.update

/**
 * The rows of the update managers, newest first: applied updates (roll back to before them),
 * rolled-back ones (apply again), pending ones (apply), and on the client the mod's own
 * self-updates (the latest can be rolled back).
 */
object DlcUpdateRowPlanner {
    enum class Action { NONE, UPDATE, REUPDATE, ROLLBACK, MANAGER_ROLLBACK }

    enum class Type { UPDATE, MANAGER }

    class Row(
        val meta: DlcUpdateMeta,
        val action: Action,
        val type: Type,
        val rollbackTarget: String,
        val oldVersion: String,
        val newVersion: String,
        val displayOldVersion: String,
        val displayNewVersion: String
    )

    class PlanResult(val rows: List<Row>, val hasVisibleUpdates: Boolean)

    @JvmStatic
    fun planClientRows(
        history: List<DlcUpdateMeta>?,
        selfHistory: List<DlcUpdateMeta>?,
        updateCheck: DlcUpdateService.UpdateCheckResult?,
        rolledBackMode: Boolean,
        baseVersion: String?,
        currentVersion: String?
    ): PlanResult {
        val pending = updateCheck?.updates.orEmpty().map {
            DlcUpdateMeta(it.fromBase(), it.fromDlc(), it.toBase(), it.toDlc(), it.manifest?.changelogMap().orEmpty())
        }
        val plan = planServerRows(history, pending, rolledBackMode, baseVersion ?: "", currentVersion ?: "")
        val rows = ArrayList(plan.rows)
        selfHistory.orEmpty().reversed().forEachIndexed { i, meta ->
            val old = meta.baseOld ?: ""
            val new = meta.baseNew ?: ""
            rows.add(Row(meta, if (i == 0) Action.MANAGER_ROLLBACK else Action.NONE, Type.MANAGER, old, old, new, old, new))
        }
        return PlanResult(rows, plan.hasVisibleUpdates)
    }

    @JvmStatic
    fun planServerRows(history: List<DlcUpdateMeta>?, updates: List<DlcUpdateMeta>?, rolledBack: Boolean, base: String, current: String): PlanResult {
        val ordered = chainOrder(history.orEmpty())
        val here = DlcUpdateService.versionKey(base, current)
        val position = ordered.indexOfLast { key(it, true) == here }
        val appliedUpTo = if (position >= 0 || rolledBack) position else ordered.size - 1
        // An update is applied from the row's own start, so only a row that starts at the
        // installed version offers it.
        val fromHere = { meta: DlcUpdateMeta, action: Action -> if (key(meta, false) == here) action else Action.NONE }
        val rows = ArrayList<Row>()
        ordered.forEachIndexed { i, meta ->
            rows.add(if (i <= appliedUpTo) row(meta, Action.ROLLBACK, key(meta, false)) else row(meta, fromHere(meta, Action.REUPDATE), key(meta, true)))
        }
        val known = ordered.map { key(it, true) }.toSet()
        updates.orEmpty().filter { key(it, true) !in known }.forEach { rows.add(row(it, fromHere(it, Action.UPDATE), key(it, true))) }
        rows.reverse()
        return PlanResult(rows, rows.any { it.action == Action.UPDATE || it.action == Action.REUPDATE })
    }

    private fun row(meta: DlcUpdateMeta, action: Action, target: String): Row {
        val old = key(meta, false)
        val new = key(meta, true)
        return Row(meta, action, Type.UPDATE, target, meta.dlcOld ?: "", meta.dlcNew ?: meta.dlcOld ?: "", old, new)
    }

    private fun key(meta: DlcUpdateMeta, new: Boolean): String =
        if (new) DlcUpdateService.versionKey(meta.baseNew ?: meta.baseOld, meta.dlcNew ?: meta.dlcOld)
        else DlcUpdateService.versionKey(meta.baseOld, meta.dlcOld)

    /**
     * The history as a chain: from the entry no other one leads to, each followed by the entry
     * that starts where it ends.
     */
    private fun chainOrder(history: List<DlcUpdateMeta>): List<DlcUpdateMeta> {
        val byOld = history.associateBy { key(it, false) }
        val news = history.map { key(it, true) }.toSet()
        var cursor = history.firstOrNull { key(it, false) !in news } ?: return history
        val out = ArrayList<DlcUpdateMeta>()
        while (out.size < history.size && cursor !in out) {
            out.add(cursor)
            cursor = byOld[key(cursor, true)] ?: break
        }
        history.filterTo(out) { it !in out }
        return out
    }
}
