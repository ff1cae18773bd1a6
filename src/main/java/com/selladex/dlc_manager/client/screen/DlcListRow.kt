package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcType

/**
 * One row of the manager's list: a type header, a folder header with the folder's items, an
 * item, the links header or a link.
 */
class DlcListRow private constructor(
    val type: RowType,
    val label: String = "",
    val groupType: DlcType? = null,
    val item: DlcItem? = null,
    val items: List<DlcItem>? = null,
    val isRootPath: Boolean = false,
    val redirectEntry: DlcRedirectEntry? = null,
    private val hideTopSeparator: Boolean = false
) {
    enum class RowType { ITEM, REDIRECT_ITEM, PATH_HEADER, GROUP_HEADER, REDIRECT_HEADER }

    /**
     * A folder header right under its type header draws no separator line of its own.
     */
    fun shouldHideTopSeparator(): Boolean = hideTopSeparator

    companion object {
        @JvmStatic
        fun group(type: DlcType) = DlcListRow(RowType.GROUP_HEADER, groupType = type)

        @JvmStatic
        fun path(label: String, items: List<DlcItem>, root: Boolean, first: Boolean) =
            DlcListRow(RowType.PATH_HEADER, label, items = items, isRootPath = root, hideTopSeparator = first)

        @JvmStatic
        fun item(item: DlcItem) = DlcListRow(RowType.ITEM, item = item)

        @JvmStatic
        fun redirectHeader(label: String) = DlcListRow(RowType.REDIRECT_HEADER, label)

        @JvmStatic
        fun redirect(entry: DlcRedirectEntry) = DlcListRow(RowType.REDIRECT_ITEM, redirectEntry = entry)
    }
}
