/*
 * Collects bottom slabs along a brush stroke and pushes them as one block change. A right-click
 * builds an async pather over the brush shape. While the button stays held, render updates the
 * path provider each frame, and the pather callback tests each visited position for an edge and
 * adds slabs to the shared region. Releasing the button finishes the provider, pushes the region
 * with a block-count label and resets. Escape, cancel, undo or redo discard the stroke instead.
 * The edge mode and slab palette are read once per stroke, when the pather is created.
 */
package com.meltelor.dbtools.client.SlabBrush;

import com.meltelor.dbtools.client.Utils.Smoothing.BlockColorMapper;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.block_maps.BlockColourMap;
import com.moulberry.axiom.brush_shapes.BrushShape;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.BrushWidget;
import com.moulberry.axiom.pather.async.AsyncToolPathProvider;
import com.moulberry.axiom.pather.async.AsyncToolPather;
import com.moulberry.axiom.pather.async.AsyncToolPatherUnique;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.RegionHelper;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2771;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * Paths across the surface and turns edges into bottom slabs. An edge is a solid block with a
 * non-solid block above it whose horizontal neighbour is non-solid but stands on a solid block.
 * Slabs are colour-matched to the block they stand for. The mode decides which side of the edge
 * is converted.
 */
@Environment(EnvType.CLIENT)
public class SlabBrushTool implements Tool {
    /**
     * Mode values are indexes into MODE_NAMES and are what the combo writes into mode[0];
     * createToolPather derives its shave and raise flags from them, with MODE_BOTH setting both.
     */
    private static final int MODE_SHAVE = 0;
    private static final int MODE_RAISE = 1;
    private static final int MODE_BOTH = 2;
    private static final String[] MODE_NAMES = {"Shave high edge", "Raise low edge", "Both (smoothest)"};

