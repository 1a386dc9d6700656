// Stand-in for Axiom (com.moulberry.axiom.render.AxiomVertexData): holds only what the mod calls.
// A buffer of vertices uploaded for drawing; the stand-in draws nothing and keeps only the count.
package com.moulberry.axiom.render;

import net.minecraft.class_9801;

public class AxiomVertexData {
    private int vertexCount = 0;

    public boolean isEmpty() {
        return this.vertexCount == 0;
    }

    /** Hands the buffer to the renderer. */
    public AxiomVertexData upload() {
        return this;
    }

    /** Replaces the contents with the built vertices (null when none were built). */
    public void update(class_9801 mesh) {
        this.vertexCount = mesh == null ? 0 : mesh.standinVertexCount();
        if (mesh != null) mesh.close();
    }
}
