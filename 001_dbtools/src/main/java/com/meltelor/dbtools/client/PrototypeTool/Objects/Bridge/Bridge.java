/*
 * Fills a block region along a path of points that the user places in the world, using
 * AdvancedBPRasterize, for a prototype editing tool. Right clicks add point gizmos, left clicks
 * select them, and escape or delete clear the selection or remove points; each edit sets the
 * recalculate flag. renderSelected updates the gizmos every frame and checks for moved points, a
 * changed active block and a toggled masks window, then calls calculateBlocks when the flag is
 * set. calculateBlocks draws two points as a straight line and three or more as a Catmull-Rom
 * spline into the inherited chunkedBlockRegion. The ImGui panel edits the options that feed it.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.Bridge;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.Rasterization.AdvancedBPRasterize;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.EditorWindowType;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.ChunkRenderOverrider;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.path.CatmullRomSpline;
import com.moulberry.axiom.tools.path.PointConfig;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Keeps two parallel lists, gizmos and pointConfigs, where index i of each describes the same path
 * point, so every insert or remove must touch both at the same index.
 */
@Environment(EnvType.CLIENT)
public class Bridge extends PrototypeObject {
    /**
     * One config per point, and callAction pads it so it never has fewer entries than gizmos.
     */
    private final List<PointConfig> pointConfigs = new ArrayList<>();
    /**
     * Held as a one-element array so the ImGui slider can write the value in place;
     * calculateBlocks passes distance[0] to the rasterizer.
     */
    private final int[] distance = {10};
    private boolean extendToGround = false;
    /**
     * Set by any edit and read in renderSelected; calculateBlocks clears it before rebuilding.
     */
    private boolean recalculate = false;
    /**
     * Compared by reference with Tool.getActiveBlock() each frame, so choosing a different active
     * block rebuilds the region.
     */
    private class_2680 lastActiveBlock = null;
    /**
     * Last seen open state of the masks window, so that opening or closing it triggers a rebuild.
     */
    private boolean maskWindowOpen = false;
    /**
     * Index into gizmos of the selected point, or -1 when none is selected.
     */
    private int activePoint = -1;
    /**
     * The point that a plain left click just deselected. renderSelected resets it to -1, so it
     * only lasts until the next selected render.
     */
    private int justDeselectedPoint = -1;
    private boolean keepExisting = false;

    private ClipboardObject blueprint;

    private ArrayList<Gizmo> gizmos = new ArrayList<>();


