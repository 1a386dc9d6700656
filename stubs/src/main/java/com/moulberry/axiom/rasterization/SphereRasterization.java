// Stand-in for Axiom: holds only what the mod calls.
// An ellipsoid of the given diameters, filled or hollow, turned by the rotation (null: none):
// the supersphere of exponent 2.
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class SphereRasterization {
    public static void sphere(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                              boolean hollow, boolean centreEven, float cutBelow, Quaternionf rotation) {
        SupersphereRasterization.supersphere(region, block, pos, sizeX, sizeY, sizeZ, hollow, centreEven, cutBelow, 2f, rotation);
    }
}
