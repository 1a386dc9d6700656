// Stand-in for Axiom (com.moulberry.axiom.render.renderable.RenderableBoundingBox): holds only what the mod calls.
// A box outline drawn in the world; rendering does nothing.
package com.moulberry.axiom.render.renderable;

import com.moulberry.axiom.render.AxiomWorldRenderContext;
import net.minecraft.class_243;

public class RenderableBoundingBox {
    public void render(AxiomWorldRenderContext context, BoundingBoxStyle style, class_243 from, class_243 to) {
    }
}
