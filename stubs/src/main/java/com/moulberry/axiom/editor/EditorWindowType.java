// Stand-in for Axiom's EditorWindowType (Axiom). Holds only what the mod calls.
// The editor's toggleable windows and whether each is open.
package com.moulberry.axiom.editor;

public enum EditorWindowType {
    TOOL_MASKS;

    private boolean open = false;

    public boolean isOpen() {
        return this.open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
