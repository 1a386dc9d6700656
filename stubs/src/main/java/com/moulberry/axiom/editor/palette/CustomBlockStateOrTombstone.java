// Stand-in for Axiom's CustomBlockStateOrTombstone (Axiom). Holds only what the mod calls.
// An entry of an editor palette: a block state, or a tombstone for a block that is gone.
package com.moulberry.axiom.editor.palette;

public interface CustomBlockStateOrTombstone {
}
