// Stand-in for Axiom's ShapeTool (Axiom). Holds only what the mod's ShapeToolAccessor reads.
// The shape tool's preview region, its recalculation flag, its gizmo and coordinate mode.
package com.moulberry.axiom.tools.shape;

import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

public class ShapeTool {
    private final ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();
    private boolean recalculate = false;
    private Gizmo gizmo = null;
    private boolean usingRealCoordinates = false;

    // Rebuilds the preview: the stand-in has no shape settings, so the region starts over empty.
    private void recalculate() {
        this.recalculate = false;
        this.chunkedBlockRegion.clear();
    }
}
