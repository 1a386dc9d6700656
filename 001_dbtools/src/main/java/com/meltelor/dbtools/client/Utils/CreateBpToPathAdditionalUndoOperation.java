/*
 * Undo step that puts back a saved path-tool state. When run, perform passes all the stored fields
 * to BpToPathTool.restore. It does this only if a tool is active and that tool is a BpToPathTool.
 * In any other case the stored state is not applied.
 */
package com.meltelor.dbtools.client.Utils;

import com.meltelor.dbtools.client.BlueprintTools.BpToPathTool;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.path.PointConfig;
import com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(EnvType.CLIENT)
public record CreateBpToPathAdditionalUndoOperation(List<class_2338> points, List<PointConfig> pointConfigs, int curveType,
                                                    boolean looped, boolean inverted, int slack,boolean keepExisting, boolean extendToGround)
        implements AdditionalUndoOperation {
    @Override
    public void perform() {
        // With no active tool there is nothing to restore into, so the call does nothing.
        if (ToolManager.isToolActive()) {
            Tool tool = ToolManager.getCurrentTool();
            if (tool instanceof BpToPathTool bpToPathTool) {
                // The arguments follow restore's parameter order, and each is taken straight from
                // the record's components.
                bpToPathTool.restore(points, pointConfigs, curveType, looped, inverted, slack, keepExisting, extendToGround);
            }
        }
    }
}
