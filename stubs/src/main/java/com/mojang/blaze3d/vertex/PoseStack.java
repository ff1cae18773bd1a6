// Stand-in for Mojang's PoseStack: a stack of 2D scale-and-translate transforms (no rotation).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] current = {1f, 1f, 0f, 0f};

    public void pushPose() { stack.push(current.clone()); }

    public void popPose() { current = stack.pop(); }

    public void scale(float x, float y, float z) {
        current[0] *= x;
        current[1] *= y;
    }

    public void translate(float x, float y, float z) {
        current[2] += x * current[0];
        current[3] += y * current[1];
    }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    /** Screen x of a point in the current pose (a helper of the stand-in). */
    public float mapX(float x) { return current[2] + x * current[0]; }

    public float mapY(float y) { return current[3] + y * current[1]; }

    public float scaleX() { return current[0]; }
}
