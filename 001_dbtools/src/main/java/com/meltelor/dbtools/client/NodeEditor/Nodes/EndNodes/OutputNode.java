/*
 * Terminal node of the graph with a single "Region" input. Its compute pulls the values linked
 * into that input through GraphUtils and returns the first one only if it is a ChunkedBlockRegion.
 * Drawing uses the shared standard node body; it handles no tool actions and renders nothing in
 * the world.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.EndNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.List;

public class OutputNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = OutputNode::new;

    public OutputNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
        super(nodeId, graph);
        inputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        this.setNodeSize(90.0f, 0.0f);
    }

    @Override
    public Object compute() {
        List<Object> results = GraphUtils.evaluateAllInputs(this, graph);
        // The list is empty when the pin has no links or every source evaluates to null, because
        // evaluateAllInputs drops nulls.
        if (results.isEmpty()) {
            return null;
        }
        Object value = results.get(0);
        // With several links, only the first non-null value counts; a non-region value yields null
        // instead of a cast failure.
        return value instanceof ChunkedBlockRegion region ? region : null;
    }

    @Override
    public String getName() {
        return "Output";
    }

    @Override
    public int categoryColor() {
        return GraphUtils.COLOR_CATEGORY_END;
    }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {}

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void render(AxiomWorldRenderContext rc) {}
}
