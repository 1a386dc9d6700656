/*
 * Turns a progress value into a block position and a direction along a shape defined by control
 * positions, with curveType choosing the shape. Types 0 and 1 give the same straight line between
 * only the first and last positions: type 0 walks a precomputed list, type 1 steps directly. Type
 * 4 is a Bezier curve over all positions and falls back to type 1 when fewer than three are given.
 * Any other type throws IllegalArgumentException, and an empty position list fails on get(0).
 */
package com.meltelor.dbtools.client.Utils;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class LineShapeUtil {

    @Environment(EnvType.CLIENT)
    public record CurvePoint(class_2338 pos, class_243 direction) {}

    /**
     * progress is expected in 0..1. The straight-line cases clamp the index only at the upper end,
     * and the Bezier case uses progress unclamped for the position.
     */
    public static CurvePoint getCurvePoint(int curveType, List<class_2338> curvePositions, float progress) {
        switch (curveType) {
            case 0 -> { // Straight Line 3D, sampled block by block
                if (curvePositions.size() < 2) {
                    // With a single position, the result is that position paired with a fixed
                    // direction built from (0, 1, 0).
                    return new CurvePoint(curvePositions.get(0), new class_243(0,1,0).method_1029());
                }
                class_2338 start = curvePositions.get(0);
                class_2338 end = curvePositions.get(curvePositions.size() - 1);
                List<class_2338> positions = new ArrayList<>();
                int x1 = start.method_10263();
                int y1 = start.method_10264();
                int z1 = start.method_10260();
                int x2 = end.method_10263();
                int y2 = end.method_10264();
                int z2 = end.method_10260();
                // Always move one block at a time along the dominant axis
                int dx = Math.abs(x2 - x1);
                int dy = Math.abs(y2 - y1);
                int dz = Math.abs(z2 - z1);
                int steps = Math.max(dx, Math.max(dy, dz));
                // Generate every integer step between start and end
                for (int i = 0; i <= steps; i++) {
                    float t = steps == 0 ? 0f : (float)i / (float)steps;
                    int x = Math.round(x1 + t * (x2 - x1));
                    int y = Math.round(y1 + t * (y2 - y1));
                    int z = Math.round(z1 + t * (z2 - z1));
                    positions.add(new class_2338(x, y, z));
                }
                // In the example, progress 0.6 gives (int)(0.6 * 4) = 2, which returns (2,1,0).
                // Values above 1 stop at the last entry.
                int idx = Math.min((int)(progress * (positions.size() - 1)), positions.size() - 1);
                // The direction depends only on endToStart, so it is the same for every progress
                // value along the line.
                class_2338 endToStart = end.method_10059(start);
                return new CurvePoint(positions.get(idx), new class_243(endToStart.method_10263(), endToStart.method_10264(), endToStart.method_10260()).method_1029());
            }
            case 1 -> { // Straight Line 3D, stepped directly
                if (curvePositions.size() < 2) {
                    return new CurvePoint(curvePositions.get(0), new class_243(0,1,0).method_1029());
                }
                class_2338 start = curvePositions.get(0);
                class_2338 end = curvePositions.get(curvePositions.size() - 1);
                int x1 = start.method_10263();
                int y1 = start.method_10264();
                int z1 = start.method_10260();
                int x2 = end.method_10263();
                int y2 = end.method_10264();
                int z2 = end.method_10260();
                // Always move one block at a time along the dominant axis
                int steps = Math.max(Math.abs(x2 - x1), Math.max(Math.abs(y2 - y1), Math.abs(z2 - z1)));
                // Per-step increments along each axis, with 0 used when steps is 0 to avoid
                // dividing by zero. For (0,0,0) to (4,2,0) they are 1, 0.5 and 0, so index 2 gives
                // (2,1,0), the same as type 0.
                float dx = steps == 0 ? 0f : (float)(x2 - x1) / (float)steps;
                float dy = steps == 0 ? 0f : (float)(y2 - y1) / (float)steps;
                float dz = steps == 0 ? 0f : (float)(z2 - z1) / (float)steps;
                // Calculate the block index along the line
                int idx = Math.min((int)(progress * steps), steps);
                // Calculate the position at this index
                int x = Math.round(x1 + dx * idx);
                int y = Math.round(y1 + dy * idx);
                int z = Math.round(z1 + dz * idx);
                class_2338 endToStart = end.method_10059(start);
                return new CurvePoint(new class_2338(x, y, z), new class_243(endToStart.method_10263(), endToStart.method_10264(), endToStart.method_10260()).method_1029());
            }
            case 4 -> { // Bezier Curve
                // With two positions this is the straight line; with one it is the single-position
                // case of type 1.
                if (curvePositions.size() < 3) return getCurvePoint(1, curvePositions, progress); // fallback
                int n = curvePositions.size() - 1;
                double x = 0, y = 0, z = 0;
                for (int i = 0; i <= n; i++) {
                    // Bernstein weight C(n,i)(1-progress)^(n-i)progress^i. For (0,0,0), (2,4,0),
                    // (4,0,0) at progress 0.5 the weights are 0.25, 0.5 and 0.25, giving x = 2 and
                    // y = 2, so the position is (2,2,0).
                    double bin = binomial(n, i) * Math.pow(1 - progress, n - i) * Math.pow(progress, i);
                    x += curvePositions.get(i).method_10263() * bin;
                    y += curvePositions.get(i).method_10264() * bin;
                    z += curvePositions.get(i).method_10260() * bin;
                }
                class_2338 pos = new class_2338((int)Math.round(x), (int)Math.round(y), (int)Math.round(z));
                float eps = 0.01f;
                // The direction is a central difference of positions at progress ± 0.01, taken
                // through bezierAt. Because bezierAt clamps t, the difference becomes one-sided at
                // progress 0 or 1. Both samples are unrounded coordinates, so the
                // difference is not limited to whole blocks.
                double[] ahead = bezierAt(curvePositions, progress + eps);
                double[] behind = bezierAt(curvePositions, progress - eps);
                double dx = ahead[0] - behind[0];
                double dy = ahead[1] - behind[1];
                double dz = ahead[2] - behind[2];
                class_243 dir = new class_243(dx, dy, dz).method_1029();
                return new CurvePoint(pos, dir);
            }
            default -> throw new IllegalArgumentException("Unknown curve type: " + curveType);
        }
    }

    // Helper for Bezier
    private static double[] bezierAt(List<class_2338> points, float t) {
        // Clamps t into 0..1 before summing, unlike the main Bezier branch, then evaluates the
        // same Bernstein sum without rounding the coordinates.
        t = Math.max(0, Math.min(1, t));
        int n = points.size() - 1;
        double x = 0, y = 0, z = 0;
        for (int i = 0; i <= n; i++) {
            double bin = binomial(n, i) * Math.pow(1 - t, n - i) * Math.pow(t, i);
            x += points.get(i).method_10263() * bin;
            y += points.get(i).method_10264() * bin;
            z += points.get(i).method_10260() * bin;
        }
        return new double[] {x, y, z};
    }
    // Helper for binomial coefficient
    private static long binomial(int n, int k) {
        long res = 1;
        // Multiplicative form: after step i, res equals C(n - k + i, i), so every division is
        // exact. binomial(4, 2) runs 1 * 3 / 1 = 3, then 3 * 4 / 2 = 6, and k = 0 returns 1.
        for (int i = 1; i <= k; ++i) res = res * (n - (k - i)) / i;
        return res;
    }
}
