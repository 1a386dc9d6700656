// Stand-in for Axiom: holds only what the mod calls.
// A one block thick rectangle in the x/z plane (sizeX by sizeZ), filled or only its edge,
// turned by the rotation (null: none); every cell goes to the callback.
package com.moulberry.axiom.rasterization;

import org.joml.Quaternionf;
import org.joml.Vector3i;

public class PlaneRasterization {
    public static void plane(Vector3i origin, float sizeX, float sizeZ, boolean hollow, boolean centreEven, Quaternionf rotation,
                             Rasterization3D.BlockCallback callback) {
        double hx = sizeX / 2.0 + Rasterization3D.EPSILON, hz = sizeZ / 2.0 + Rasterization3D.EPSILON;
        Rasterization3D.shape(origin.x, origin.y, origin.z, sizeX, 1, sizeZ, hollow, true, centreEven, Float.NEGATIVE_INFINITY, rotation,
                (x, y, z) -> Math.abs(y) <= 0.5 && Math.abs(x) <= hx && Math.abs(z) <= hz,
                callback);
    }
}
