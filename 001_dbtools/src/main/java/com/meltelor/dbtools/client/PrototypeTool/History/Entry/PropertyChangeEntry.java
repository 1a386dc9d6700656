/*
 * Generic record of a single property change, holding the old value, the new value and the setter
 * that applies them. The target is only used to check that an object with the same id is still in
 * the tool's list. The value itself always goes through the setter, never through the object that
 * was found.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PropertyChangeEntry<T> implements HistoryEntry {
    private final PrototypeObject targetObject;
    private final T oldValue;
    private final T newValue;
    /**
     * Captured when the entry is built; it writes to whatever it closed over, not to the object
     * found at undo or redo time.
     */
    private final Consumer<T> setter;

    public PropertyChangeEntry(PrototypeObject target, T oldValue, T newValue, Consumer<T> setter) {
        this.targetObject = target;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.setter = setter;
    }

    @Override
    public void undo(PrototypeTool tool) {
        PrototypeObject obj = findObjectById(tool, targetObject);
        // Skips the setter when no object with the target's id remains, for example after that
        // object was deleted.
        if (obj != null) {
            setter.accept(oldValue);
        }
        tool.select(obj);
    }

    @Override
    public void redo(PrototypeTool tool) {
        PrototypeObject obj = findObjectById(tool, targetObject);
        if (obj != null) {
            setter.accept(newValue);
        }
        tool.select(obj);
    }

    /**
     * Same linear id search as MoveObjectEntry; returns null when nothing matches.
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
