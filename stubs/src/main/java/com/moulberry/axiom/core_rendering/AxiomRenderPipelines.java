// Stand-in for Axiom (com.moulberry.axiom.core_rendering.AxiomRenderPipelines): holds only what the mod calls.
package com.moulberry.axiom.core_rendering;

public enum AxiomRenderPipelines {
    LINES_IGNORE_DEPTH, LINES_WITHOUT_WRITE_DEPTH
}
