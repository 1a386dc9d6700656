// Stand-in for Axiom: holds only what the mod calls.
// An upright elliptic cone, base at the bottom and tip at the top; rounding 0..1 bends its side
// from straight toward a half ellipsoid. Filled or hollow, turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class ConeRasterization {
    public static void cone(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                            boolean hollow, boolean centreEven, float rounding, Quaternionf rotation) {
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        double r = Math.max(0, Math.min(1, rounding));
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> {
                    if (Math.abs(y) > hy + Rasterization3D.EPSILON) return false;
                    double t = Math.max(0, Math.min(1, (y + hy) / (2 * hy)));
                    double f = (1 - r) * (1 - t) + r * Math.sqrt(1 - t * t);
                    return (x * x) / (hx * hx) + (z * z) / (hz * hz) <= f * f + Rasterization3D.EPSILON;
                },
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
