// Stand-in for Axiom: holds only what the mod calls.
// A pather that hands each position of a stroke to its callback once, however often the brush covers it.
package com.moulberry.axiom.pather.async;

import com.moulberry.axiom.brush_shapes.BrushShape;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.class_2338;

public class AsyncToolPatherUnique extends AsyncToolPather {
    private final PositionCallback callback;
    private final LongOpenHashSet visited = new LongOpenHashSet();

    public AsyncToolPatherUnique(BrushShape brushShape, PositionCallback callback) {
        super(brushShape);
        this.callback = callback;
    }

    @Override
    protected void visit(int x, int y, int z) {
        if (this.visited.add(class_2338.method_10064(x, y, z))) {
            this.callback.accept(x, y, z);
        }
    }
}
