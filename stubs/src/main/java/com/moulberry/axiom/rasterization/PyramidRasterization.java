// Stand-in for Axiom: holds only what the mod calls.
// An upright pyramid on a rectangular base, tip at the top; filled or hollow, turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class PyramidRasterization {
    public static void pyramid(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                               boolean hollow, boolean centreEven, Quaternionf rotation) {
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> {
                    if (Math.abs(y) > hy + Rasterization3D.EPSILON) return false;
                    double f = 1 - Math.max(0, Math.min(1, (y + hy) / (2 * hy))) + Rasterization3D.EPSILON;
                    return Math.abs(x) / hx <= f && Math.abs(z) / hz <= f;
                },
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
