// Stand-in for Axiom (com.moulberry.axiom.world_modification.HistoryEntry): holds only what the mod
// and the stand-in session call. One undoable change of the world: the states before and after of
// every cell it changed, and the extra undo operation of the tool that made it.
package com.moulberry.axiom.world_modification;

import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class HistoryEntry {
    /** Only air and replaceable cells of the world take the new blocks. */
    public static final int MODIFIER_KEEP_EXISTING = 1;
    /** The change is a paste. */
    public static final int MODIFIER_PASTE = 2;

    private static final List<HistoryEntry> HISTORY = new ArrayList<>();
    private static int position = 0;

    private final String description;
    private final Map<class_2338, class_2680[]> changes; // position -> {before, after}
    private final AdditionalUndoOperation undoOperation;

    private HistoryEntry(String description, Map<class_2338, class_2680[]> changes, AdditionalUndoOperation undoOperation) {
        this.description = description;
        this.changes = new LinkedHashMap<>(changes);
        this.undoOperation = undoOperation;
    }

    /**
     * Stand-in hook for the world-changing stand-ins: records a change that was already written to
     * the world (position -> {before, after}) as one entry after the current one, dropping the
     * entries that were undone.
     */
    public static void standinPush(String description, Map<class_2338, class_2680[]> changes, AdditionalUndoOperation undoOperation) {
        HistoryEntry entry = new HistoryEntry(description, changes, undoOperation);
        while (HISTORY.size() > position) HISTORY.remove(HISTORY.size() - 1);
        HISTORY.add(entry);
        position = HISTORY.size();
    }

    private void apply(int which) {
        class_638 level = class_310.method_1551().field_1687;
        for (Map.Entry<class_2338, class_2680[]> change : this.changes.entrySet()) {
            level.standinSet(change.getKey(), change.getValue()[which]);
        }
    }

    // Stand-in members for the launcher's session

    /** Undoes the last change; answers its description, or null when there is nothing to undo. */
    public static String standinUndo() {
        if (position == 0) return null;
        HistoryEntry entry = HISTORY.get(--position);
        entry.apply(0);
        if (entry.undoOperation != null) entry.undoOperation.perform();
        if (ToolManager.isToolActive()) ToolManager.getCurrentTool().afterBlockBufferUndo();
        return entry.description;
    }

    /** Redoes the last undone change; answers its description, or null when there is nothing to redo. */
    public static String standinRedo() {
        if (position == HISTORY.size()) return null;
        HistoryEntry entry = HISTORY.get(position++);
        entry.apply(1);
        if (ToolManager.isToolActive()) ToolManager.getCurrentTool().afterBlockBufferRedo();
        return entry.description;
    }
}
