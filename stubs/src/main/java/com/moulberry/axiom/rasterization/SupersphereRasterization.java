// Stand-in for Axiom: holds only what the mod calls.
// A superellipsoid |x/rx|^e + |y/ry|^e + |z/rz|^e <= 1 (e = 2: an ellipsoid), turned by the rotation.
package com.moulberry.axiom.rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import org.joml.Quaternionf;

public class SupersphereRasterization {
    public static void supersphere(ChunkedBlockRegion region, class_2680 block, class_2338 pos, float sizeX, float sizeY, float sizeZ,
                                   boolean hollow, boolean centreEven, float cutBelow, float exponent, Quaternionf rotation) {
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        double e = exponent > 0 ? exponent : 2;
        Rasterization3D.shape(pos.method_10263(), pos.method_10264(), pos.method_10260(), sizeX, sizeY, sizeZ, hollow, false,
                centreEven, cutBelow, rotation,
                (x, y, z) -> Math.pow(Math.abs(x / hx), e) + Math.pow(Math.abs(y / hy), e) + Math.pow(Math.abs(z / hz), e)
                        <= 1 + Rasterization3D.EPSILON,
                (x, y, z) -> region.addBlock(x, y, z, block));
    }
}
