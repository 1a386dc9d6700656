/*
 * Records a size change as old and new float arrays. undo and redo find the object by id in the
 * tool's current list, apply the stored size and select it.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ResizeObjectEntry implements HistoryEntry {
    private final PrototypeObject targetObject;
    private final float[] oldSize;
    private final float[] newSize;

    public ResizeObjectEntry(PrototypeObject target, float[] oldSize, float[] newSize) {
        this.targetObject = target;
        // Cloned so later writes to the caller's arrays don't change the recorded sizes.
        this.oldSize = oldSize.clone();
        this.newSize = newSize.clone();
    }

    @Override
    public void undo(PrototypeTool tool) {
        // Looked up again on every call, because the stored reference may no longer be the
        // instance in the list.
        PrototypeObject obj = findObjectById(tool, targetObject);
        if (obj != null) {
            obj.setSize(oldSize);
        }
        // Called even when the lookup returned null, so the selection is cleared in that case.
        tool.select(obj);
    }

    @Override
    public void redo(PrototypeTool tool) {
        PrototypeObject obj = findObjectById(tool, targetObject);
        if (obj != null) {
            obj.setSize(newSize);
        }
        tool.select(obj);
    }

    /**
     * First object whose equalsById matches, or null.
     */
    private PrototypeObject findObjectById(PrototypeTool tool, PrototypeObject target) {
        for (PrototypeObject obj : tool.prototypeObjects) {
            if (obj.equalsById(target)) {
                return obj;
            }
        }
        return null;
    }
}
