/*
 * Shifts every block of an input region by a fixed whole-block offset, returning a new region with
 * the same block states. The offset is edited as three integers in the tool panel, which flags
 * this node and its downstream nodes dirty on change. copyStateInto copies the offset to another
 * OffsetNode.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class OffsetNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = OffsetNode::new;

    /**
     * Stored as an int array so ImGuiHelper.inputInt can edit X, Y and Z in place; a null or
     * mismatched input makes compute return null regardless of these values.
     */
    private final int[] offset = { 0, 0, 0 };

    public OffsetNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
        super(nodeId, graph);
        this.inputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        this.outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
    }

    @Override
    public Object compute() {
        Object in = GraphUtils.evaluateInput(this, 0, graph);
        if (!(in instanceof ChunkedBlockRegion source)) return null;
        // The components are read into locals before the loop so the lambda captures fixed values.
        // For an offset of {2, 0, -1}, a block at (5, 64, 5) lands at (7, 64, 4).
        int dx = this.offset[0];
        int dy = this.offset[1];
        int dz = this.offset[2];

        ChunkedBlockRegion result = new ChunkedBlockRegion();
        source.forEachEntry((x, y, z, state) -> result.addBlock(x + dx, y + dy, z + dz, state));
        return result;
    }

    @Override
    public int categoryColor() {
        return GraphUtils.COLOR_CATEGORY_TRANSFORM;
    }

    @Override
    public String getName() {
        return "Offset Region";
    }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();

        if (ImGuiHelper.inputInt("Offset (X, Y, Z)", this.offset)) {
            markDirty();
            graph.markDownstreamDirty(this);
        }

        DBToolsImGuiHelper.finishBorder();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object settingsToSync) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        if (!(other instanceof OffsetNode t)) return;

        // Values are copied into the target's own array, so later edits on one node do not change
        // the other.
        System.arraycopy(this.offset, 0, t.offset, 0, this.offset.length);
    }

    @Override
    public void render(AxiomWorldRenderContext context) {}
}
