// Stand-in for the game's PoseStack (Minecraft is not served by any registry): a stack of 2D
// scales that GuiGraphics applies to the positions it records.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** scaleX, scaleY */
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[]{1, 1});
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        stack.pop();
    }

    public void scale(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] *= x;
        top[1] *= y;
    }

    public int x(float x) {
        return Math.round(x * stack.peek()[0]);
    }

    public int y(float y) {
        return Math.round(y * stack.peek()[1]);
    }
}
