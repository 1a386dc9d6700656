/*
 * Linear undo/redo stack for the prototype tool. currentIndex points at the last applied entry,
 * and the entries after it form the redo tail, which any new push discards. undo and redo apply an
 * entry to the tool and return an action result: USED_CONT for block-region pushes and USED_STOP
 * for everything else.
 */
package com.meltelor.dbtools.client.PrototypeTool.History;

import com.meltelor.dbtools.client.PrototypeTool.History.Entry.HistoryEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PushBlockRegionEntry;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.moulberry.axiom.UserAction;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PrototypeHistoryManager {
    private final List<HistoryEntry> history = new ArrayList<>();
    /**
     * -1 means nothing is applied; the valid range is -1..history.size()-1.
     */
    private int currentIndex = -1;

    public void pushEntry(HistoryEntry entry) {
        // A push after undos drops the redo tail. For example, with 5 entries and currentIndex 2,
        // entries 3 and 4 are cleared and the new entry becomes index 3.
        if (currentIndex < history.size() - 1) {
            history.subList(currentIndex + 1, history.size()).clear();
        }
        history.add(entry);
        currentIndex++;
    }

    public UserAction.ActionResult undo(PrototypeTool tool) {
        // An empty or fully undone history returns USED_STOP without touching the tool.
        if (!canUndo()) return UserAction.ActionResult.USED_STOP;
        HistoryEntry entry = history.get(currentIndex);
        entry.undo(tool);
        // Decremented after applying, so the index moves to the previous entry that is still
        // applied.
        currentIndex--;
        if (entry instanceof PushBlockRegionEntry<?>) {
            return UserAction.ActionResult.USED_CONT;
        }else {
            return UserAction.ActionResult.USED_STOP;
        }
    }

    public UserAction.ActionResult redo(PrototypeTool tool) {
        if (!canRedo()) return UserAction.ActionResult.USED_STOP;
        // Incremented first, because the entry to reapply is the one just after the last applied
        // entry.
        currentIndex++;
        HistoryEntry entry = history.get(currentIndex);
        entry.redo(tool);
        if (entry instanceof PushBlockRegionEntry<?>) {
            return UserAction.ActionResult.USED_CONT;
        }else {
            return UserAction.ActionResult.USED_STOP;
        }
    }

    public boolean canUndo() {
        return currentIndex >= 0;
    }

    public boolean canRedo() {
        return currentIndex < history.size() - 1;
    }

    public int getCurrentIndex(){
        return currentIndex;
    }
}
