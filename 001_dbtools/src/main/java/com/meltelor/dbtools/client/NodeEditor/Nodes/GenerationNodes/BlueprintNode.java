/*
 * Turns a chosen blueprint, or the current clipboard contents, into a block region placed at the
 * position arriving on the node's only input. The tool panel stores the choice through
 * setBlueprint, which marks this node and everything downstream dirty so that the graph calls
 * compute again. compute then stamps the stored blocks into a fresh ChunkedBlockRegion through
 * StampPlacement. The output is null without a blueprint, with an empty source region, or when the
 * input is not a class_2338.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class BlueprintNode extends GraphNode {

	public static final GraphNodeFactory FACTORY = BlueprintNode::new;

	/**
	 * Stays null until the user picks a blueprint or uses the clipboard, and compute returns null
	 * while it does.
	 */
	private ClipboardObject blueprint;

	public BlueprintNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
		super(nodeId, graph);
		inputPins.add(new Pin("Position", class_2338.class, alloc.next()));
		outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
	}

	@Override
	public Object compute() {
		Object input = GraphUtils.evaluateInput(this, 0, graph);

		if (input instanceof class_2338 pos) {
			if (blueprint == null) return null;

			ChunkedBlockRegion source = blueprint.blockRegion();
			// A null min marks an empty blueprint, and an empty blueprint yields no region.
			if (source.min() == null) return null;

			// Half the method_10264 span, rounded toward zero: a min of 60 and a max of 71 give 11
			// / 2 = 5. The first coordinate triple is therefore raised by 5, while the second
			// keeps the input's own values.
			int yOffset = (source.max().method_10264() - source.min().method_10264()) / 2;
			TransformedBlockRegions regions = new TransformedBlockRegions(source, blueprint.blockEntities());
			StampPlacement placement = new StampPlacement(
					regions.getBlocks(0, false, false),
					regions.getBlockEntities(0, false, false),
					regions, 0, false, false,
					pos.method_10263(), pos.method_10264() + yOffset, pos.method_10260(),
					pos.method_10263(), pos.method_10264(), pos.method_10260()
			);

			ChunkedBlockRegion region = new ChunkedBlockRegion();
			// A constant true mask lets every stamped block through, unlike the destination mask
			// that TreeNode applies.
			MaskElement mask = new ConstantMaskElement(true);
			MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);

			// Block entities go into a throwaway map that is never returned, so only blocks reach
			// the output region.
			placement.pasteInto(region, (Long2ObjectMap) new Long2ObjectOpenHashMap(), maskContext, mask, false);

			return region;
		}

		return null;
	}

	@Override
	public int categoryColor() {
		return GraphUtils.COLOR_CATEGORY_GENERATION;
	}

	@Override
	public String getName() {
		return "Blueprint";
	}

	@Override
	public void displayNodeImguiOptions() {
		GraphUtils.drawStandardNodeBody(this);
	}

	@Override
	public void displayToolImguiOptions() {
		DBToolsImGuiHelper.setupBorder();

		if (ImGui.button("Select Blueprint")) {
			Predicate<Blueprint> callback = bp -> {
				this.setBlueprint(new ClipboardObject.FromBlueprint(bp));
				return true;
			};
			BlueprintBrowserWindow.open(callback, true);
		}
		ImGui.sameLine();
		// With an empty clipboard the button is drawn disabled and given a tooltip, so
		// setBlueprint is never called with empty contents.
		if (Clipboard.INSTANCE.isEmpty()) {
			ImGui.beginDisabled();
			ImGui.button("Use Clipboard");
			ImGui.endDisabled();
			ImGuiHelper.tooltip("Clipboard is empty", 512);
		} else {
			if (ImGui.button("Use Clipboard")) {
				this.setBlueprint(Clipboard.INSTANCE.getClipboard());
			}
		}

		if (this.blueprint == null) {
			ImGui.text("No blueprint selected.");
		} else {
			ImGui.text("Selected: " + this.blueprint.name());
		}

		DBToolsImGuiHelper.finishBorder();
	}

	/**
	 * Every change of the blueprint must go through here so that this node and its downstream
	 * nodes recompute. Assigning the field directly would leave their regions stale.
	 */
	private void setBlueprint(ClipboardObject blueprint) {
		this.blueprint = blueprint;
		markDirty();
		graph.markDownstreamDirty(this);
	}

	@Override
	public UserAction.ActionResult callAction(UserAction action, Object object) {
		return UserAction.ActionResult.NOT_HANDLED;
	}

	@Override
	public void copyStateInto(GraphNode target) {
		if (target instanceof BlueprintNode t) {
			// Only a non-null blueprint is copied, so otherwise the target keeps its own
			// selection. When it is copied, both nodes hold the same ClipboardObject reference.
			if (blueprint != null) {
				t.setBlueprint(blueprint);
			}
		}
	}

	@Override
	public void render(AxiomWorldRenderContext rc) {}
}
