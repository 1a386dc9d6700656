/*
 * Outputs a NoiseSampler built from the chosen noise type, seed and scale. The tool panel edits
 * these three settings. Any change marks this node and its dependents dirty and invalidates a
 * 128×128 greyscale preview. That preview is rebuilt lazily during the next panel draw. compute
 * builds a fresh noise and sampler on every call, so its result never depends on the preview
 * state.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.StartNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.NodeEditor.Noise.NoiseSampler;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.noise.MetaballNoise;
import com.moulberry.axiom.noise.NoiseInterface;
import com.moulberry.axiom.noise.SimplexNoise;
import com.moulberry.axiom.noise.SplatterNoise;
import com.moulberry.axiom.noise.VoronoiEdgesNoise;
import com.moulberry.axiom.noise.WhiteNoise;
import com.moulberry.axiom.noise.WorleyNoise;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.utils.DynamicTextureSupplier;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;

@Environment(EnvType.CLIENT)
public class NoiseNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = NoiseNode::new;

    /**
     * The position of each name is its type index, so the order here must match the constants
     * below and the cases in buildNoise. The combo stores the selected position into noiseType.
     */
    private static final String[] TYPE_NAMES = {
            "Simplex",
            "Voronoi Edges",
            "Worley",
            "Metaball",
            "White",
            "Splatter"
    };

    // Indices of the entries in TYPE_NAMES.
    private static final int SIMPLEX        = 0;
    private static final int VORONOI_EDGES  = 1;
    private static final int WORLEY         = 2;
    private static final int METABALL       = 3;
    private static final int WHITE          = 4;
    private static final int SPLATTER       = 5;

    /**
     * 128 pixels cover 64 world units, so each preview pixel steps half a unit.
     */
    private static final int PREVIEW_SIZE = 128;
    private static final double PREVIEW_WORLD_SPAN = 64.0;

    /**
     * One-element arrays, because the ImGui widgets write the edited value back through an array.
     */
    private final int[] noiseType = {SIMPLEX};
    private final int[] seed      = {1234};
    private final float[] scale   = {16f};

    private DynamicTextureSupplier previewSupplier;
    private class_1043 previewTexture;
    /**
     * Starts false so that the first panel draw builds the preview.
     */
    private boolean previewValid = false;

    public NoiseNode(int id, Graph.PinAllocator alloc, Graph graph) {
        super(id, graph);
        outputPins.add(new Pin("Noise", NoiseSampler.class, alloc.next()));
    }

    private NoiseInterface buildNoise() {
        long s = seed[0];
        // The default branch covers SIMPLEX and any index outside the known cases.
        return switch (noiseType[0]) {
            case VORONOI_EDGES -> new VoronoiEdgesNoise(s, 1.0f);
            case WORLEY        -> new WorleyNoise(s, 1.0f, -1.0f, 0.7f, 0.3f);
            case METABALL      -> new MetaballNoise(s, 1.0f, 1.0f);
            case WHITE         -> new WhiteNoise(s);
            case SPLATTER      -> new SplatterNoise(s, 10.0f, 10.0f, 10.0f);
            default            -> new SimplexNoise(s);
        };
    }

    @Override public Object compute() {
        return new NoiseSampler(buildNoise(), scale[0]);
    }

    @Override public int categoryColor() { return GraphUtils.COLOR_CATEGORY_NOISE; }
    @Override public String getName() { return "Noise"; }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();

        boolean changed = false;
        changed |= ImGuiHelper.combo("Type", noiseType, TYPE_NAMES);
        changed |= ImGuiHelper.inputInt("Seed", seed);
        changed |= ImGui.sliderFloat("Scale", scale, 1f, 128f, "%.1f");

        // Only a real edit invalidates the preview and the graph. Without an edit, redrawing the
        // panel does no rebuild work.
        if (changed) {
            previewValid = false;
            markDirty();
            graph.markDownstreamDirty(this);
        }

        if (!previewValid) rebuildPreview();
        if (previewTexture != null) {
            int texId = previewTexture.method_4624();
            ImGui.image(texId, (float) PREVIEW_SIZE, (float) PREVIEW_SIZE,
                    0f, 0f, 1f, 1f);
        }

        DBToolsImGuiHelper.finishBorder();
    }

    private void rebuildPreview() {
        // The previous supplier is closed before a new one replaces it, so each rebuild leaves at
        // most one live preview texture.
        if (previewSupplier != null) {
            previewSupplier.close();
            previewSupplier = null;
            previewTexture = null;
        }

        // Built from the same buildNoise and scale as compute, so the preview shows what
        // downstream nodes will sample.
        NoiseSampler sampler = new NoiseSampler(buildNoise(), scale[0]);
        class_1011 img = new class_1011(PREVIEW_SIZE, PREVIEW_SIZE, false);
        for (int py = 0; py < PREVIEW_SIZE; py++) {
            for (int px = 0; px < PREVIEW_SIZE; px++) {
                // For example, px = 64 gives 64 / 128 × 64 = 32.0. The sample is taken at height 0
                // with py mapped to z.
                double wx = (px / (double) PREVIEW_SIZE) * PREVIEW_WORLD_SPAN;
                double wz = (py / (double) PREVIEW_SIZE) * PREVIEW_WORLD_SPAN;
                double v = sampler.sample(wx, 0.0, wz);
                // Maps −1..1 onto 0..1. For example, v = 0 gives t = 0.5 and g = 127. The clamp on
                // the next line absorbs values outside that range.
                double t = v * 0.5 + 0.5;
                int g = Math.max(0, Math.min(255, (int) (t * 255.0)));
                // The same g goes into all three colour channels under full alpha, so the pixel is
                // an opaque grey whatever the channel order.
                int abgr = 0xFF000000 | (g << 16) | (g << 8) | g;
                img.method_4305(px, py, abgr);
            }
        }

        previewSupplier = new DynamicTextureSupplier(img);
        previewTexture = previewSupplier.get();
        previewValid = true;
    }

    @Override public UserAction.ActionResult callAction(UserAction action, Object object) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        // Copies only the three settings, writing into the other node's existing arrays.
        if (!(other instanceof NoiseNode o)) return;
        o.noiseType[0] = noiseType[0];
        o.seed[0] = seed[0];
        o.scale[0] = scale[0];
    }

    @Override public void render(AxiomWorldRenderContext rc) {}
}
