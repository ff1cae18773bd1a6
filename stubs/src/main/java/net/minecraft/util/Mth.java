// Stand-in for Minecraft's Mth: the clamp helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return Math.min(Math.max(v, min), max); }

    public static double clamp(double v, double min, double max) { return Math.min(Math.max(v, min), max); }
}
