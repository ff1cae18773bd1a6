/*
 * Reads and writes compressed NBT compound files at a path through Minecraft's NbtIo, exposed as
 * static methods for Java callers.
 */
package com.selladex.dlc_manager.world

import java.io.IOException
import java.nio.file.Path

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo

object DlcNbtCompat {
    @JvmStatic
    @Throws(IOException::class)
    fun readCompressed(path: Path): CompoundTag {
        // The unlimited heap accounter sets no byte quota on the data read.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeCompressed(root: CompoundTag, path: Path) {
        NbtIo.writeCompressed(root, path)
    }
}
