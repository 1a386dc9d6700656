/*
 * Filters an input region down to the blocks that pass a mask taken from Axiom's tool mask window,
 * returning them in a new region. Each node keeps its own mask settings as a tag, and the static
 * activeMaskNodeId records which node last loaded its tag into the shared window. Every frame the
 * tool panel writes the window's settings back. When they differ, it stores them, rebuilds
 * currentMask from MaskManager and marks the graph dirty. compute then tests each block with a
 * MaskContext whose chunk provider reads from the source region.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.AsyncChunkProvider;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.EditorWindowType;
import com.moulberry.axiom.editor.windows.global_mask.ToolMaskWindow;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class MaskNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = MaskNode::new;

    // Serves block states from the region being masked instead of the world
    @Environment(EnvType.CLIENT)
    private static final class RegionChunkProvider extends AsyncChunkProvider {
        private final ChunkedBlockRegion region;

        RegionChunkProvider(class_1937 level, ChunkedBlockRegion region) {
            super(level);
            this.region = region;
        }

        /**
         * Block-state lookups made through this method come from the region via
         * getBlockStateOrAir, using the position's three coordinates, so the mask sees the
         * region's contents at those coordinates.
         */
        public class_2680 getBlockState(class_2338 pos) {
            return this.region.getBlockStateOrAir(pos.method_10263(), pos.method_10264(), pos.method_10260());
        }
    }

    // Node whose mask settings are currently loaded into Axiom's mask window
    private static int activeMaskNodeId = -1;

    private class_2487 maskTag = new class_2487();
    private MaskElement currentMask = null;

    public MaskNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
        super(nodeId, graph);
        this.inputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        this.outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
    }

    @Override
    public Object compute() {
        Object in = GraphUtils.evaluateInput(this, 0, graph);
        if (!(in instanceof ChunkedBlockRegion source)) return null;

        MaskElement mask = this.currentMask;
        ChunkedBlockRegion result = new ChunkedBlockRegion();

        // With no mask built yet, every block is copied unchanged, so a freshly created node
        // passes its input through.
        if (mask == null) {
            source.forEachEntry(result::addBlock);
            return result;
        }

        // One MaskContext is reused for every block, so setPosition must run before each test for
        // the mask to judge the current coordinates.
        MaskContext maskContext = new MaskContext(new RegionChunkProvider(class_310.method_1551().field_1687, source));
        source.forEachEntry((x, y, z, state) -> {
            maskContext.setPosition(x, y, z);
            if (mask.test(maskContext)) {
                result.addBlock(x, y, z, state);
            }
        });

        return result;
    }
    @Override
    public int categoryColor() {
        return GraphUtils.COLOR_CATEGORY_TRANSFORM;
    }

    @Override
    public String getName() {
        return "Mask";
    }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();

        // All mask nodes share the window, so this node's tag is loaded only when a different node
        // was shown last. Doing this before writeSettings keeps the comparison below from adopting
        // another node's settings as this node's own.
        if (activeMaskNodeId != this.getNodeId()) {
            ToolMaskWindow.loadSettings(this.maskTag);
            activeMaskNodeId = this.getNodeId();
        }

        class_2487 freshTag = new class_2487();
        ToolMaskWindow.writeSettings(freshTag);

        // Whole tags are compared each frame, so the mask is rebuilt and the graph recomputed only
        // when some setting actually changed.
        if (!freshTag.equals(this.maskTag)) {
            this.maskTag = freshTag;
            this.currentMask = MaskManager.getDestMaskWithoutDefaultSelection();
            markDirty();
            graph.markDownstreamDirty(this);
        }

        if (ImGui.button("Open Mask Editor")) {
            EditorWindowType.TOOL_MASKS.setOpen(true);
        }

        ImGui.textDisabled("Edit the mask in Axiom's Mask window;");
        ImGui.textDisabled("it applies to this node's output.");

        DBToolsImGuiHelper.finishBorder();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object settingsToSync) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        if (!(other instanceof MaskNode t)) return;
        // The tag is passed through method_10553, while currentMask is assigned by reference, so
        // both nodes refer to the same MaskElement object.
        t.maskTag = this.maskTag.method_10553();
        t.currentMask = this.currentMask;
    }

    @Override
    public void render(AxiomWorldRenderContext context) {
    }
}
