/*
 * Recolours an input region. Every block for which method_26215 holds is copied unchanged, and
 * every other block is replaced by an entry from a user-edited palette. The entry is chosen by a
 * hash of the block's coordinates and the node's seed. The tool panel edits the palette and bumps
 * the seed. Either change marks this node and its dependents dirty so compute runs again.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.ObjToMC.PaletteBlock;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.widgets.SelectBlockWidget;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.BlockManipulation;

import imgui.moulberry92.ImGui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public class ColorizeNode extends GraphNode {

    public static final GraphNodeFactory FACTORY = ColorizeNode::new;

    /**
     * The entries pick chooses from. The constructor passes 1 as the minimum fill.
     */
    private final List<PaletteBlock> palette = new ArrayList<>();
    private final SelectBlockWidget selectBlockWidget = new SelectBlockWidget(false);

    /** Bumped by the "Reseed" button to force a fresh random pick. */
    private long seed = 0L;

    public ColorizeNode(int id, Graph.PinAllocator alloc, Graph graph) {
        super(id, graph);
        inputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        outputPins.add(new Pin("Region", ChunkedBlockRegion.class, alloc.next()));
        PaletteBlock.ensureFilledToMinimum(palette, 1);
    }

    @Override public Object compute() {
        Object in = GraphUtils.evaluateInput(this, 0, graph);
        // The empty-palette check also protects pick, where floorMod by a size of zero would
        // throw.
        if (!(in instanceof ChunkedBlockRegion src)) return null;
        if (palette.isEmpty()) return null;

        ChunkedBlockRegion out = new ChunkedBlockRegion();
        src.forEachEntry((x, y, z, blockV) -> {
            class_2680 b = (class_2680) blockV;
            // Blocks for which method_26215 holds keep their own state, so only the other blocks
            // take palette entries.
            if (b.method_26215()) {
                out.addBlock(x, y, z, b);
            } else {
                out.addBlock(x, y, z, pick(x, y, z));
            }
        });
        return out;
    }

    /**
     * Picks a palette entry deterministically per (x, y, z) using a hash of the
     * node's seed combined with the coordinates. Same coordinates + same seed
     * always pick the same color.
     */
    private class_2680 pick(int x, int y, int z) {
        // Each coordinate is multiplied and XORed into the seed, and the result is multiplied. The
        // final shift folds high bits down into the low bits that floorMod mostly depends on.
        long h = seed;
        h ^= x * 7146057691288625177L;
        h ^= y * -2960836687051489901L;
        h ^= z * -6749700624509314617L;
        h *= -7046029254386353131L;
        h ^= h >>> 29;
        // floorMod keeps the index in 0..size−1 even for negative hashes. For example, h = −7 with
        // 3 entries gives index 2.
        int idx = Math.floorMod(h, palette.size());
        PaletteBlock pb = palette.get(idx);
        // When an entry has random properties they are applied through BlockManipulation.
        // Otherwise the stored state is used as is.
        CustomBlockState cbs = pb.randomProperties() != null
                ? BlockManipulation.applyRandomProperties(pb.blockState(), pb.randomProperties())
                : pb.blockState();
        return cbs.getVanillaState();
    }

    @Override public int categoryColor() { return GraphUtils.COLOR_CATEGORY_TRANSFORM; }
    @Override public String getName() { return "Colorize"; }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();

        boolean changed = false;
        changed |= PaletteBlock.renderList(palette, selectBlockWidget, 1, true);

        if (ImGui.button("Reseed")) {
            // Changing the seed changes every hash, which gives a different arrangement of palette
            // entries.
            seed++;
            changed = true;
        }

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
        if (!(other instanceof ColorizeNode o)) return;
        // Clearing first keeps the target's old entries from surviving alongside the copied ones.
        o.palette.clear();
        o.palette.addAll(palette);
        o.seed = seed;
    }

    @Override public void render(AxiomWorldRenderContext rc) {}
}
