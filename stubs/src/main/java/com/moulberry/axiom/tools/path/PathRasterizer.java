// Stand-in for Axiom: holds only what the mod calls.
// Draws one segment (from..to, control point index, its share of the whole path starting at
// minPartial and partialLength long) of a path into a region, through the destination mask.
package com.moulberry.axiom.tools.path;

import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import org.joml.Vector3d;

public interface PathRasterizer {
    void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext,
                   Vector3d from, Vector3d to, int index, float minPartial, float partialLength);
}
