// Stand-in for Axiom: holds only what the mod calls.
// An upright elliptic cylinder whose wall is 'thickness' blocks thick (the cells within that many
// blocks, sideways or diagonally in its x/z plane, of the outside), turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class TubeRasterization {
    public static void tube(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                            boolean hollow, boolean centreEven, float thickness, Quaternionf rotation) {
        double hx = sizeX / 2.0, hy = sizeY / 2.0 + Rasterization3D.EPSILON, hz = sizeZ / 2.0;
        int t = Math.max(1, Math.round(thickness));
        Rasterization3D.LocalTest ellipse = (x, y, z) -> (x * x) / (hx * hx) + (z * z) / (hz * hz) <= 1 + Rasterization3D.EPSILON;
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> {
                    if (Math.abs(y) > hy || !ellipse.test(x, y, z)) return false;
                    for (int dx = -t; dx <= t; dx++) {
                        for (int dz = -t; dz <= t; dz++) {
                            if (!ellipse.test(x + dx, y, z + dz)) return true;
                        }
                    }
                    return false;
                },
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
