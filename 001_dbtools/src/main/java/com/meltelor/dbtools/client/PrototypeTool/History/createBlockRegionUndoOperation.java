/*
 * Undo step pushed with the prototype tool's merged block region: it keeps the tool's object list
 * and selection from before the push and, on perform, hands them back to the active
 * PrototypeTool's restoreBlockRegion, so undoing the placement brings the prototypes back.
 */
package com.meltelor.dbtools.client.PrototypeTool.History;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The list is kept as given; the caller passes its own copy.
 */
@Environment(EnvType.CLIENT)
public record createBlockRegionUndoOperation(List<PrototypeObject> prototypeObjects, PrototypeObject currentlySelected)
        implements AdditionalUndoOperation {
    @Override
    public void perform() {
        // Does nothing unless a PrototypeTool is the active tool.
        if (ToolManager.isToolActive() && ToolManager.getCurrentTool() instanceof PrototypeTool prototypeTool) {
            prototypeTool.restoreBlockRegion(this.prototypeObjects, this.currentlySelected);
        }
    }
}
