// Stand-in for Axiom: holds only what the mod calls.
// Turns the brush centres of a stroke into the positions the brush covers.
package com.moulberry.axiom.pather.async;

import com.moulberry.axiom.brush_shapes.BrushShape;

public abstract class AsyncToolPather {
    @FunctionalInterface
    public interface PositionCallback {
        void accept(int x, int y, int z);
    }

    protected final BrushShape brushShape;

    protected AsyncToolPather(BrushShape brushShape) {
        this.brushShape = brushShape;
    }

    /** Passes every position the brush covers when centred on (x, y, z) to visit. */
    void stamp(int x, int y, int z) {
        this.brushShape.forEachOffset((dx, dy, dz) -> visit(x + dx, y + dy, z + dz));
    }

    protected abstract void visit(int x, int y, int z);
}
