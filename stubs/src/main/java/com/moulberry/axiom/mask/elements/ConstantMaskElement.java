// Stand-in for Axiom (com.moulberry.axiom.mask.elements.ConstantMaskElement): holds only what the mod calls.
// A mask that passes every position (true) or none (false).
package com.moulberry.axiom.mask.elements;

import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;

public class ConstantMaskElement implements MaskElement {
    private final boolean constant;

    public ConstantMaskElement(boolean constant) {
        this.constant = constant;
    }

    public boolean getConstant() {
        return this.constant;
    }

    @Override
    public boolean test(MaskContext context) {
        return this.constant;
    }
}
