/*
 * Moves every block of an input region by an amount read from a noise sampler, producing a new
 * region with the same block states at jittered positions. compute pulls the Region and Noise
 * inputs through GraphUtils.evaluateInput. It then picks either one distance for all axes or one
 * per axis, and samples the noise three times per block to get integer offsets. The tool panel
 * edits those distances and flags this node and its downstream nodes dirty so the graph
 * recomputes. copyStateInto carries the same settings to another DisplaceNode.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.NodeEditor.Noise.NoiseSampler;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DisplaceNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = DisplaceNode::new;

    // Sample offsets so each axis reads a different part of the noise field
    private static final double OFF_X = 1000.0;
    private static final double OFF_Y = 2000.0;
    private static final double OFF_Z = 3000.0;

    /**
     * Held in a one-element array because ImGui.sliderFloat writes the edited value into element
     * 0; this value scales all three axes while separateAxis is false.
     */
    private final float[] distance = { 8.0f };

    /**
     * When true, distanceX, distanceY and distanceZ each scale their own axis and distance is
     * ignored; whichever set is unused keeps its value for when the checkbox is toggled back.
     */
    private boolean separateAxis = false;
    private final float[] distanceX = { 8.0f };
    private final float[] distanceY = { 8.0f };
    private final float[] distanceZ = { 8.0f };

    public DisplaceNode(int nodeId, Graph.PinAllocator alloc, Graph graph) {
        super(nodeId, graph);
        this.inputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        this.inputPins.add(new Pin("Noise", NoiseSampler.class, alloc.next()));
        this.outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
    }

    @Override
    public Object compute() {
        Object regionIn = GraphUtils.evaluateInput(this, 0, graph);
        Object noiseIn = GraphUtils.evaluateInput(this, 1, graph);

        // If either input is missing or of the wrong type, the code falls through to return null,
        // so a partly wired node yields no region.
        if (regionIn instanceof ChunkedBlockRegion source &&
                noiseIn instanceof NoiseSampler n) {

            float dx = this.separateAxis ? this.distanceX[0] : this.distance[0];
            float dy = this.separateAxis ? this.distanceY[0] : this.distance[0];
            float dz = this.separateAxis ? this.distanceZ[0] : this.distance[0];

            ChunkedBlockRegion result = new ChunkedBlockRegion();

            source.forEachEntry((x, y, z, state) -> {

                // Each sample is scaled by its axis distance and rounded to whole blocks. For
                // example, a sample of 0.3 with distance 8 gives 2.4 and moves x by 2, while -0.45
                // gives -3.6 and moves it by -4. A distance of 0 leaves that axis unchanged.
                int ox = Math.round((float)(n.sample(x + OFF_X, y, z) * dx));
                int oy = Math.round((float)(n.sample(x, y + OFF_Y, z) * dy));
                int oz = Math.round((float)(n.sample(x, y, z + OFF_Z) * dz));

                // Several source blocks can round to the same target cell, so the result need not
                // hold as many entries as the source.
                result.addBlock(x + ox, y + oy, z + oz, state);
            });

            return result;
        }

        return null;
    }

    @Override
    public int categoryColor() {
        return GraphUtils.COLOR_CATEGORY_TRANSFORM;
    }

    @Override
    public String getName() {
        return "Displace";
    }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();

        boolean changed = false;

        if (ImGui.checkbox("Separate XYZ", this.separateAxis)) {
            this.separateAxis = !this.separateAxis;
            changed = true;
        }

        if (this.separateAxis) {
            // Uses |= rather than || so every slider is still drawn in a frame where an earlier
            // one already reported a change.
            changed |= ImGui.sliderFloat("Distance X", this.distanceX, 0f, 64f, "%.1f");
            changed |= ImGui.sliderFloat("Distance Y", this.distanceY, 0f, 64f, "%.1f");
            changed |= ImGui.sliderFloat("Distance Z", this.distanceZ, 0f, 64f, "%.1f");
        } else {
            changed |= ImGui.sliderFloat("Distance", this.distance, 0f, 64f, "%.1f");
        }

        DBToolsImGuiHelper.finishBorder();

        if (changed) {
            markDirty();
            graph.markDownstreamDirty(this);
        }
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object settingsToSync) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        if (!(other instanceof DisplaceNode t)) return;

        t.distance[0] = this.distance[0];

        t.separateAxis = this.separateAxis;
        t.distanceX[0] = this.distanceX[0];
        t.distanceY[0] = this.distanceY[0];
        t.distanceZ[0] = this.distanceZ[0];
    }

    @Override
    public void render(AxiomWorldRenderContext context) {
    }
}
