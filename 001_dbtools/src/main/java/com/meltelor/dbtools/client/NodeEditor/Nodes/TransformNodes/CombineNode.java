/*
 * Merges two optional input regions into a new one. A is copied in first, then each block of B is
 * written over it according to the selected mode. If both inputs are missing the output is null.
 * If only A is present the output is a copy of A. If only B is present, B is merged into an empty
 * region. Changing the mode in the tool panel marks this node and its dependents dirty.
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
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2682;

@Environment(EnvType.CLIENT)
public class CombineNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = CombineNode::new;

    /**
     * The values follow the order of the labels in the Mode combo.
     */
    private static final int MODE_OVERWRITE = 0;
    private static final int MODE_KEEP_EXISTING = 1;
    private static final int MODE_PREFER_FULL = 2;
    private static final int MODE_AIR_REMOVES = 3;

    /**
     * A one-element array, because the combo writes the selected index back through an array.
     */
    private final int[] mode = {MODE_OVERWRITE};

    public CombineNode(int id, Graph.PinAllocator alloc, Graph graph) {
        super(id, graph);
        inputPins.add(new Pin("A", ChunkedBlockRegion.class, alloc.next()));
        inputPins.add(new Pin("B", ChunkedBlockRegion.class, alloc.next()));
        outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
    }

    @Override public Object compute() {
        Object inA = GraphUtils.evaluateInput(this, 0, graph);
        Object inB = GraphUtils.evaluateInput(this, 1, graph);
        ChunkedBlockRegion rA = inA instanceof ChunkedBlockRegion r ? r : null;
        ChunkedBlockRegion rB = inB instanceof ChunkedBlockRegion r ? r : null;
        if (rA == null && rB == null) return null;

        ChunkedBlockRegion result = new ChunkedBlockRegion();
        if (rA != null) rA.forEachEntry(result::addBlock);
        if (rB == null) return result;

        // The mode is read once into a local, so the lambda uses a single value for the whole
        // merge.
        int m = mode[0];
        rB.forEachEntry((x, y, z, blockV) -> {
            class_2680 b = (class_2680) blockV;
            switch (m) {
                // An existing block for which method_26215 holds counts as empty, so B fills it.
                // Any other existing block from A stays.
                case MODE_KEEP_EXISTING -> {
                    class_2680 existing = result.getBlockStateOrNull(x, y, z);
                    if (existing == null || existing.method_26215()) {
                        result.addBlock(x, y, z, b);
                    }
                }
                // B wins only where A has nothing, or where A's block is not full and B's is. For
                // example, A full and B full keeps A, while A not full and B full takes B.
                case MODE_PREFER_FULL -> {
                    class_2680 existing = result.getBlockStateOrNull(x, y, z);
                    if (existing == null || (!isFull(existing) && isFull(b))) {
                        result.addBlock(x, y, z, b);
                    }
                }
                // In this mode a method_26215 block from B deletes the cell instead of being
                // written. When A is absent, such blocks of B leave no trace.
                case MODE_AIR_REMOVES -> {
                    if (b.method_26215()) {
                        result.unsafeRemoveBlockWithoutDirty(x, y, z);
                    } else {
                        result.addBlock(x, y, z, b);
                    }
                }
                default -> result.addBlock(x, y, z, b);
            }
        });

        // Removals above go through unsafeRemoveBlockWithoutDirty, so the whole result is marked
        // dirty once after the merge.
        result.dirtyAll();
        return result;
    }

    /**
     * Full means method_26215 is false and method_26234 holds for the two fixed arguments.
     */
    private static boolean isFull(class_2680 state) {
        return !state.method_26215() && state.method_26234(
                class_2682.field_12294, class_2338.field_10980);
    }

    @Override public int categoryColor() { return GraphUtils.COLOR_CATEGORY_TRANSFORM; }
    @Override public String getName() { return "Combine Region"; }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();
        boolean changed = ImGuiHelper.combo("Mode", mode, new String[] {
                "Simple overwrite (B wins)",
                "Keep existing (A wins)",
                "Prefer full blocks",
                "Air removes"
        });
        if (changed) {
            markDirty();
            graph.markDownstreamDirty(this);
        }
        DBToolsImGuiHelper.finishBorder();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        if (!(other instanceof CombineNode o)) return;
        o.mode[0] = mode[0];
    }

    @Override public void render(AxiomWorldRenderContext rc) {}
}
