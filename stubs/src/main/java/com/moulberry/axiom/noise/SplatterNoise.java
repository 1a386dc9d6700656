// Stand-in for Axiom: holds only what the mod calls.
// Fine speckles: one random value in [0, 1) per cell of a grid that is frequencyX/Y/Z times finer
// than the unit grid.
package com.moulberry.axiom.noise;

import com.moulberry.axiom.noise.generic.PositionalRandom;

public class SplatterNoise implements NoiseInterface {
    private final long seed;
    private final float frequencyX, frequencyY, frequencyZ;

    public SplatterNoise(long seed, float frequencyX, float frequencyY, float frequencyZ) {
        this.seed = seed;
        this.frequencyX = frequencyX;
        this.frequencyY = frequencyY;
        this.frequencyZ = frequencyZ;
    }

    @Override
    public float evaluate(double x, double y, double z) {
        PositionalRandom random = new PositionalRandom(this.seed, 2);
        random.at((int) Math.floor(x * this.frequencyX), (int) Math.floor(y * this.frequencyY), (int) Math.floor(z * this.frequencyZ));
        return random.nextFloat();
    }
}
