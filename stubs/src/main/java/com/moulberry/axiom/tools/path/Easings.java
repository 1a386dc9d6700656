// Stand-in for Axiom: holds only what the mod calls.
// Easing curves on [0, 1] (0 maps to 0, 1 to 1): "slight" is the power 1.5, then 2, 3 and 4.
package com.moulberry.axiom.tools.path;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

/**
 * All but LINEAR come from in, out or inOut; these clamp t to [0, 1], and inOut's two halves meet
 * at 0.5 when t is 0.5.
 */
public class Easings {
    public static final FloatUnaryOperator LINEAR = t -> t;
    public static final FloatUnaryOperator EASE_IN_SLIGHT = in(1.5f);
    public static final FloatUnaryOperator EASE_OUT_SLIGHT = out(1.5f);
    public static final FloatUnaryOperator EASE_IN_OUT_SLIGHT = inOut(1.5f);
    public static final FloatUnaryOperator EASE_IN_QUAD = in(2);
    public static final FloatUnaryOperator EASE_OUT_QUAD = out(2);
    public static final FloatUnaryOperator EASE_IN_OUT_QUAD = inOut(2);
    public static final FloatUnaryOperator EASE_IN_CUBIC = in(3);
    public static final FloatUnaryOperator EASE_OUT_CUBIC = out(3);
    public static final FloatUnaryOperator EASE_IN_OUT_CUBIC = inOut(3);
    public static final FloatUnaryOperator EASE_IN_QUARTIC = in(4);
    public static final FloatUnaryOperator EASE_OUT_QUARTIC = out(4);
    public static final FloatUnaryOperator EASE_IN_OUT_QUARTIC = inOut(4);

    private static FloatUnaryOperator in(float power) {
        return t -> (float) Math.pow(clamp(t), power);
    }

    private static FloatUnaryOperator out(float power) {
        return t -> 1 - (float) Math.pow(1 - clamp(t), power);
    }

    private static FloatUnaryOperator inOut(float power) {
        return t -> {
            float c = clamp(t);
            return c < 0.5f ? (float) Math.pow(2 * c, power) / 2 : 1 - (float) Math.pow(2 - 2 * c, power) / 2;
        };
    }

    private static float clamp(float t) {
        return Math.max(0, Math.min(1, t));
    }
}
