// Stand-in for Axiom: holds only what the mod calls.
// A one block thick ellipse in the x/z plane (diameters sizeX/sizeZ), filled or only its rim,
// turned by the rotation (null: none); every cell goes to the callback.
package com.moulberry.axiom.rasterization;

import org.joml.Quaternionf;
import org.joml.Vector3i;

public class DiskRasterization {
    public static void disk(Vector3i origin, float sizeX, float sizeZ, boolean hollow, boolean centreEven, Quaternionf rotation,
                            Rasterization3D.BlockCallback callback) {
        double hx = sizeX / 2.0, hz = sizeZ / 2.0;
        Rasterization3D.shape(origin.x, origin.y, origin.z, sizeX, 1, sizeZ, hollow, true, centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> Math.abs(y) <= 0.5 && (x * x) / (hx * hx) + (z * z) / (hz * hz) <= 1 + Rasterization3D.EPSILON,
                callback);
    }
}
