// Stand-in for Axiom (com.moulberry.axiom.UserAction): holds only what the mod calls.
// A key or mouse action the editor hands to the active tool.
package com.moulberry.axiom;

public enum UserAction {
    LEFT_MOUSE, RIGHT_MOUSE, MIDDLE_MOUSE, SCROLL, ENTER, ESCAPE, DELETE, UNDO, REDO, CUT, COPY, PASTE,
    DUPLICATE, SAVE, EXTRUDE, FLIP_PLACEMENT, ROTATE_PLACEMENT;

    public enum ActionResult { NOT_HANDLED, USED_CONT, USED_STOP }

    /** The argument of SCROLL: scroll steps along x and y. */
    public record ScrollAmount(int scrollX, int scrollY) {}
}