    /**
     * Clears every point and the built region but keeps the blueprint, distance and checkbox
     * options. Setting recalculate makes the next renderSelected rebuild the empty state.
     */
    public void reset() {
        gizmos.clear();
        pointConfigs.clear();
        chunkedBlockRegion.clear();
        activePoint = -1;
        recalculate = true;
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object value) {
        // Assumes a local player exists; the check only runs when assertions are enabled.
        assert class_310.method_1551().field_1724 != null;

        switch (action) {
            case RIGHT_MOUSE -> {
                // Points can only be placed once a non-empty blueprint is set; otherwise the click
                // passes through.
                if (blueprint == null || blueprint.blockRegion().isEmpty())
                    return UserAction.ActionResult.NOT_HANDLED;

                RayCaster.RaycastResult raycastResult = Tool.raycastBlock(false, true, true);
                if (raycastResult != null) {

                    int pointLimit = getPointLimit();
                    // At the limit of 256 the click is still consumed, so it does not fall through
                    // to other handlers.
                    if (gizmos.size() >= pointLimit) {
                        return UserAction.ActionResult.USED_STOP;
                    }

                    recalculate = true;

                    // Hides the axes of every existing point so that only the new point's gizmo
                    // stands out.
                    for (Gizmo gizmo : gizmos) {
                        gizmo.enableAxes = false;
                    }

                    // Falls back to the point deselected earlier in the same frame, so a left
                    // click that clears the selection does not lose the insertion spot.
                    int activePoint = this.activePoint;
                    if (activePoint < 0) {
                        activePoint = this.justDeselectedPoint;
                    }
                    // Inserts after the anchor only when the anchor is not the last point.
                    // Example: with points 0..3 and point 1 active, the new gizmo goes to index 2,
                    // gets a default config there, and becomes active. With point 3 active, or
                    // none, it is appended.
                    if (activePoint >= 0 && activePoint < gizmos.size() - 1) {
                        gizmos.add(activePoint + 1, new Gizmo(raycastResult.getBlockPos()));
                        if (pointConfigs.size() < gizmos.size()) {
                            pointConfigs.add(activePoint + 1, new PointConfig(false, false,
                                    (CustomBlockState)class_2246.field_10340.method_9564(), 0));
                        }
                        this.activePoint = activePoint + 1;
                    } else {
                        gizmos.add(new Gizmo(raycastResult.getBlockPos()));
                        // Pads until both lists have the same length, which also repairs a shorter
                        // pointConfigs list.
                        while (pointConfigs.size() < gizmos.size()) {
                            pointConfigs.add(new PointConfig(false, false,
                                    (CustomBlockState)class_2246.field_10340.method_9564(), 0));
                        }
                        this.activePoint = gizmos.size() - 1;
                    }
                }

                return UserAction.ActionResult.USED_STOP;
            }
            case LEFT_MOUSE -> {
                // Gizmos that already show axes get the click first, so dragging a handle of the
                // selected point takes priority over selecting another point.
                for (Gizmo gizmo : gizmos) {
                    if (gizmo.enableAxes) {
                        boolean clicked = gizmo.leftClick();
                        if (clicked) {
                            return UserAction.ActionResult.USED_CONT;
                        }
                    }
                }

                Gizmo disableExcept = null;

                // Then the first gizmo without axes that reports a click becomes the active point.
                // The loop stops there, so overlapping points resolve to the lowest index.
                for (int i = 0; i < gizmos.size(); i++) {
                    Gizmo gizmo = gizmos.get(i);
                    if (!gizmo.enableAxes) {
                        boolean hovered = gizmo.leftClick();
                        if (hovered) {
                            this.activePoint = i;
                            disableExcept = gizmo;
                            break;
                        }
                    }
                }

                // Turns off axes on all other gizmos so that only one point shows handles.
                if (disableExcept != null) {
                    for (Gizmo gizmo : gizmos) {
                        if (gizmo != disableExcept) {
                            gizmo.enableAxes = false;
                        }
                    }
                    return UserAction.ActionResult.USED_STOP;
                }

                // A click on empty space clears the selection unless Ctrl or Cmd is held. The old
                // index is stored so the next right click can still insert after it.
                if (!EditorUI.isCtrlOrCmdDown()) {
                    if (this.activePoint >= 0) {
                        this.justDeselectedPoint = this.activePoint;
                    }
                    for (Gizmo gizmo : gizmos) {
                        gizmo.enableAxes = false;
                    }

                    this.activePoint = -1;
                }

                // Returns NOT_HANDLED so the click can still reach other handlers after clearing
                // the selection.
                return UserAction.ActionResult.NOT_HANDLED;
            }
            case ESCAPE -> {
                // Escape is consumed only when a valid point is selected; otherwise it falls out
                // of the switch and returns NOT_HANDLED.
                if (activePoint >= 0 && activePoint < gizmos.size()) {
                    for (Gizmo gizmo : gizmos) {
                        gizmo.enableAxes = false;
                    }
                    activePoint = -1;
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            case DELETE -> {
                // Deletes the selected point from both parallel lists. With no selection and at
                // least one point, it clears the whole path. With no points, the key is not
                // handled.
                if (activePoint >= 0 && activePoint < gizmos.size()) {
                    gizmos.remove(activePoint);
                    pointConfigs.remove(activePoint);
                    activePoint = -1;
                    recalculate = true;
                    return UserAction.ActionResult.USED_STOP;
                } else if (!gizmos.isEmpty()) {
                    reset();
                    return UserAction.ActionResult.USED_STOP;
                }
            }
        }

        return UserAction.ActionResult.NOT_HANDLED;
    }

    // Removes the selected point, or all points when none is selected
    public void deleteSelectedBridgeSegment() {
        if (activePoint >= 0 && activePoint < gizmos.size()) {
            gizmos.remove(activePoint);
            pointConfigs.remove(activePoint);
            activePoint = -1;
            recalculate = true;
        } else if (!gizmos.isEmpty()) {
            reset();
        }
    }

    /**
     * Only counts points; a path with one point is not empty even though it builds no blocks.
     */
    public boolean isEmpty() {
        return gizmos.isEmpty();
    }

    @Override
    public void renderSelected(class_243 cameraPos, boolean hasSelection, boolean singleSelection,
                               boolean useRelativePositions, AxiomWorldRenderContext context) {
        // Point gizmos are drawn when relative positions are in use or when any point is being
        // dragged.
        boolean renderGizmos = useRelativePositions;

        int pointLimit = getPointLimit();
        // Trims excess points from the end so the count never stays above the limit, and marks the
        // path for a rebuild.
        while (gizmos.size() > pointLimit) {
            gizmos.remove(gizmos.size() - 1);
            recalculate = true;
        }

        justDeselectedPoint = -1;

        boolean grabbed = false;

        for (Gizmo gizmo : gizmos) {
            // The target position is read before and after update() so that a drag shows up as a
            // changed position and triggers a rebuild.
            class_2338 previousPosition = gizmo.getTargetPosition();

            gizmo.update(context.nanos(), cameraPos, hasSelection, singleSelection, useRelativePositions);
            // Each flag is true when the camera coordinate on that axis is greater than the
            // gizmo's coordinate, so the axis handles can face the viewer.
            gizmo.setAxisDirections(context.position().field_1352 > gizmo.getTargetPosition().method_10263(),
                    context.position().field_1351 > gizmo.getTargetPosition().method_10264(),
                    context.position().field_1350 > gizmo.getTargetPosition().method_10260());

            if (gizmo.isGrabbed()) {
                renderGizmos = true;
                grabbed = true;
            }

            if (!gizmo.getTargetPosition().equals(previousPosition)) {
                recalculate = true;
            }
        }

        // The placement preview is shown only when a new point could actually be added: nothing is
        // grabbed and the count is below the limit.
        if (!grabbed && gizmos.size() < getPointLimit()) {
            RayCaster.RaycastResult raycastResult = Tool.raycastBlock(false, true, true);
            Tool.renderRaycastOverlay(context, raycastResult);
        }

        if (Tool.getActiveBlock() != lastActiveBlock) {
            lastActiveBlock = Tool.getActiveBlock();
            recalculate = true;
        }

        boolean maskWindowOpen = EditorWindowType.TOOL_MASKS.isOpen();
        if (this.maskWindowOpen != maskWindowOpen) {
            this.maskWindowOpen = maskWindowOpen;
            recalculate = true;
        }

        // Rebuilds at most once per frame, however many triggers above fired.
        if (recalculate) {
            calculateBlocks();
        }

        class_4587 matrices = context.poseStack();
        // Pushes the pose stack and translates by minus the camera position so drawing can use
        // world coordinates; the matching pop follows drawPoints.
        matrices.method_22903();
        matrices.method_22904(-context.position().field_1352, -context.position().field_1351, -context.position().field_1350);

        class_2338 hoveredPoint = null;
        // Only computes a hover target while a point is selected and another can still be added.
        if (activePoint >= 0 && !grabbed && gizmos.size() < getPointLimit()) {
            RayCaster.RaycastResult raycast = Tool.raycastBlock();
            if (raycast != null) {
                hoveredPoint = raycast.blockPos();
            }
        }

        drawPoints(matrices, hoveredPoint);
        matrices.method_22909();

        if (renderGizmos) {
            for (Gizmo gizmo : gizmos) {
                gizmo.render(context, singleSelection);
            }
        }
    }

    @Override
    public void renderDeselected(class_243 cameraPos, boolean hasSelection, boolean singleSelection,
                                        boolean useRelativePositions, AxiomWorldRenderContext context) {
        // While this object is not selected, point gizmos are still updated, but only those being
        // dragged are drawn.
        for (Gizmo gizmo : gizmos) {
            gizmo.update(context.nanos(), cameraPos, hasSelection, singleSelection, useRelativePositions);
            if (gizmo.isGrabbed()) {
                gizmo.render(context, singleSelection);
            }
        }
    }

    @Override
    public boolean isGizmoHovered() {
        // True as soon as any point gizmo reports a hover; the list order does not matter.
        for (Gizmo gizmo : gizmos) {
            if (gizmo.isHovered()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PrototypeObject copy() {
        return null;
    }

    @Override
    public PrototypeObject copySameId() {
        return null;
    }

    /**
     * Fixed maximum of 256 points. Both right-click placement and the trim in renderSelected
     * enforce it.
     */
    private int getPointLimit() {
        return 256;
    }

    public void render(class_4184 camera, float tickDelta, long endNanoTime, class_4587 matrices, Matrix4f matrix4f3) {
        if (Clipboard.INSTANCE.isEmpty()) {
            return;
        }
    }


    private void drawPoints(class_4587 matrices, class_2338 hoveredPoint) {

    }

    @Override
    public void calculateBlocks() {
        // The flag is cleared first, so a change made during the rebuild sets it again for the
        // next frame.
        recalculate = false;

        chunkedBlockRegion.clear();

        // With no blueprint or fewer than two points the region stays empty. The prototype tool is
        // still marked dirty so it picks up the cleared result.
        if (gizmos.isEmpty() || blueprint == null || gizmos.size() == 1) {
            markPrototypeToolDirty();
            return;
        }

        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        MaskElement destinationMask = MaskManager.getDestMask();

        ChunkedBlockRegion targetRegion = chunkedBlockRegion;

        if (gizmos.size() == 1) {

            Gizmo gizmo = gizmos.get(0);
            PointConfig pointConfig = this.pointConfigs.get(0);

            class_2338 pos = gizmo.getTargetPosition();
            class_2680 blockState;

            if (pointConfig.overrideBlock) {
                blockState = pointConfig.block.getVanillaState();
            } else {
                blockState = Tool.getActiveBlock();
            }

            int radius;

            if (pointConfig.overrideRadius) {
                radius = pointConfig.radius[0];
            } else {
                radius = 0;
            }

            int depth = 0; // depth from surface. 0 for no buffer

            for (int xo = -radius; xo <= radius; xo += 1) {
                for (int yo = -depth; yo <= 0; yo += 1) {
                    for (int zo = -radius; zo <= radius; zo += 1) {
                        maskContext.setPosition(pos.method_10263()+xo, pos.method_10264()+yo, pos.method_10260()+zo);
                        if (destinationMask.test(maskContext)) {
                            targetRegion.addBlockWithoutDirty(pos.method_10263()+xo, pos.method_10264()+yo, pos.method_10260()+zo, blockState);
                        }

                    }
                }
            }
            this.chunkedBlockRegion.dirtyAll();

            if (blockState.method_26215() || blockState.method_26204() instanceof class_2404) {
                ChunkRenderOverrider.acquire("BP To Path Tool");

                PositionSet positionSet = new PositionSet();
                chunkedBlockRegion.forEachEntry((x, y, z, block) -> positionSet.add(x, y, z));

                ChunkRenderOverrider.cutoutBoolean(positionSet, class_2338.field_10980);
            }

            markPrototypeToolDirty();
            return;
        }

        // Exactly two points give a single straight segment, because a spline needs neighbours to
        // shape its curve.
        boolean forceDDA = gizmos.size() < 3;

        // Collects the distinct states the points will use: a point's own override when set,
        // otherwise the tool's active block. The set decides the cutout handling after
        // rasterizing.
        Set<class_2680> blockSet = new HashSet<>();
        List<class_2680> blocks = new ArrayList<>();
        IntArrayList ints = new IntArrayList();
        List<class_2338> positions = new ArrayList<>();
        FloatArrayList angles = new FloatArrayList();

        for(int i = 0; i < gizmos.size(); i++) {
            Gizmo gizmo = gizmos.get(i);
            PointConfig pointConfig = this.pointConfigs.get(i);

            // Block positions in point order, used directly by the straight-line branch.
            class_2338 targetPos = gizmo.getTargetPosition();
            positions.add(targetPos);

            if (pointConfig.overrideBlock) {
                blockSet.add(pointConfig.block.getVanillaState());
                blocks.add(pointConfig.block.getVanillaState());
            } else {
                blockSet.add(Tool.getActiveBlock());
                blocks.add(Tool.getActiveBlock());
            }

            ints.add(0);

            float angle1 = Float.NaN;
            float angle2 = Float.NaN;
            if (i < gizmos.size() - 1) {
                int nextIndex = i < gizmos.size() - 1 ? i + 1 : 0;

                class_2338 neighbourPos = gizmos.get(nextIndex).getTargetPosition();
                angle1 = (float)Math.atan2(neighbourPos.method_10263() - targetPos.method_10263(), neighbourPos.method_10260() - targetPos.method_10260());
            }
            if (i > 0) {
                int previousIndex = i > 0 ? i - 1 : gizmos.size() - 1;

                class_2338 neighbourPos = gizmos.get(previousIndex).getTargetPosition();
                angle2 = (float)Math.atan2(targetPos.method_10263() - neighbourPos.method_10263(), targetPos.method_10260() - neighbourPos.method_10260());
            }

            if (Float.isNaN(angle1) && Float.isNaN(angle2)) {
                angles.add(0.0F);
            } else if (Float.isNaN(angle1)) {
                angles.add(angle2);
            } else if (Float.isNaN(angle2)) {
                angles.add(angle1);
            } else {
                float diffA = angle1 - angle2;
                diffA = (float)(diffA % (Math.PI*2));
                if (diffA < -Math.PI) {
                    diffA += Math.PI*2;
                }
                if (diffA > Math.PI) {
                    diffA -= Math.PI*2;
                }
                angles.add(angle2 + diffA/2.0F);
            }
        }


        // One rasterizer is shared by all segments and writes into chunkedBlockRegion, with the
        // distance, the chosen blueprint, the extend-to-ground option and the client world.
        AdvancedBPRasterize pathRasterizer = new AdvancedBPRasterize(this.distance[0], this.chunkedBlockRegion, this.blueprint,
                this.extendToGround, class_310.method_1551().field_1687);

        if (!forceDDA) {
            List<Vector3f> positionsF = new ArrayList<>();
            for (Gizmo gizmo : this.gizmos) {
                class_2338 pos = gizmo.getTargetPosition();
                // Adds 0.5 on each axis so the curve runs through block centres rather than block
                // corners.
                positionsF.add(new Vector3f(pos.method_10263() + 0.5f, pos.method_10264() + 0.5f, pos.method_10260() + 0.5f));
            }

            int size = positionsF.size();
            int maxI = size - 1;

            // Segment i runs from point i to point i+1. The outer control points are clamped at
            // the ends, so with three points segment 0 uses points (0,0,1,2) and segment 1 uses
            // (0,1,2,2).
            for (int i=0; i<maxI; i++) {
                int i0 = i - 1;
                int i1 = i + 1;
                int i2 = i + 2;

                if (i0 < 0) i0 = 0;
                if (i1 >= size) i1 = size - 1;
                if (i2 >= size) i2 = size - 1;
                if (i==i1) continue;

                float distance = positionsF.get(i).distance(positionsF.get(i1));
                // The sample count grows with segment length but is at least 4. Example: centres
                // 13 blocks apart give ceil(13 / 2) = 7 samples.
                int numPoints = Math.max(4, (int)Math.ceil(distance / 2.0f));

                List<Vector4f> spline = CatmullRomSpline.createCatmullRomSplineWithPartial(positionsF.get(i0), positionsF.get(i), positionsF.get(i1), positionsF.get(i2), numPoints, 0);
                // Consecutive spline samples are rasterized as short straight pieces. With n
                // samples this gives n - 1 calls, each passing keepExisting.
                for (int k=0; k<spline.size()-1; k++) {
                    Vector4f item1 = spline.get(k);
                    Vector4f item2 = spline.get(k + 1);

                    class_243 pos1 = new class_243(item1.x, item1.y, item1.z);
                    class_243 pos2 = new class_243(item2.x, item2.y, item2.z);

                    pathRasterizer.rasterize(targetRegion, pos1, pos2, this.keepExisting);
                }
            }
        } else {
            // Straight mode rasterizes from centre to centre for each consecutive pair of points.
            for (int i = 0; i < positions.size() - 1; i++) {
                class_2338 fromBlock = positions.get(i);
                class_2338 toBlock = positions.get(i + 1);
                class_243 from = new class_243(fromBlock.method_10263() + 0.5f, fromBlock.method_10264() + 0.5f, fromBlock.method_10260() + 0.5f);
                class_243 to = new class_243(toBlock.method_10263() + 0.5f, toBlock.method_10264() + 0.5f, toBlock.method_10260() + 0.5f);

                pathRasterizer.rasterize(targetRegion, from, to, this.keepExisting);

            }
        }

        // The whole region is marked dirty once, after every segment has been written.
        this.chunkedBlockRegion.dirtyAll();

        boolean hasInvisible = false;
        boolean hasVisible = false;
        // Sorts the chosen states into invisible ones (method_26215() is true or the block is a
        // class_2404) and visible ones.
        for (class_2680 blockState : blockSet) {
            if (blockState.method_26215() || blockState.method_26204() instanceof class_2404) {
                hasInvisible = true;
            } else {
                hasVisible = true;
            }
        }

        // If only invisible states are used, every built position is cut out. If they are mixed
        // with visible ones, only the entries whose own state is invisible are cut out.
        if (hasInvisible) {
            PositionSet positionSet = new PositionSet();
            if (hasVisible) {
                chunkedBlockRegion.forEachEntry((x, y, z, block) -> {
                    if (block.method_26215() || block.method_26204() instanceof class_2404) {
                        positionSet.add(x, y, z);
                    }
                });
            } else {
                chunkedBlockRegion.forEachEntry((x, y, z, block) -> positionSet.add(x, y, z));
            }
            ChunkRenderOverrider.cutoutBoolean(positionSet, class_2338.field_10980);
        }

        markPrototypeToolDirty();
    }

    @Override
    public void select() {
        // The main move gizmo's axes double as the selection flag that isSelected reads.
        this.mainMoveGizmo.enableAxes = true;
    }

    @Override
    public void deselect() {
        // Deselecting also hides the handles of every path point.
        this.mainMoveGizmo.enableAxes = false;
        for (Gizmo gizmo : this.gizmos) {
            gizmo.enableAxes = false;
        }
    }

    @Override
    public boolean isSelected() {
        return this.mainMoveGizmo.enableAxes;
    }

    @Override
    public void rotate(){}

    @Override
    public void flip(class_2350.class_2351 axis) {
    }

    @Override
    protected void pasteInto(ChunkedBlockRegion source, ChunkedBlockRegion target) {

    }

    @Override
    public void updateGizmoState(){}

    @Override
    public void updateGizmosFromPositionSize() {
        // Move the main gizmo to the new position represented by the position array
        this.mainMoveGizmo.moveTo(new class_2338(position[0], position[1], position[2]));
        this.calculateBlocks();
    }
    @Override
    public void displayImguiOptions() {
        boolean change = false;

        ImGui.pushID(System.identityHashCode(this));
        if (blueprint != null) {
            ImGui.imageButton("##OpenAsset", blueprint.thumbnailTextureId(), 64, 64, 0, 1, 1, 0);
            // A right click (button 1) on the thumbnail opens a popup keyed by the tool's current
            // selection, so popups of different objects stay apart.
            if (ImGui.isItemClicked(1)) {
                ImGui.openPopup("##EditBlueprintAsset" + this.protoTypeTool.currentlySelected);
            }
        }
        if (ImGuiHelper.beginPopup("##EditBlueprintAsset" + this.protoTypeTool.currentlySelected)) {
            if (ImGui.menuItem(AxiomI18n.get("axiom.tool.path.remove"))) {
                // Removing clears the blueprint, which rebuilds an empty region, and then drops
                // this object from the tool and clears the tool's selection.
                this.setBlueprint(null);
                this.protoTypeTool.prototypeObjects.remove(this.protoTypeTool.currentlySelected);
                this.protoTypeTool.currentlySelected = null;
                change = true;
            }
            ImGui.endPopup();
        }
        ImGui.sameLine();
        ImGui.beginGroup();
        if (blueprint != null) {
            String name = blueprint.name();
            boolean empty = name.isBlank();
            // A blank name falls back to the localized unnamed label.
            String finalName = !empty ? name : AxiomI18n.get("axiom.editorui.window.blueprint_browser.unnamed_blueprint");
            String blocks = NumberFormat.getNumberInstance().format(blueprint.blockRegion().count());
            String blocksText = AxiomI18n.get("axiom.editorui.window.clipboard.n_blocks", blocks);
            ImGui.text(finalName + " (" + blocksText + ")");
        }
        ImGui.endGroup();
        ImGui.popID();

        // Without a non-empty blueprint the panel stops here, so no option below can be edited.
        if (blueprint == null || blueprint.blockRegion().isEmpty()) {
            ImGui.text("Blueprint empty. \nPlease select a blueprint.");
            return;
        }



        // The slider writes into distance[0] and returns true when the value changed, which feeds
        // the rebuild flag.
        change |= ImGui.sliderInt("Distance", this.distance, 0, 50);
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text("This is the distance between each point of insertion, not between each blueprint.");
            ImGui.endTooltip();
        }

        // Checks the selected index against both lists before reading either one.
        if (this.activePoint >= 0 && this.activePoint < this.pointConfigs.size()
                && this.activePoint < this.gizmos.size()) {

            Gizmo selectedGizmo = this.gizmos.get(this.activePoint);
            class_2338 pos = selectedGizmo.getTargetPosition();
            ImGuiHelper.separatorWithText(AxiomI18n.get("axiom.tool.ruler.point_i", this.activePoint + 1));

            // Copies the point's coordinates into an editable array. The gizmo is moved only when
            // the input reports an edit.
            int[] intArray = {pos.method_10263(), pos.method_10264(), pos.method_10260()};
            if (ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.position"), intArray)) {
                // Update the gizmo position
                selectedGizmo.moveTo(new class_2338(intArray[0], intArray[1], intArray[2]));
                change = true;
            }

            if (ImGui.button(AxiomI18n.get("axiom.tool.path.remove"))) {
                // Removes the point from both parallel lists at the same index and clears the
                // selection.
                this.gizmos.remove(this.activePoint);
                this.pointConfigs.remove(this.activePoint);
                this.activePoint = -1;
                change = true;
            }
        }

        ImGuiHelper.separatorWithText(AxiomI18n.get("axiom.tool.shape.paste_options"));
        // The checkbox gets the current value and returns true when clicked, so the field is
        // flipped by hand.
        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), keepExisting)) {
            keepExisting = !keepExisting;
            change = true;
        }
        if (ImGui.checkbox(AxiomI18n.get("axiom.tool.path.extend_to_ground"), extendToGround)) {
            extendToGround = !extendToGround;
            change = true;
        }

        // Panel edits are not applied at once; they mark a rebuild that the next renderSelected
        // performs.
        this.recalculate |= change;
    }

    public void setBlueprint(ClipboardObject blueprint) {
        // Rebuilds immediately, so setting null or an empty blueprint leaves an empty region.
        this.blueprint = blueprint;
        this.calculateBlocks();
    }
}
