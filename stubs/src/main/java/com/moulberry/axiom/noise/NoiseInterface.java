// Stand-in for Axiom: holds only what the mod calls.
// A seeded, deterministic 3D noise field.
package com.moulberry.axiom.noise;

public interface NoiseInterface {
    float evaluate(double x, double y, double z);
}
