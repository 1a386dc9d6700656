// Stand-in for Axiom (com.moulberry.axiom.clipboard.Placement): holds only what the mod calls.
// Axiom's own clipboard placement mode; the stand-in never starts one.
package com.moulberry.axiom.clipboard;

public class Placement {
    public static final Placement INSTANCE = new Placement();

    private boolean placing = false;

    public boolean isPlacing() {
        return this.placing;
    }

    public void stopPlacement() {
        this.placing = false;
    }
}
