// Stand-in for Axiom: holds only what the mod calls.
// One random value in [0, 1) per unit cell.
package com.moulberry.axiom.noise;

import com.moulberry.axiom.noise.generic.PositionalRandom;

public class WhiteNoise implements NoiseInterface {
    private final long seed;

    public WhiteNoise(long seed) {
        this.seed = seed;
    }

    @Override
    public float evaluate(double x, double y, double z) {
        PositionalRandom random = new PositionalRandom(this.seed, 1);
        random.at((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return random.nextFloat();
    }
}
