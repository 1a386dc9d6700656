// Stand-in for Axiom: holds only what the mod calls.
// An octahedron |x|/rx + |y|/ry + |z|/rz <= 1, filled or hollow, turned by the rotation (null: none).
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class OctahedronRasterization {
    public static void octahedron(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                                  boolean hollow, boolean centreEven, float cutBelow, Quaternionf rotation) {
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, cutBelow, rotation,
                (x, y, z) -> Math.abs(x) / hx + Math.abs(y) / hy + Math.abs(z) / hz <= 1 + Rasterization3D.EPSILON,
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
