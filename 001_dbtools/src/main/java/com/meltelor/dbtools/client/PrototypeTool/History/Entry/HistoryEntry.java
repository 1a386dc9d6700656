/*
 * Contract for one reversible step. undo and redo each receive the tool whose object list and
 * selection they change.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface HistoryEntry {
    void undo(PrototypeTool tool);
    void redo(PrototypeTool tool);
}
