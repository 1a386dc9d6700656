// Stand-in for Axiom: holds only what the mod calls.
// Metaballs: one ball per unit cell at WorleyNoise's feature point (full jitter); the value is
// strength * half the sum of (1 - d^2 / radius^2)^2 over the balls within radius (about 0.5 on
// average at radius 1), clamped to [0, 1].
package com.moulberry.axiom.noise;

public class MetaballNoise implements NoiseInterface {
    private final long seed;
    private final float radius, strength;

    public MetaballNoise(long seed, float radius, float strength) {
        this.seed = seed;
        this.radius = radius;
        this.strength = strength;
    }

    @Override
    public float evaluate(double x, double y, double z) {
        int reach = (int) Math.ceil(this.radius) + 1;
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        double r2 = (double) this.radius * this.radius, sum = 0;
        double[] p = new double[3];
        for (int i = -reach; i <= reach; i++) {
            for (int j = -reach; j <= reach; j++) {
                for (int k = -reach; k <= reach; k++) {
                    WorleyNoise.featurePoint(this.seed, 1, bx + i, by + j, bz + k, p);
                    double d2 = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) + (p[2] - z) * (p[2] - z);
                    if (d2 < r2) {
                        double f = 1 - d2 / r2;
                        sum += f * f;
                    }
                }
            }
        }
        return (float) Math.max(0, Math.min(1, this.strength * sum / 2));
    }
}
