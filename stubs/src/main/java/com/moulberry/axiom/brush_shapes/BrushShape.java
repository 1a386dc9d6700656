// Stand-in for Axiom: holds only what the mod calls.
// The cells a brush covers around its centre: a ball of the radius (radius 0: the centre alone).
package com.moulberry.axiom.brush_shapes;

import com.moulberry.axiom.rasterization.Rasterization3D;

public class BrushShape {
    private final float radius;

    public BrushShape(float radius) {
        this.radius = Math.max(0, radius);
    }

    /** Every offset (dx, dy, dz) from the centre whose cell lies within the radius. */
    public void forEachOffset(Rasterization3D.BlockCallback callback) {
        int reach = (int) Math.floor(this.radius);
        double r2 = (double) this.radius * this.radius + 1e-6;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= r2) callback.accept(dx, dy, dz);
                }
            }
        }
    }
}
