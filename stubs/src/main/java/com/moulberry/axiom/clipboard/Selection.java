// Stand-in for Axiom (com.moulberry.axiom.clipboard.Selection): holds only what the mod calls.
// The editor's block selection (a set of positions). Rendering does nothing.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.render.AxiomWorldRenderContext;

public class Selection {
    private static final SelectionBuffer BUFFER = new SelectionBuffer();

    public static SelectionBuffer getSelectionBuffer() {
        return BUFFER;
    }

    /** Adds the positions of the set to the selection. */
    public static void addSet(PositionSet set) {
        set.forEachChunk((cx, cy, cz, chunk) -> {
            for (int i = 0; i < 256; i++) {
                int row = chunk[i] & 0xFFFF;
                for (int x = 0; x < 16; x++) {
                    if ((row & (1 << x)) != 0) BUFFER.add((cx << 4) + x, (cy << 4) + (i & 15), (cz << 4) + (i >> 4));
                }
            }
        });
    }

    public static void clearSelection() {
        BUFFER.clear();
    }

    public static void render(AxiomWorldRenderContext context, boolean active) {
    }
}
