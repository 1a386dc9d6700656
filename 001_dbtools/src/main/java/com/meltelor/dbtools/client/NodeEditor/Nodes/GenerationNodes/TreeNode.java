/*
 * Pastes a tree built from tree settings, filtered through the destination mask, at the position
 * arriving on the node's input. The settings live in a TreeTool that each node owns. The preset
 * widget reads and writes them as class_2487 tags through writeSettings and loadSettings. A
 * successful load recomputes the tree's points and marks this node and its downstream nodes dirty.
 * compute only shifts the blocks already held in the tree's chunkedBlockRegion and never
 * recalculates the tree, while copyStateInto reuses the same tag round trip.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.GenerationNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.TreeTool.Presets.LoadSettings;
import com.meltelor.dbtools.client.TreeTool.Presets.TreeToolPresets;
import com.meltelor.dbtools.client.TreeTool.Presets.WriteSettings;
import com.meltelor.dbtools.client.TreeTool.TreeTool;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.PresetWidget;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class TreeNode extends GraphNode {

	public static final GraphNodeFactory FACTORY = TreeNode::new;

	private final PresetWidget presetWidget;
	private final TreeTool treeTool;

	public TreeNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
		super(nodeId, graph);
		inputPins.add(new Pin("Position", class_2338.class, alloc.next()));
		outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));

		// Each node has its own TreeTool, so trees in different nodes keep separate settings and
		// seeds.
		this.treeTool = new TreeTool();
		this.presetWidget = new PresetWidget(
				this::loadSettings, this::writeSettings, "dbtools_tree", TreeToolPresets.getDefaultPresets()
		);
	}

	public void writeSettings(class_2487 tag) {
		WriteSettings.writeSettings(treeTool.tree.config, treeTool.seed, tag);
	}

	public void loadSettings(class_2487 tag) {
		if (LoadSettings.loadSettings(treeTool.tree.config, treeTool.seed, tag)) {
			// The saved block position is reset to 0, 0, 0 before calcPoints runs. pasteInto later
			// recentres the stored blocks on the requested position.
			treeTool.tree.config.meta.savedBlockPos = new class_2338(0, 0, 0);
			treeTool.tree.calcPoints(treeTool.getSeed());
			markDirty();
			graph.markDownstreamDirty(this);
		}
	}

	@Override
	public Object compute() {
		// All inputs are evaluated, but only the first is used, and with no inputs the result is
		// null.
		List<Object> results = GraphUtils.evaluateAllInputs(this, graph);
		if (results.isEmpty()) return null;
		Object value = results.get(0);

		if (value instanceof class_2338 pos) {
			ChunkedBlockRegion region = new ChunkedBlockRegion();
			Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
			MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
			// The current destination mask decides which tree blocks land in the region.
			MaskElement maskElement = MaskManager.getDestMask();

			// pasteInto never writes to blockEntities, and the map is not returned, so the output
			// holds blocks only.
			pasteInto(region, blockEntities, pos, maskContext, maskElement);
			return region;
		}

		return null;
	}

	@Override
	public String getName() {
		return "Tree";
	}

	@Override
	public int categoryColor() {
		return GraphUtils.COLOR_CATEGORY_GENERATION;
	}

	@Override
	public void displayNodeImguiOptions() {
		GraphUtils.drawStandardNodeBody(this);
	}

	@Override
	public void displayToolImguiOptions() {
		DBToolsImGuiHelper.setupBorder();
		ImGuiHelper.separatorWithText(AxiomI18n.get("axiom.widget.presets"));
		presetWidget.displayImgui(false, false);
		DBToolsImGuiHelper.finishBorder();
	}

	@Override
	public UserAction.ActionResult callAction(UserAction action, Object object) {
		return UserAction.ActionResult.NOT_HANDLED;
	}

	@Override
	public void copyStateInto(GraphNode target) {
		if (target instanceof TreeNode t) {
			// Copies through a fresh tag, so the target gets its settings through loadSettings
			// instead of sharing this node's TreeTool, and a successful load also marks it dirty.
			class_2487 tag = new class_2487();
			this.writeSettings(tag);
			t.loadSettings(tag);
		}
	}

	@Override
	public void pasteInto(ChunkedBlockRegion into, Long2ObjectMap<CompressedBlockEntity> blockEntities, class_2338 at, MaskContext maskContext, MaskElement maskElement) {
		// A null min means the tree holds no blocks, so nothing is pasted.
		if (treeTool.tree.config.meta.chunkedBlockRegion.min() == null) return;

		int minX = treeTool.tree.config.meta.chunkedBlockRegion.min().method_10263();
		int minY = treeTool.tree.config.meta.chunkedBlockRegion.min().method_10264();
		int minZ = treeTool.tree.config.meta.chunkedBlockRegion.min().method_10260();
		int maxX = treeTool.tree.config.meta.chunkedBlockRegion.max().method_10263();
		int maxY = treeTool.tree.config.meta.chunkedBlockRegion.max().method_10264();
		int maxZ = treeTool.tree.config.meta.chunkedBlockRegion.max().method_10260();

		// Centres the X and Z spans on at, and adds at's method_10264 to each stored Y unchanged.
		// For example, a minX of -3 and a maxX of 5 give (5 + -3) / 2 = 1, so every block shifts
		// by at's method_10263 minus 1. Division truncates toward zero, so a sum of -3 gives -1.
		int xo = at.method_10263() - (maxX + minX) / 2;
		int yo = at.method_10264();
		int zo = at.method_10260() - (maxZ + minZ) / 2;

		treeTool.tree.config.meta.chunkedBlockRegion.forEachEntry((x, y, z, state) -> {
			// The mask is tested at the shifted position, so a block is kept or dropped according
			// to where it lands rather than where it is stored.
			maskContext.setPosition(x + xo, y + yo, z + zo);
			if (maskElement.test(maskContext)) {
				into.addBlock(x + xo, y + yo, z + zo, (class_2680) state);
			}
		});
	}

	@Override
	public void render(AxiomWorldRenderContext rc) {}
}
