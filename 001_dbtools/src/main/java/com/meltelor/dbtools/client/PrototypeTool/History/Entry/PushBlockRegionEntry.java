/*
 * Entry for a block-region push, for which the history manager returns USED_CONT. undo changes
 * nothing in the tool, while redo empties the object list and deselects.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PushBlockRegionEntry<T> implements HistoryEntry {

    @Override
    public void undo(PrototypeTool tool) {

    }

    @Override
    public void redo(PrototypeTool tool) {
        // Removes every prototype object in the tool, not only ones tied to this entry.
        tool.prototypeObjects.clear();
        tool.deselect();
    }
}
