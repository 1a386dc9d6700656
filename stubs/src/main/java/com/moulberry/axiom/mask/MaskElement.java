// Stand-in for Axiom (com.moulberry.axiom.mask.MaskElement): holds only what the mod calls.
// A rule of the tool mask: whether the position of the context passes.
package com.moulberry.axiom.mask;

public interface MaskElement {
    boolean test(MaskContext context);
}