    // Horizontal neighbours to inspect for an edge.
    private static final int[][] NEIGHBOURS = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };

    private final char iconChar;

    private final BrushWidget brushWidget = new BrushWidget();
    /**
     * A one-element array so the ImGui combo can write the chosen index back; it is read only when
     * a stroke starts.
     */
    private final int[] mode = {MODE_SHAVE};

    /**
     * Slabs of the current stroke: the pather callback fills it, render draws it as a preview, and
     * it is pushed as the change on release.
     */
    private final ChunkedBlockRegion region = new ChunkedBlockRegion();
    /**
     * True from a right-click that created a pather until the stroke ends; render uses it to
     * choose between the hover preview and stroke handling.
     */
    private boolean usingTool = false;
    private AsyncToolPathProvider pathProvider = null;

    public SlabBrushTool(char iconChar) {
        this.iconChar = iconChar;
    }

    @Override
    public void reset() {
        this.partialReset();
    }

    /**
     * Ends any stroke by clearing the preview region and closing the path provider, so no old
     * pather keeps feeding the region. It is also called before a new stroke, so a right-click
     * during a stroke discards its unpushed slabs.
     */
    private void partialReset() {
        this.usingTool = false;
        this.region.clear();
        if (this.pathProvider != null) {
            this.pathProvider.close();
            this.pathProvider = null;
        }
    }

    /**
     * Undo changes the world the region was built against, so the pending stroke is dropped rather
     * than pushed later.
     */
    @Override
    public void afterBlockBufferUndo() {
        this.reset();
    }

    @Override
    public void afterBlockBufferRedo() {
        this.reset();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        switch (action) {
            case RIGHT_MOUSE -> {
                // Discarding first means a second right-click restarts the stroke rather than
                // running two providers.
                this.partialReset();
                AsyncToolPather toolPather = this.createToolPather(this.brushWidget.getBrushShape());
                // The pather is null only when no client level is loaded; the click is still
                // reported as used, but no stroke begins.
                if (toolPather != null) {
                    this.usingTool = true;
                    this.pathProvider = new AsyncToolPathProvider(toolPather).includeNonSolid(false);
                }
                return UserAction.ActionResult.USED_STOP;
            }
            case ESCAPE -> {
                // Escape is consumed only during a stroke; otherwise it falls out of the switch to
                // NOT_HANDLED.
                if (this.usingTool) {
                    this.partialReset();
                    return UserAction.ActionResult.USED_STOP;
                }
            }
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void render(AxiomWorldRenderContext context) {
        // When not stroking, the brush is previewed at the block under the cursor, or not at all
        // if the ray hits no block.
        if (!this.usingTool) {
            RayCaster.RaycastResult rayCastResult = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
            if (rayCastResult != null) {
                this.brushWidget.renderPreview(context, class_243.method_24954(rayCastResult.blockPos()), 3);
            }
        } else {
            if (Tool.cancelUsing()) {
                this.partialReset();
                return;
            }

            // Releasing button 1 ends the stroke. The provider is finished before the region is
            // counted and pushed, so the label and the change come from the same region; 1234
            // slabs gives "Slab Brush (1,234 blocks)" in an English locale.
            if (!Tool.isMouseDown(1)) {
                this.pathProvider.finish();
                String blocks = NumberFormat.getInstance().format(region.count());
                RegionHelper.pushBlockRegionChange(this.region, new Long2ObjectOpenHashMap<>(),
                        "Slab Brush (" + blocks + " blocks)", 0);
                this.partialReset();
                return;
            }

            class_638 level = class_310.method_1551().field_1687;
            if (level != null) {
                // Each frame advances the pather, which is where new slabs enter the region.
                this.pathProvider.update();
                // Nanos become milliseconds and are divided by 400, so sin repeats about every 2.5
                // seconds; with partial in [-1, 1] the two render values swing over 0.5 to 1.0 and
                // 0.1 to 0.5 in opposite directions.
                float partial = (float) Math.sin(context.nanos() / 1000000d / 50d / 8d);
                this.region.render(context, class_243.field_1353, 0.75f + partial * 0.25f, 0.3f - partial * 0.2f);
            }
        }
    }

    @Nullable
    private AsyncToolPather createToolPather(BrushShape brushShape) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }
        // The slab palette is built once per stroke and captured by the callback.
        List<BlockColorMapper.ColorEntry> slabs = BlockColorMapper.toEntries(BlockColorMapper.getSlabs(null));
        // The flags are captured now, so a mode change during a stroke applies only from the next
        // stroke.
        boolean shave = this.mode[0] == MODE_SHAVE || this.mode[0] == MODE_BOTH;
        boolean raise = this.mode[0] == MODE_RAISE || this.mode[0] == MODE_BOTH;

        // The callback runs for each brush position and only adds to the region; the world is
        // never edited here.
        return new AsyncToolPatherUnique(brushShape, (x, y, z) -> {
            class_2680 self = level.method_8320(new class_2338(x, y, z));
            if (!self.method_51367()) {
                return; // only solid blocks can be shaved or raised
            }
            if (level.method_8320(new class_2338(x, y + 1, z)).method_51367()) {
                return; // buried, not a surface — slab smoothing only touches surfaces
            }

            // Makes the shave happen once even when several neighbours qualify, while raise still
            // adds a slab beside every qualifying neighbour.
            boolean shavedSelf = false;
            for (int[] n : NEIGHBOURS) {
                // Edge test: this column's neighbour is open at our level but covered at our floor.
                if (level.method_8320(new class_2338(x + n[0], y, z + n[1])).method_51367()) {
                    continue;
                }
                // Example: self is solid at y=64 with air above; the east cell at y=64 is air and
                // the block at y=63 under it is solid, so the east side is one block lower and
                // this column is an edge.
                class_2680 below = level.method_8320(new class_2338(x + n[0], y - 1, z + n[1]));
                if (!below.method_51367()) {
                    continue;
                }

                if (shave && !shavedSelf) {
                    // Turn this high block into a bottom slab, matched to its own colour.
                    this.region.addBlock(x, y, z, waterlog(matchSlab(self, slabs), level, x, y, z));
                    shavedSelf = true;
                }
                if (raise) {
                    // Put a slab on the low side, matched to the block beneath it.
                    int rx = x + n[0];
                    int rz = z + n[1];
                    // The raise slab goes into the open cell beside self at the same y, resting on
                    // below, and takes below's colour.
                    this.region.addBlock(rx, y, rz, waterlog(matchSlab(below, slabs), level, rx, y, rz));
                }
            }
        });
    }

    /** Bottom slab whose colour is closest to the source block's; a fixed fallback slab when the block has no colour. */
    private static class_2680 matchSlab(class_2680 source, List<BlockColorMapper.ColorEntry> slabs) {
        // The colour is looked up by block, not by state; the three Lab components are passed in
        // x, y, z order.
        class_243 lab = BlockColourMap.getLab(source.method_26204());
        class_2680 slab = lab == null
                ? class_2246.field_10454.method_9564()
                : BlockColorMapper.findClosestFromCandidates(
                        new float[] {(float) lab.field_1352, (float) lab.field_1351, (float) lab.field_1350}, slabs);
        // Only a result of the slab class gets its type set to bottom; a result of any other class
        // is returned unchanged.
        if (slab.method_26204() instanceof class_2482) {
            slab = slab.method_11657(class_2482.field_11501, class_2771.field_12681);
        }
        return slab;
    }

    /**
     * Marks a waterloggable slab as waterlogged when there is water in its cell, directly above it or
     * beside it; otherwise the slab is returned unchanged.
     */
    private static class_2680 waterlog(class_2680 slab, class_638 level, int x, int y, int z) {
        // A state without the waterlogged property is returned as is, so non-slab results pass
        // through.
        if (!slab.method_28498(class_2482.field_11502)) {
            return slab; // not waterloggable
        }
        // The cell itself and above are checked first, then the four horizontal sides; the first
        // water found waterlogs the slab, and the block below is never checked.
        if (isWater(level, x, y, z) || isWater(level, x, y + 1, z)) {
            return slab.method_11657(class_2482.field_11502, true);
        }
        for (int[] n : NEIGHBOURS) {
            if (isWater(level, x + n[0], y, z + n[1])) {
                return slab.method_11657(class_2482.field_11502, true);
            }
        }
        return slab;
    }

    private static boolean isWater(class_638 level, int x, int y, int z) {
        // The fluid at the position is tested against the water tag, so both source and flowing
        // water count.
        return level.method_8320(new class_2338(x, y, z)).method_26227().method_15767(class_3486.field_15517);
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("Brush");
        this.brushWidget.displayImgui();
        ImGuiHelper.separatorWithText("DBTools: Slab Brush");
        ImGuiHelper.combo("Edge Mode", this.mode, MODE_NAMES);
        // isItemHovered refers to the last widget drawn, so this tooltip appears while the mode
        // combo is hovered.
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text("Shave: turn the higher edge block into a bottom slab.");
            ImGui.text("Raise: add a bottom slab on top of the lower neighbour.");
            ImGui.text("Both: do both, meeting in the middle.");
            ImGui.endTooltip();
        }
    }

    @Override
    public boolean initiateAdjustment() {
        return this.brushWidget.initiateAdjustment();
    }

    @Override
    public class_241 renderAdjustment(float mouseX, float mouseY, class_241 mouseDelta) {
        return this.brushWidget.renderAdjustment(mouseX, mouseY, mouseDelta);
    }

    @Override
    public boolean showToolSmoothing() {
        return true;
    }

    @Override
    public String name() {
        return "DBTools: Slab Brush";
    }

    @Override
    public char iconChar() {
        return iconChar;
    }

    @Override
    public String keybindId() {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }

    @Override
    public void writeSettings(class_2487 tag) {
        this.brushWidget.writeSettings(tag);
    }

    @Override
    public void loadSettings(class_2487 tag) {
        this.brushWidget.loadSettings(tag);
    }
}
