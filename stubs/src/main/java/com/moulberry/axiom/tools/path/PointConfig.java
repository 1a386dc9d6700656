// Stand-in for Axiom: holds only what the mod calls.
// Per control point settings of a path: block and radius overrides, easing and roll.
package com.moulberry.axiom.tools.path;

import com.moulberry.axiom.custom_blocks.CustomBlockState;

public class PointConfig {
    public boolean overrideBlock;
    public boolean overrideRadius;
    public CustomBlockState block;
    public final int[] radius;
    /** 0 linear, 1 slight, 2 quad, 3 cubic, 4 quartic. */
    public final int[] easing = {0};
    /** 0 in, 1 out, 2 in-out. */
    public final int[] easingType = {0};
    /** Degrees. */
    public final float[] rollRotation = {0f};

    public PointConfig(boolean overrideBlock, boolean overrideRadius, CustomBlockState block, int radius) {
        this.overrideBlock = overrideBlock;
        this.overrideRadius = overrideRadius;
        this.block = block;
        this.radius = new int[] {radius};
    }

    public PointConfig(PointConfig other) {
        this(other.overrideBlock, other.overrideRadius, other.block, other.radius[0]);
        this.easing[0] = other.easing[0];
        this.easingType[0] = other.easingType[0];
        this.rollRotation[0] = other.rollRotation[0];
    }
}
