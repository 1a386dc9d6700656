// Stand-in for Axiom (com.moulberry.axiom.core_rendering.AxiomRenderer): holds only what the mod calls.
// Rendering does nothing.
package com.moulberry.axiom.core_rendering;

import com.moulberry.axiom.render.AxiomVertexData;

public class AxiomRenderer {
    public static void renderPipeline(AxiomRenderPipelines pipeline, Object texture, AxiomVertexData vertices) {
    }

    public static void setShaderColour(float r, float g, float b, float a) {
    }
}
