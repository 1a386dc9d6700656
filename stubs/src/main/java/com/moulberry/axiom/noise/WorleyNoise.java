// Stand-in for Axiom: holds only what the mod calls.
// Cellular noise: one feature point per unit cell, moved off the cell centre by up to jitter/2
// on each axis. The value is weightF1 * F1 + weightF2 * F2 + offset, clamped to [0, 1], where F1
// and F2 are the distances to the nearest and second nearest feature points.
package com.moulberry.axiom.noise;

import com.moulberry.axiom.noise.generic.PositionalRandom;

public class WorleyNoise implements NoiseInterface {
    private final long seed;
    private final float jitter, weightF1, weightF2, offset;

    public WorleyNoise(long seed, float jitter, float weightF1, float weightF2, float offset) {
        this.seed = seed;
        this.jitter = jitter;
        this.weightF1 = weightF1;
        this.weightF2 = weightF2;
        this.offset = offset;
    }

    @Override
    public float evaluate(double x, double y, double z) {
        double[] f = nearest(this.seed, this.jitter, x, y, z);
        return (float) Math.max(0, Math.min(1, this.weightF1 * f[0] + this.weightF2 * f[1] + this.offset));
    }

    /** The feature point of the unit cell (cx, cy, cz) written into point. */
    static void featurePoint(long seed, float jitter, int cx, int cy, int cz, double[] point) {
        PositionalRandom random = new PositionalRandom(seed, 3);
        random.at(cx, cy, cz);
        point[0] = cx + 0.5 + jitter * (random.nextFloat() - 0.5);
        point[1] = cy + 0.5 + jitter * (random.nextFloat() - 0.5);
        point[2] = cz + 0.5 + jitter * (random.nextFloat() - 0.5);
    }

    /** {F1, F2}: distances to the nearest and second nearest feature points. */
    static double[] nearest(long seed, float jitter, double x, double y, double z) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        double f1 = Double.MAX_VALUE, f2 = Double.MAX_VALUE;
        double[] p = new double[3];
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                for (int k = -1; k <= 1; k++) {
                    featurePoint(seed, jitter, bx + i, by + j, bz + k, p);
                    double d = Math.sqrt((p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) + (p[2] - z) * (p[2] - z));
                    if (d < f1) {
                        f2 = f1;
                        f1 = d;
                    } else if (d < f2) {
                        f2 = d;
                    }
                }
            }
        }
        return new double[] {f1, f2};
    }
}
