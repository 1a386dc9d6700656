// Stand-in for Axiom (com.moulberry.axiom.mask.MaskManager): holds only what the mod and the
// stand-in tool mask window call. The masks tools write through; no mask set = every position passes.
package com.moulberry.axiom.mask;

import com.moulberry.axiom.mask.elements.ConstantMaskElement;

public class MaskManager {
    private static MaskElement toolMask = null;

    /** The mask of where tools may write (the tool mask), or a mask passing everything. */
    public static MaskElement getDestMask() {
        return toolMask != null ? toolMask : new ConstantMaskElement(true);
    }

    /** The tool mask alone, without the default selection rule. */
    public static MaskElement getDestMaskWithoutDefaultSelection() {
        return getDestMask();
    }

    /** The mask of what a selection may take. */
    public static MaskElement getSelectionMask() {
        return new ConstantMaskElement(true);
    }

    /** Stand-in hook for the tool mask window: sets the tool mask (null = none). */
    public static void standinSetToolMask(MaskElement mask) {
        toolMask = mask;
    }
}
