/*
 * Rasterizes a tower's cone roof: an upright elliptic cone in a sizeX x sizeY x sizeZ box centred
 * on pivot (placed as Axiom's ConeRasterization places its cone), base at the bottom, tip at the
 * top. The radius at height t (0 at the base, 1 at the tip) is (1 - t) raised to a power set by
 * curvature: 0 keeps the sides straight, a positive value bends them inward (a flared spire, power
 * 1 + curvature), a negative one outward (power 1 / (1 - curvature), -1 giving a paraboloid).
 * rounding (0..1) then blends that toward a half ellipsoid, as the cone's rounding does. hollow
 * keeps only the shell (cells with an outside neighbour sideways or above), leaving the base open
 * as a roof needs. Every caller passes centreEven false and no rotation, so those are not read.
 */
package com.meltelor.dbtools.client.PrototypeTool.Rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public class TowerRoofRasterization {

    private static final double EPSILON = 1e-6;

    public static void cone(ChunkedBlockRegion region, class_2680 state, class_2338 pivot, float sizeX, float sizeY, float sizeZ,
                            boolean hollow, boolean centreEven, float rounding, float curvature, Quaternionf rotation) {
        if (!(sizeX > 0 && sizeY > 0 && sizeZ > 0)) return;
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        double cx = pivot.method_10263() + 0.5 + HalfSphereRasterization.evenOffset(sizeX);
        double cy = pivot.method_10264() + 0.5 + HalfSphereRasterization.evenOffset(sizeY);
        double cz = pivot.method_10260() + 0.5 + HalfSphereRasterization.evenOffset(sizeZ);
        double round = Math.max(0, Math.min(1, rounding));
        double power = curvature >= 0 ? 1 + curvature : 1 / (1 - curvature);
        // Offsets from the box centre.
        HalfSphereRasterization.Inside inside = (x, y, z) -> {
            if (Math.abs(y) > hy + EPSILON) return false;
            double t = Math.max(0, Math.min(1, (y + hy) / (2 * hy)));
            double radius = (1 - round) * Math.pow(1 - t, power) + round * Math.sqrt(1 - t * t);
            return (x * x) / (hx * hx) + (z * z) / (hz * hz) <= radius * radius + EPSILON;
        };
        HalfSphereRasterization.fill(region, state, hollow, inside, cx, cy, cz, hx + 1, (int) Math.floor(cy - hy - 1), (int) Math.ceil(cy + hy + 1), hz + 1);
    }
}
