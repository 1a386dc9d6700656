// Stand-in for Axiom: holds only what the mod calls.
// An octahedron |x|/rx + |y|/ry + |z|/rz <= 1, filled or hollow, turned by the rotation (null: none):
// the supersphere of exponent 1.
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class OctahedronRasterization {
    public static void octahedron(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                                  boolean hollow, boolean centreEven, float cutBelow, Quaternionf rotation) {
        SupersphereRasterization.supersphere(region, block, pos, sizeX, sizeY, sizeZ, hollow, centreEven, cutBelow, 1f, rotation);
    }
}
