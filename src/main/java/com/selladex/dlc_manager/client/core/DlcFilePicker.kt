/*
 * Wraps LWJGL's tinyfd dialogs and converts the chosen string to a Path; the open pickers also
 * reject a path that does not exist, while the save picker does not check.
 */
package com.selladex.dlc_manager.client.core

import java.nio.file.Files
import java.nio.file.Path
import org.lwjgl.system.MemoryStack
import org.lwjgl.util.tinyfd.TinyFileDialogs

/**
 * The desktop's file dialogs, through LWJGL's tinyfd. Each returns null when the dialog is
 * cancelled.
 */
object DlcFilePicker {
    @JvmStatic
    fun pickAnyFile(title: String): Path? = existing(TinyFileDialogs.tinyfd_openFileDialog(title, null, null, null, false))

    @JvmStatic
    fun pickUpdateZip(title: String): Path? {
        // The filter array lives on LWJGL's memory stack, which is popped when use ends, so it is
        // valid only during the dialog call.
        MemoryStack.stackPush().use { stack ->
            val filters = stack.mallocPointer(1)
            filters.put(stack.UTF8("*.zip"))
            filters.flip()
            return existing(TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "ZIP", false))
        }
    }

    @JvmStatic
    fun pickSaveFile(title: String, defaultName: String): Path? =
        TinyFileDialogs.tinyfd_saveFileDialog(title, defaultName, null, null)?.let { Path.of(it) }

    private fun existing(path: String?): Path? = path?.let { Path.of(it) }?.takeIf { Files.exists(it) }
}
