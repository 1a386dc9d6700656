/*
 * Records the GridPlaceTool settings as an undo step: origin, blueprint list, grid size, spacing,
 * platform blocks, size override and preview flags. On perform it passes them back to that tool's
 * restore method in declaration order, only when that tool is active.
 */
package com.meltelor.dbtools.client.Utils.UndoOperations;

import com.meltelor.dbtools.client.BlueprintTools.GridPlaceTool;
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
 * A record keeps the given references, so the space and maxBlueprintSize arrays are shared with
 * the caller; changing them after construction changes what a later undo restores.
 */
@Environment(EnvType.CLIENT)
public record CreateGridPlaceUndoOperation(
	class_2338 				originPos,
	List<ClipboardObject>	blueprints,
	int 					gridSizeX,
	int 					gridSizeY,
	int[]					space,
	boolean 				keepExisting,
	boolean 				forceSingleBlockCenter,
	boolean 				createPlatform,
	CustomBlockState 		platformInner,
	CustomBlockState 		platformOuter,
	boolean 				overrideBlueprintSize,
	int[]					maxBlueprintSize,
	boolean 				useRelativePosition,
	boolean 				livePreview
) implements AdditionalUndoOperation {
	@Override
	public void perform() {
		// If no tool is active, or the active tool is not a GridPlaceTool, perform does nothing.
		if (!ToolManager.isToolActive()) return;
		Tool t = ToolManager.getCurrentTool();
		if (t instanceof GridPlaceTool gpt) {
			gpt.restore(this.originPos, this.blueprints, this.gridSizeX, this.gridSizeY, this.space, this.keepExisting,
				this.forceSingleBlockCenter, this.createPlatform, this.platformInner, this.platformOuter,
				this.overrideBlueprintSize, this.maxBlueprintSize, this.useRelativePosition, this.livePreview);
		}
	}
}
