/*
 * Captures a full set of grid-placement settings as an undo entry and, when performed, hands them
 * back to the grid place tool so its state matches that snapshot.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Record components are stored as given, so the two int arrays are shared references: changing
 * them after construction changes what perform passes on.
 */
@Environment(value = EnvType.CLIENT)
public record CreateGridPlaceUndoOperation(class_2338 originPos, List<ClipboardObject> blueprints,
        int gridSizeX,int gridSizeY, int[] space, boolean keepExisting, boolean forceSingleBlockCenter,
        boolean createPlatform, CustomBlockState platformInnerBlocks, CustomBlockState platformOuterBlocks,
        boolean overrideBlueprintSize, int[] maxBlueprintSize, boolean useRelativePosition, boolean livePreview) implements
        AdditionalUndoOperation {
    public void perform() {
        // Does nothing when no tool is active or the active tool is not a GridPlaceTool, so in
        // those cases the operation is silently skipped.
        if (ToolManager.isToolActive()) {
            Tool tool = ToolManager.getCurrentTool();
            if (tool instanceof GridPlaceTool gridTool) {
                gridTool.restore(originPos, blueprints, gridSizeX, gridSizeY, space,
                        keepExisting, forceSingleBlockCenter, createPlatform, platformInnerBlocks, platformOuterBlocks,
                        overrideBlueprintSize, maxBlueprintSize,
                useRelativePosition, livePreview);
            }
        }
    }
}
