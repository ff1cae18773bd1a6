/*
 * Plain holders for what a server reports about its DLC items, files, RCON, update state and
 * required or remote downloads. Every mutable field starts at null, zero, false or an empty
 * collection, so anything left unset reads as that value. The download statuses share one generic
 * base, and each subclass picks its own per-entry item type.
 */
package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.client.update.DlcUpdateMeta

/**
 * A server's DLC items and what it is missing, with its installed versions.
 */
class DlcServerInfo {
    var items: List<DlcServerItem>? = null
    var remoteMissing: Int = 0
    var requiredMissing: Int = 0
    var baseVersion: String? = null
    var dlcVersion: String? = null
}

/**
 * One of a server's DLC items; "type" is the name of its type folder.
 */
class DlcServerItem {
    var id: String? = null
    var enabled: Boolean = false
    var type: String? = null
    var identifier: String? = null
    var name: String? = null
    @JvmField
    var dependencies: List<String> = emptyList()
    var displayNames: Map<String, String>? = null
    var tips: Map<String, String>? = null
}

class DlcServerFileEntry {
    var name: String? = null
    var dir: Boolean = false
    var size: Long = 0
}

class DlcServerRconInfo {
    var enabled: Boolean = false
    var passwordSet: Boolean = false
    var port: Int = 0
}

/**
 * Unlike the other holders, this one is immutable and built through its constructor, and entries
 * of history may be null.
 */
class DlcServerUpdateState(
    val baseVersion: String? = null,
    val dlcVersion: String? = null,
    val updateGitRepo: String? = null,
    val modpackUrl: String? = null,
    val rollbackFrom: String? = null,
    val history: List<DlcUpdateMeta?>? = null,
    val updates: List<DlcUpdateMeta>? = null
)

class DlcServerRequiredItem {
    var id: String? = null
    var name: String? = null
    var inList: Boolean = false
    var hidden: Boolean = false
    var applied: Boolean = false
    var hasFile: Boolean = false
    var needsApply: Boolean = false
    var tips: Map<String, String> = emptyMap()
    var displayNames: Map<String, String> = emptyMap()
    var dependencies: List<String> = emptyList()
}

/**
 * Progress of a server-side download run; [items] has one line per entry.
 */
open class DlcServerDownloadStatus<I : DlcServerDownloadStatus.Line> {
    /**
     * Byte counters and done or success flags for a single entry, which the subclasses extend with
     * their own identifying fields.
     */
    open class Line {
        var totalBytes: Long = 0
        var downloadedBytes: Long = 0
        var done: Boolean = false
        var success: Boolean = false
    }

    var finished: Boolean = false
    var success: Boolean = false
    var totalBytes: Long = 0
    var downloadedBytes: Long = 0
    var totalCount: Int = 0
    var completedCount: Int = 0
    /**
     * Typed by I, so each status subclass gets a list of its own item class without casting.
     */
    var items: List<I> = emptyList()
}

/**
 * Adds an error for the whole run, and each item carries the id of what it downloads plus its own
 * error.
 */
class DlcServerRequiredStatus : DlcServerDownloadStatus<DlcServerRequiredStatus.Item>() {
    class Item : Line() {
        var id: String? = null
        var error: String? = null
    }

    var error: String? = null
}

class DlcServerRemoteItem {
    var key: String? = null
    var name: String? = null
    var displayNames: Map<String, String> = emptyMap()
}

/**
 * Each item is identified by a key instead of an id, and the run itself carries no error field.
 */
class DlcServerRemoteStatus : DlcServerDownloadStatus<DlcServerRemoteStatus.Item>() {
    class Item : Line() {
        var key: String? = null
    }
}
