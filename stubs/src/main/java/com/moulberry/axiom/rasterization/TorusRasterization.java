// Stand-in for Axiom: holds only what the mod calls.
// A flat ring lying in the x/z plane: outer diameters sizeX/sizeZ, its cross-section ringH wide
// and ringV high. Filled or hollow, turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class TorusRasterization {
    public static void torus(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeZ,
                             boolean hollow, boolean centreEven, float cutBelow, float ringH, float ringV, Quaternionf rotation) {
        double a = Math.max(0.5, Math.min(ringH, Math.min(sizeX, sizeZ)) / 2.0), b = Math.max(0.5, ringV / 2.0);
        double rx = Math.max(0, sizeX / 2.0 - a), rz = Math.max(0, sizeZ / 2.0 - a);
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, (float) (2 * b), sizeZ, hollow, false,
                centreEven, cutBelow, rotation,
                (x, y, z) -> {
                    // Nearest point of the ring's centre line (an ellipse), taken along the angle.
                    double angle = Math.atan2(rz == 0 ? 0 : z / rz, rx == 0 ? 0 : x / rx);
                    double dx = x - rx * Math.cos(angle), dz = z - rz * Math.sin(angle);
                    return (dx * dx + dz * dz) / (a * a) + (y * y) / (b * b) <= 1 + Rasterization3D.EPSILON;
                },
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
