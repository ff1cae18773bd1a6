package com.selladex.dlc_manager.client.required

/**
 * Per required entry, during one session: whether it was applied when first seen (the
 * baseline) and what the player asked for since.
 */
object DlcRequiredRuntimeState {
    private val baselines = HashMap<String, Boolean>()
    private val desired = HashMap<String, Boolean>()

    /**
     * The recorded baseline; the first call for an id records [applied].
     */
    @JvmStatic
    @Synchronized
    fun getBaseline(id: String, applied: Boolean): Boolean = baselines.getOrPut(id) { applied }

    @JvmStatic
    @Synchronized
    fun getDesired(id: String, applied: Boolean): Boolean = desired[id] ?: applied

    @JvmStatic
    @Synchronized
    fun setOverride(id: String, enabled: Boolean) {
        desired[id] = enabled
    }

    @JvmStatic
    @Synchronized
    fun isPending(id: String, baseline: Boolean): Boolean = desired[id]?.let { it != baseline } ?: false

    @JvmStatic
    @Synchronized
    fun hasPendingChanges(): Boolean = desired.any { (id, value) -> baselines[id]?.let { it != value } ?: false }
}
