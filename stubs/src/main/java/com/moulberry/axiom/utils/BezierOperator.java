// Stand-in for Axiom: holds only what the mod calls.
// The Bernstein weight of control point index among count points: C(count-1, index) t^index (1-t)^(count-1-index).
package com.moulberry.axiom.utils;

import java.util.function.DoubleUnaryOperator;

public class BezierOperator implements DoubleUnaryOperator {
    private final int index;
    private final int degree;
    private final double binomial;

    public BezierOperator(int index, int count) {
        this.index = index;
        this.degree = count - 1;
        double b = 1;
        for (int i = 1; i <= index; i++) {
            b = b * (this.degree - index + i) / i;
        }
        this.binomial = b;
    }

    @Override
    public double applyAsDouble(double t) {
        return this.binomial * Math.pow(t, this.index) * Math.pow(1 - t, this.degree - this.index);
    }
}
