/*
 * Rasterizes a tower's cone roof: an upright elliptic cone in a sizeX x sizeY x sizeZ box centred
 * on pivot (placed as Axiom's ConeRasterization places its cone), base at the bottom, tip at the
 * top. The radius at height t (0 at the base, 1 at the tip) is (1 - t) raised to a power set by
 * curvature: 0 keeps the sides straight, a positive value bends them inward (a flared spire, power
 * 1 + curvature), a negative one outward (power 1 / (1 - curvature), -1 giving a paraboloid).
 * rounding (0..1) then blends that toward a half ellipsoid, as the cone's rounding does. hollow
 * keeps only the shell (cells with an outside neighbour sideways or above), leaving the base open
 * as a roof needs. rotation (null: none) turns the cone about the box centre.
 */
package com.meltelor.dbtools.client.PrototypeTool.Rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.joml.Quaternionf;
import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public class TowerRoofRasterization {

    private static final double EPSILON = 1e-6;

    public static void cone(ChunkedBlockRegion region, class_2680 state, class_2338 pivot, float sizeX, float sizeY, float sizeZ,
                            boolean hollow, boolean centreEven, float rounding, float curvature, Quaternionf rotation) {
        if (!(sizeX > 0 && sizeY > 0 && sizeZ > 0)) return;
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        double cx = pivot.method_10263() + 0.5 + HalfSphereRasterization.evenOffset(sizeX, centreEven);
        double cy = pivot.method_10264() + 0.5 + HalfSphereRasterization.evenOffset(sizeY, centreEven);
        double cz = pivot.method_10260() + 0.5 + HalfSphereRasterization.evenOffset(sizeZ, centreEven);
        double round = Math.max(0, Math.min(1, rounding));
        double power = curvature >= 0 ? 1 + curvature : 1 / (1 - curvature);
        Quaternionf inverse = rotation == null ? null : new Quaternionf(rotation).conjugate();
        Vector3d v = new Vector3d();
        // Offsets from the box centre, in the cone's own frame.
        HalfSphereRasterization.Inside inside = (x, y, z) -> {
            if (inverse != null) {
                inverse.transform(v.set(x, y, z));
                x = v.x; y = v.y; z = v.z;
            }
            if (Math.abs(y) > hy + EPSILON) return false;
            double t = Math.max(0, Math.min(1, (y + hy) / (2 * hy)));
            double radius = (1 - round) * Math.pow(1 - t, power) + round * Math.sqrt(1 - t * t);
            return (x * x) / (hx * hx) + (z * z) / (hz * hz) <= radius * radius + EPSILON;
        };
        double reach = Math.sqrt(hx * hx + hy * hy + hz * hz) + 1;
        double bx = inverse == null ? hx + 1 : reach, by = inverse == null ? hy + 1 : reach, bz = inverse == null ? hz + 1 : reach;
        HalfSphereRasterization.fill(region, state, hollow, inside, cx, cy, cz, bx, (int) Math.floor(cy - by), (int) Math.ceil(cy + by), bz);
    }
}
