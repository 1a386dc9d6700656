// Stand-in for Axiom: holds only what the mod calls.
// A box of the given sizes, filled or hollow, turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class CuboidRasterization {
    public static void cuboid(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                              boolean hollow, boolean centreEven, Quaternionf rotation) {
        double hx = sizeX / 2.0 + Rasterization3D.EPSILON, hy = sizeY / 2.0 + Rasterization3D.EPSILON, hz = sizeZ / 2.0 + Rasterization3D.EPSILON;
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> Math.abs(x) <= hx && Math.abs(y) <= hy && Math.abs(z) <= hz,
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
