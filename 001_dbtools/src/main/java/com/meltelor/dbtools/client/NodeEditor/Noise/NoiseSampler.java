/*
 * Divides world coordinates by a fixed scale before evaluating the wrapped noise, so a larger
 * scale stretches the same pattern over a wider span.
 */
package com.meltelor.dbtools.client.NodeEditor.Noise;

import com.moulberry.axiom.noise.NoiseInterface;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Adapts an Axiom {@link NoiseInterface} to a scaled world-space sample.
 * A zero/negative scale falls back to a scale of 1.
 */
@Environment(EnvType.CLIENT)
public final class NoiseSampler {

    private final NoiseInterface noise;
    private final double scale;

    public NoiseSampler(NoiseInterface noise, double scale) {
        this.noise = noise;
        // Besides the fallback, this stops sample from dividing by zero and passing infinite or
        // NaN coordinates to the noise.
        this.scale = scale <= 0 ? 1.0 : scale;
    }

    public double sample(double x, double y, double z) {
        return noise.evaluate(x / scale, y / scale, z / scale);
    }
}
