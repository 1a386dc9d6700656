// Stand-in for Axiom: holds only what the mod calls.
// A random stream that depends only on its two seeds and the last position given to at(x, y, z):
// the same seeds and position always give the same draws.
package com.moulberry.axiom.noise.generic;

public class PositionalRandom {
    private final long seed;
    private final long salt;
    private long state;

    public PositionalRandom(long seed, long salt) {
        this.seed = seed;
        this.salt = salt;
        this.state = mix(seed ^ mix(salt));
    }

    public void at(int x, int y, int z) {
        long h = mix(this.seed ^ mix(this.salt + 0x9E3779B97F4A7C15L));
        h = mix(h ^ x);
        h = mix(h ^ ((long) y << 21));
        h = mix(h ^ ((long) z << 42) ^ z);
        this.state = h;
    }

    public long nextLong() {
        this.state += 0x9E3779B97F4A7C15L;
        return mix(this.state);
    }

    public float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    public boolean nextBoolean() {
        return nextLong() < 0;
    }

    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        return (int) (((nextLong() >>> 33) * bound) >>> 31);
    }

    // SplitMix64 finaliser.
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
