// Stand-in for Axiom's EditorPalette (Axiom). Holds only what the mod calls.
// A named list of blocks that the editor lets the user drag onto block lists.
package com.moulberry.axiom.editor.palette;

import java.util.ArrayList;
import java.util.List;

public class EditorPalette {
    private final List<CustomBlockStateOrTombstone> blocks = new ArrayList<>();

    public List<CustomBlockStateOrTombstone> getBlocks() {
        return this.blocks;
    }
}
