/*
 * Records the creation of a prototype object. undo removes it from the tool's object list by id
 * and clears the selection; redo adds the stored instance back and selects it.
 */
package com.meltelor.dbtools.client.PrototypeTool.History.Entry;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class AddObjectEntry implements HistoryEntry {
    private final PrototypeObject object;

    public AddObjectEntry(PrototypeObject object) {
        // Keeps the result of copySameId(). undo matches objects by id, while redo inserts this
        // stored instance itself.
        this.object = object.copySameId();
    }

    @Override
    public void undo(PrototypeTool tool) {
        tool.prototypeObjects.removeIf(obj -> obj.equalsById(this.object));
        tool.select(null);
    }

    @Override
    public void redo(PrototypeTool tool) {
        tool.prototypeObjects.add(this.object);
        tool.select(this.object);
    }
}
