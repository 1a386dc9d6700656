// Stand-in for Axiom (com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation): holds only
// what the mod calls. Extra work a history entry does when it is undone (e.g. give a tool its state back).
package com.moulberry.axiom.world_modification.undo;

public interface AdditionalUndoOperation {
    void perform();
}
