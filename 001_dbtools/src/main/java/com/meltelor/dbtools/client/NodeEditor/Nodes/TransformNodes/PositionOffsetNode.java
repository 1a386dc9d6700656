/*
 * Adds a fixed integer offset to a class_2338 input through method_10069 and outputs the resulting
 * value, or null when the input is missing or of another type. The three components are edited in
 * the tool panel, which flags this node and its downstream nodes dirty on change. copyStateInto
 * copies them to another PositionOffsetNode.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(EnvType.CLIENT)
public class PositionOffsetNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = PositionOffsetNode::new;

    /**
     * The order is X, Y, Z, matching the three arguments passed to method_10069 in compute.
     */
    private final int[] offset = { 0, 0, 0 };

    public PositionOffsetNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
        super(nodeId, graph);
        this.inputPins.add(new Pin("Position", class_2338.class, alloc.next()));
        this.outputPins.add(new Pin("Position", class_2338.class, alloc.next()));
    }

    @Override
    public Object compute() {
        Object in = GraphUtils.evaluateInput(this, 0, graph);
        if (!(in instanceof class_2338 pos)) return null;
        // An offset of {0, 0, 0} still goes through method_10069 rather than returning the input
        // object itself.
        return pos.method_10069(this.offset[0], this.offset[1], this.offset[2]);
    }

    @Override
    public int categoryColor() {
        return GraphUtils.COLOR_CATEGORY_TRANSFORM;
    }

    @Override
    public String getName() {
        return "Offset Position";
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
        if (!(other instanceof PositionOffsetNode t)) return;

        // Element values are copied into the target's own array, so the two nodes keep independent
        // offsets afterwards.
        System.arraycopy(this.offset, 0, t.offset, 0, this.offset.length);
    }

    @Override
    public void render(AxiomWorldRenderContext context) {}
}
