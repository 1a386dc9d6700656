/*
 * Records the BpToPathTool settings (points, their configs, curve type, loop, inversion, slack,
 * keep-existing and extend-to-ground flags) as an undo step, and on perform hands them back to
 * that tool's restore method in declaration order.
 */
package com.meltelor.dbtools.client.Utils.UndoOperations;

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
public record CreateBpToPathUndoOperation(
	List<class_2338> 		points,
	List<PointConfig> 		pointConfigs,
	int 					curveType,
	boolean 				looped,
	boolean 				inverted,
	int 					slack,
	boolean 				keepExisting,
	boolean 				extendToGround
) implements AdditionalUndoOperation {
	@Override
	public void perform() {
		// Nothing is restored when no tool is active or the active tool is another type, so
		// undoing after switching tools leaves the path state untouched.
		if (!ToolManager.isToolActive()) return;
		Tool t = ToolManager.getCurrentTool();
		if (t instanceof BpToPathTool btp) {
			btp.restore(this.points, this.pointConfigs, this.curveType, this.looped, this.inverted, this.slack, this.keepExisting, this.extendToGround);
		}
	}
}
