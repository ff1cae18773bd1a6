// Stand-in for Minecraft's NbtAccounter: the read size limit (only the unlimited one is used).
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
