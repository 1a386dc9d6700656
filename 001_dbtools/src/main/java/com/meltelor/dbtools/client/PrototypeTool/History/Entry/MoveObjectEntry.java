/*
 * Records a position change as old and new int coordinates. undo and redo look the object up by id
 * in the tool's current list, so they act on whatever instance now carries that id. They apply the
 * stored position and then select that instance.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MoveObjectEntry implements HistoryEntry {
    private final PrototypeObject targetObject;
    private final int[] oldPosition;
    private final int[] newPosition;

    public MoveObjectEntry(PrototypeObject target, int[] oldPosition, int[] newPosition) {
        this.targetObject = target;
        // Cloned so later changes to the caller's arrays can't alter the recorded positions.
        this.oldPosition = oldPosition.clone();
        this.newPosition = newPosition.clone();
    }

    @Override
    public void undo(PrototypeTool tool) {
        PrototypeObject obj = findObjectById(tool, targetObject);
        if (obj != null) {
            obj.setPosition(oldPosition);
        }
        // Runs even when the lookup failed, in which case select receives null.
        tool.select(obj);
    }

    @Override
    public void redo(PrototypeTool tool) {
        PrototypeObject obj = findObjectById(tool, targetObject);
        if (obj != null) {
            obj.setPosition(newPosition);
        }
        tool.select(obj);
    }

    /**
     * Linear search with equalsById; returns the first match, or null if no object has that id.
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
