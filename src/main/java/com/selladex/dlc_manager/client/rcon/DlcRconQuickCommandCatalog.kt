/*
 * Holds a fixed, ordered list of quick commands for the RCON screen. Section rows carry only a
 * label key, and command rows carry a label key plus the text to send; commandItems hands out the
 * same list on every call.
 */
package com.selladex.dlc_manager.client.rcon

/**
 * The quick commands of the RCON screen, in sections.
 */
object DlcRconQuickCommandCatalog {
    /**
     * A section row is built with an empty command, so callers check separator() before they use
     * command().
     */
    class Item private constructor(private val separator: Boolean, private val labelKey: String, private val command: String) {
        fun separator(): Boolean = separator

        fun labelKey(): String = labelKey

        fun command(): String = command

        companion object {
            fun section(labelKey: String) = Item(true, labelKey, "")

            fun command(labelKey: String, command: String) = Item(false, labelKey, command)
        }
    }

    private val ITEMS = listOf(
        Item.section("dlc_manager.server.rcon_quick.players"),
        Item.command("dlc_manager.server.rcon_quick.list", "list"),
        Item.section("dlc_manager.server.rcon_quick.server"),
        Item.command("dlc_manager.server.rcon_quick.say_restart", "say The server restarts soon"),
        Item.command("dlc_manager.server.rcon_quick.stop", "stop")
    )

    @JvmStatic
    fun commandItems(): List<Item> = ITEMS
}
