// Stand-in for Axiom: holds only what the mod calls.
// Distance to the nearest Voronoi cell edge: F2 - F1 of the feature points WorleyNoise uses,
// clamped to [0, 1]; 0 on an edge, larger toward a cell's feature point.
package com.moulberry.axiom.noise;

public class VoronoiEdgesNoise implements NoiseInterface {
    private final long seed;
    private final float jitter;

    public VoronoiEdgesNoise(long seed, float jitter) {
        this.seed = seed;
        this.jitter = jitter;
    }

    @Override
    public float evaluate(double x, double y, double z) {
        double[] f = WorleyNoise.nearest(this.seed, this.jitter, x, y, z);
        return (float) Math.min(1, f[1] - f[0]);
    }
}
