/*
 * Records the removal of a prototype object together with its former list position. undo reinserts
 * the object there and selects it; redo removes it again by id.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DeleteObjectEntry implements HistoryEntry {
    private final PrototypeObject object;
    /**
     * The position the object held before removal. Unlike AddObjectEntry, the object is stored
     * exactly as it was passed in.
     */
    private final int originalIndex;

    public DeleteObjectEntry(PrototypeObject object, int originalIndex) {
        this.object = object;
        this.originalIndex = originalIndex;
    }

    @Override
    public void undo(PrototypeTool tool) {
        // Reinserts at the old index while it is still within 0..size. If the list has shrunk, for
        // example index 5 with 3 objects, the object is appended instead.
        if (originalIndex >= 0 && originalIndex <= tool.prototypeObjects.size()) {
            tool.prototypeObjects.add(originalIndex, this.object);
        } else {
            tool.prototypeObjects.add(this.object);
        }
        tool.select(this.object);
    }

    @Override
    public void redo(PrototypeTool tool) {
        tool.prototypeObjects.removeIf(obj -> obj.equalsById(this.object));
        tool.select(null);
    }
}
