/*
 * Builds a preview of blueprints copied along a path through points the player places in the
 * world, then pastes that preview as one undoable block change. Clicks and keys reach callAction,
 * which adds, selects, removes or extrudes points held as Gizmo objects, with a PointConfig at the
 * same index in a parallel list. Any change sets the recalculate flag, and the next render
 * rebuilds chunkedBlockRegion by tracing straight, catenary, Catmull-Rom or Bezier curves through
 * the points and passing each short piece to a BlueprintUtils.MultiBPRasterize. The blueprint list
 * and its per-entry chance settings are edited in displayImguiOptions; when that list is empty the
 * current clipboard stands in at a 100 chance.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.LineRenderUtil;
import com.meltelor.dbtools.client.Utils.UndoOperations.CreateBpToPathUndoOperation;
import com.moulberry.axiom.AxiomClient;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.clipboard.Selection;
import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.core_rendering.AxiomRenderPipelines;
import com.moulberry.axiom.core_rendering.AxiomRenderer;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.EditorWindowType;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.PresetWidget;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.gizmo.ExtrudedGizmo;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.render.AxiomVertexData;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.ChunkRenderOverrider;
import com.moulberry.axiom.render.Shapes;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.path.CatmullRomSpline;
import com.moulberry.axiom.tools.path.Easings;
import com.moulberry.axiom.tools.path.PointConfig;
import com.moulberry.axiom.utils.BezierOperator;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.utils.RenderHelper;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatList;
import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public class BpToPathTool implements Tool {
    /**
     * Inverse hyperbolic tangent from its log form, 0.5*ln((1+v)/(1-v)); it is finite only for |v|
     * < 1. The catenary code passes dy/arcLength, which stays inside that range because that code
     * runs only when the arc is longer than the vertical drop.
     */
    private static double atanh(double value) {
        return 0.5 * Math.log((1.0 + value) / (1.0 - value));
    }

    /**
     * Solves sinh(A) = d*A for A > 0 with five Newton steps, where d is sinh(A)/A and must exceed
     * 1. For d < 3 the start is sqrt(6(d-1)), taken from sinh(A)/A ≈ 1 + A²/6 near zero; for
     * larger d it is ln(2d) + ln(ln(2d)), from sinh(A) ≈ e^A/2. Worked number: d = 1.2 starts at
     * sqrt(1.2) ≈ 1.095 and the steps refine it to about 1.06.
     */
    private static double findBigA(double d) {
        double bigA;
        if (d < 3.0) {
            bigA = Math.sqrt(6.0 * (d - 1.0));
        } else {
            bigA = Math.log(2.0 * d) + Math.log(Math.log(2.0 * d));
        }

        for (int i = 0; i < 5; i++) {
            // Newton update for f(A) = sinh(A) - d*A, whose derivative is cosh(A) - d.
            bigA -= (Math.sinh(bigA) - d * bigA) / (Math.cosh(bigA) - d);
        }

        return bigA;
    }

    /**
     * Cached line buffer for the red preview lines between points; the three fields below record
     * the inputs it was built from, so drawPoints rebuilds it only when one of them changes.
     */
    private final AxiomVertexData pointLinesVertices = new AxiomVertexData();
    private int pointLinesLastActivePoint = -1;
    private class_2338 pointLinesLastRaycastPos = null;
    /**
     * Origin that the cached line vertices are stored relative to, so the vertices can stay small
     * float offsets.
     */
    private class_243 pointLinesBasis = class_243.field_1353;

    /**
     * Values of curveType[0], in the same order as the entries of the curve type combo in
     * displayImguiOptions.
     */
    private static final int CURVE_TYPE_DDA       = 0;
    private static final int CURVE_TYPE_CATENARY  = 1;
    private static final int CURVE_TYPE_CATMULLROM= 2;
    private static final int CURVE_TYPE_BEZIER    = 3;

    private static final int SELECTION_MODE_CHANCE = 0;
    private static final int SELECTION_MODE_ALTERNATING = 1;

    /**
     * Preview result that recalculate fills and pastePath submits; render draws it every frame.
     */
    private final ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();
    /**
     * Placed path points in path order; pointConfigs below is kept index-for-index with this list.
     */
    private final List<Gizmo> gizmos = new ArrayList<>();

    /**
     * Single-element arrays like this one hold values that ImGui widgets edit in place.
     */
    private final int[] curveType = {CURVE_TYPE_DDA};
    private final List<PointConfig> pointConfigs = new ArrayList<>();

    /**
     * Preset widget keyed by the id "dbtools_bp_to_path".
     */
    private final PresetWidget presetWidget = new PresetWidget(this, "dbtools_bp_to_path");

    /**
     * Catenary slack as a percentage added to the straight distance between two points; the UI
     * slider keeps it between 0 and 200.
     */
    private final int[] slack = new int[] { 20 };
    /**
     * Spacing passed to MultiBPRasterize; the UI tooltip describes it as the distance between
     * insertion points.
     */
    private final int[] distance = new int[] {10};
    private final char iconChar;
    private boolean extendToGround = false;
    /**
     * Dirty flag: set by every edit, cleared at the start of recalculate, and checked once per
     * render.
     */
    private boolean recalculate = false;
    /**
     * Last value seen from Tool.getActiveBlock; a change forces a rebuild because points without
     * an override use that block.
     */
    private class_2680 lastActiveBlock = null;
    /**
     * Last seen open state of the tool mask window; a toggle forces a rebuild.
     */
    private boolean maskWindowOpen = false;
    /**
     * Non-null only while an extrusion from a point is in progress; ENTER, either mouse button or
     * finishExtrudeGizmo end it and ESCAPE drops it.
     */
    private ExtrudedGizmo extrudedGizmo = null;

    private boolean looped = false;
    /**
     * Index of the selected point, or -1 when none is selected.
     */
    private int activePoint = -1;
    /**
     * Point deselected by a left click, used by RIGHT_MOUSE as the place to insert after; render
     * resets it to -1, so it lasts only until the next frame.
     */
    private int justDeselectedPoint = -1;
    private boolean inverted = false;
    private boolean keepExisting = false;
    private boolean randomYaw;
    private boolean randomXZFlip;
    private boolean offsetWhenPlacing = true;
    private boolean orientToPath = false;
    private boolean unlockRotation = false;

    /**
     * Blueprints to place along the path; blueprintSettings holds the chance for each one at the
     * same index, and both lists grow and shrink together.
     */
    private final List<ClipboardObject> blueprints = new ArrayList<>();
    private final List<BpToPathBlueprintConfig> blueprintSettings = new ArrayList<>();
    /**
     * Holds SELECTION_MODE_CHANCE or SELECTION_MODE_ALTERNATING; the mode combo is shown only when
     * more than one blueprint is added.
     */
    private final int[] selectionMode = { SELECTION_MODE_CHANCE };

    @Environment(value= EnvType.CLIENT)
    public record BpToPathBlueprintConfig(float[] chance){};

    public BpToPathTool(char iconChar) {
        this.iconChar = iconChar;
    }

    /**
     * Clears points, configs and preview, and also the blueprint list and its chances, then asks
     * for a rebuild.
     */
    public void reset() {
        this.gizmos.clear();
        this.pointConfigs.clear();
        this.chunkedBlockRegion.clear();
        this.activePoint = -1;
        this.recalculate = true;
        this.blueprints.clear();
        this.blueprintSettings.clear();
    }

    public void toolDeselected() {
        // Drops the blueprint browser callback when this tool is left.
        BlueprintBrowserWindow.resetCallback();
    }

    /**
     * Rebuilds the tool state from saved values. reset runs first, which also empties the
     * blueprint list, and each PointConfig is copied so the caller's list is not shared. The
     * number of configs is taken as given and is not matched against the number of positions.
     */
    public void restore(List<class_2338> positions, List<PointConfig> pointConfigs, int curveType, boolean looped,
                        boolean inverted, int slack, boolean keepExisting, boolean extendToGround) {
        this.reset();
        for (class_2338 position : positions) {
            this.gizmos.add(new Gizmo(position));
        }
        for (PointConfig pointConfig : pointConfigs) {
            this.pointConfigs.add(new PointConfig(pointConfig));
        }
        this.extendToGround = extendToGround;
        this.curveType[0] = curveType;
        this.looped = looped;
        this.inverted = inverted;
        this.slack[0] = slack;
        this.keepExisting = keepExisting;
    }

    public void markDirty() {
        this.recalculate = true;
    }

    public UserAction.ActionResult callAction(UserAction action, Object clientLevel) {
        // The action handling below reads the player through class_310.method_1551().field_1724,
        // which this assert expects to be non-null.
        assert class_310.method_1551().field_1724 != null;

        switch (action) {
            // Starts an extrusion from the first point whose axes are shown and hides those axes.
            // With no such point, the switch ends and the action falls through as not handled.
            case EXTRUDE -> {
                for (Gizmo gizmo : this.gizmos) {
                    if (gizmo.enableAxes) {
                        this.extrudedGizmo = new ExtrudedGizmo(class_310.method_1551().field_1724, gizmo);
                        gizmo.enableAxes = false;
                        return UserAction.ActionResult.USED_STOP;
                    }
                }
            }
            // ENTER finishes an extrusion if one is running; otherwise it pastes and clears the
            // points. The blueprint list and settings stay, so the next path reuses them.
            case ENTER -> {
                if (this.extrudedGizmo != null) {
                    this.finishExtrudeGizmo();
                    return UserAction.ActionResult.USED_STOP;
                } else if (!this.gizmos.isEmpty()) {
                    this.pastePath();
                    this.gizmos.clear();
                    this.pointConfigs.clear();
                    this.chunkedBlockRegion.clear();
                    this.activePoint = -1;
                    this.recalculate = true;
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            // Places a new point at the block under the cursor. It is ignored when there is
            // nothing to paste at all, and when the point limit is reached it consumes the click
            // without adding anything.
            case RIGHT_MOUSE -> {
                if (this.blueprints.isEmpty() && Clipboard.INSTANCE.isEmpty()) {
                    return UserAction.ActionResult.NOT_HANDLED;
                }
                if (this.extrudedGizmo != null) {
                    this.finishExtrudeGizmo();
                    return UserAction.ActionResult.USED_STOP;
                }
                RayCaster.RaycastResult result = Tool.raycastBlock(false, true, true);
                if (result != null) {
                    class_2338 blockPos = result.getBlockPos();
                    if (this.offsetWhenPlacing) {
                        // With offsetWhenPlacing on, the point moves one block out of the hit face
                        // toward the side that was hit.
                        blockPos = blockPos.method_10093(result.direction());
                    }

                    if (this.gizmos.size() >= this.getPointLimit()) {
                        return UserAction.ActionResult.USED_STOP;
                    }

                    this.recalculate = true;
                    for (Gizmo gizmo : this.gizmos) {
                        gizmo.enableAxes = false;
                    }

                    // New points go after the selected point, or after the point deselected in
                    // this same frame, so clicking off a point and then right clicking still
                    // inserts beside it.
                    int insertAfterPoint = this.activePoint;
                    if (insertAfterPoint < 0) {
                        insertAfterPoint = this.justDeselectedPoint;
                    }

                    // Inserts in the middle only when the anchor is not the last point. Example:
                    // with 4 points and anchor 1, the new point becomes index 2 and the selected
                    // point. An anchor of -1 or the last index appends instead.
                    if (insertAfterPoint >= 0 && insertAfterPoint < this.gizmos.size() - 1) {
                        this.gizmos.add(insertAfterPoint + 1, new Gizmo(blockPos));
                        if (this.pointConfigs.size() < this.gizmos.size()) {
                            // The default PointConfig uses class_2246.field_10340's default state,
                            // with both override flags false and a last argument of 0.
                            this.pointConfigs.add(insertAfterPoint + 1, new PointConfig(false, false, (CustomBlockState) class_2246.field_10340.method_9564(), 0));
                        }

                        this.activePoint = insertAfterPoint + 1;
                    } else {
                        this.gizmos.add(new Gizmo(blockPos));

                        // Pads pointConfigs with defaults until it is as long as gizmos, so every
                        // point has a config at its own index.
                        while (this.pointConfigs.size() < this.gizmos.size()) {
                            this.pointConfigs.add(new PointConfig(false, false, (CustomBlockState) class_2246.field_10340.method_9564(), 0));
                        }

                        this.activePoint = this.gizmos.size() - 1;
                    }
                }

                return UserAction.ActionResult.USED_STOP;
            }
            case LEFT_MOUSE -> {
                if (this.extrudedGizmo != null) {
                    this.finishExtrudeGizmo();
                    return UserAction.ActionResult.USED_STOP;
                }
                // A point whose axes are showing gets the click first, so clicks on its handles
                // are not taken as selecting another point.
                for (Gizmo gizmo : this.gizmos) {
                    if (gizmo.enableAxes && gizmo.leftClick()) {
                        return UserAction.ActionResult.USED_STOP;
                    }
                }

                // Otherwise the first point that accepts the click becomes the active point, and
                // every other point hides its axes.
                Gizmo newGizmo = null;
                for (int i = 0; i < this.gizmos.size(); i++) {
                    Gizmo gizmo = this.gizmos.get(i);
                    if (!gizmo.enableAxes) {
                        if (gizmo.leftClick()) {
                            this.activePoint = i;
                            newGizmo = gizmo;
                            break;
                        }
                    }
                }

                if (newGizmo != null) {
                    for (Gizmo gizmo : this.gizmos) {
                        if (gizmo != newGizmo) {
                            gizmo.enableAxes = false;
                        }
                    }
                    return UserAction.ActionResult.USED_STOP;
                }

                // A click on empty space deselects everything unless Ctrl/Cmd is held; the old
                // selection is kept in justDeselectedPoint. The click stays unhandled so other
                // handlers can still use it.
                if (!EditorUI.isCtrlOrCmdDown()) {
                    if (this.activePoint >= 0) {
                        this.justDeselectedPoint = this.activePoint;
                    }

                    for (Gizmo gizmo : this.gizmos) {
                        gizmo.enableAxes = false;
                    }
                    this.activePoint = -1;
                }

                return UserAction.ActionResult.NOT_HANDLED;
            }
            // ESCAPE cancels an extrusion first; only when none is running does it deselect the
            // active point.
            case ESCAPE -> {
                if (this.extrudedGizmo != null) {
                    this.extrudedGizmo = null;
                    return UserAction.ActionResult.USED_STOP;
                } else if (this.activePoint >= 0 && this.activePoint < this.gizmos.size()) {
                    for (Gizmo gizmo : this.gizmos) {
                        gizmo.enableAxes = false;
                    }
                    this.activePoint = -1;
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            // DELETE removes the selected point and its config. With nothing selected it calls
            // reset, which clears all points and the blueprint list.
            case DELETE -> {
                if (this.activePoint >= 0 && this.activePoint < this.gizmos.size()) {
                    this.gizmos.remove(this.activePoint);
                    this.pointConfigs.remove(this.activePoint);
                    this.activePoint = -1;
                    this.recalculate = true;
                    return UserAction.ActionResult.USED_STOP;
                } else if (!this.gizmos.isEmpty()) {
                    this.reset();
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            default -> {
            }
        }

        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * recalculate runs first so the pasted region matches the current points even if no frame has
     * rebuilt it since the last change.
     */
    private void pastePath() {
        this.recalculate();
        if (!this.chunkedBlockRegion.isEmpty()) {
            // With keepExisting set, the history entry gets MODIFIER_KEEP_EXISTING; otherwise it
            // gets no modifiers.
            int modifiers = this.keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;
            String countString = NumberFormat.getInstance().format(this.chunkedBlockRegion.count());
            String historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);
            // The undo operation gets its own copies of the point positions and configs, so later
            // edits to the tool do not change what was recorded.
            List<class_2338> positions = new ArrayList<>();
            List<PointConfig> pointConfigs = new ArrayList<>();
            for (Gizmo gizmo : this.gizmos) {
                positions.add(gizmo.getTargetPosition());
            }
            for (PointConfig pointConfig : this.pointConfigs) {
                pointConfigs.add(new PointConfig(pointConfig));
            }

            CreateBpToPathUndoOperation operation = new CreateBpToPathUndoOperation(positions, pointConfigs, this.curveType[0],
                    this.looped, this.inverted, this.slack[0], this.keepExisting, this.extendToGround);
            RegionHelper.pushBlockRegionChange(this.chunkedBlockRegion, null, historyDescription, modifiers, operation);
        }
    }

    /**
     * Ends an extrusion by adding a point at the block the extruded gizmo gives for the current
     * look direction, with the same insert-or-append rule as a right click but anchored only on
     * activePoint. extrudedGizmo is cleared in every case, even when no point is added because
     * there is no look direction, the limit is reached or getBlockPos returns null.
     */
    private void finishExtrudeGizmo() {
        class_243 lookDirection = Tool.getLookDirection();
        if (lookDirection != null && this.gizmos.size() < this.getPointLimit()) {
            this.recalculate = true;
            for (Gizmo gizmo : this.gizmos) {
                gizmo.enableAxes = false;
            }

            class_2338 blockPos = this.extrudedGizmo.getBlockPos(lookDirection);
            if (blockPos != null) {
                if (this.activePoint >= 0 && this.activePoint < this.gizmos.size() - 1) {
                    this.gizmos.add(this.activePoint + 1, new Gizmo(blockPos));
                    if (this.pointConfigs.size() < this.gizmos.size()) {
                        this.pointConfigs.add(this.activePoint + 1, new PointConfig(
                                false, false, (CustomBlockState) class_2246.field_10340.method_9564(), 0));
                    }

                    this.activePoint++;
                } else {
                    this.gizmos.add(new Gizmo(blockPos));

                    while (this.pointConfigs.size() < this.gizmos.size()) {
                        this.pointConfigs.add(new PointConfig(
                                false, false, (CustomBlockState) class_2246.field_10340.method_9564(), 0));
                    }

                    this.activePoint = this.gizmos.size() - 1;
                }
            }
        }

        this.extrudedGizmo = null;
    }

    public void render(AxiomWorldRenderContext rc) {
        // Nothing is drawn until there is a blueprint or clipboard content to place.
        if (this.blueprints.isEmpty() && Clipboard.INSTANCE.isEmpty()) return;
        class_243 lookDirection = Tool.getLookDirection();
        boolean mouseDown = Tool.isMouseDown(0);
        boolean ctrlOrCmdDown = EditorUI.isCtrlOrCmdDown();

        // Gizmos are hidden while the editor UI is active with Ctrl/Cmd held; a grabbed gizmo
        // turns drawing back on further down.
        boolean showGizmo = !EditorUI.isActive() || !ctrlOrCmdDown;
        boolean renderGizmos = showGizmo;
        Selection.render(rc, true);

        {
            if (lookDirection != null && this.extrudedGizmo != null) {
                this.extrudedGizmo.render(rc, lookDirection);
            }

            // Trims points beyond the limit, which happens after switching to Bezier with more
            // than 50 points. Only gizmos are removed here; pointConfigs keeps its extra entries.
            int pointLimit = this.getPointLimit();
            while (this.gizmos.size() > pointLimit) {
                this.gizmos.remove(this.gizmos.size() - 1);
                this.recalculate = true;
            }

            this.justDeselectedPoint = -1;
            boolean anyGrabbing = false;
            for (Gizmo gizmo : this.gizmos) {
                // The position is read before update, so a drag that moves the point can be
                // noticed and trigger a rebuild.
                class_2338 lastPos = gizmo.getTargetPosition();
                gizmo.update(rc.nanos(), lookDirection, mouseDown, ctrlOrCmdDown, showGizmo);
                // For each axis, the flag is true when the camera coordinate is greater than the
                // point's coordinate; the result is passed to setAxisDirections.
                gizmo.setAxisDirections(
                        rc.position().field_1352 > gizmo.getTargetPosition().method_10263(),
                        rc.position().field_1351 > gizmo.getTargetPosition().method_10264(),
                        rc.position().field_1350 > gizmo.getTargetPosition().method_10260());
                if (gizmo.isGrabbed()) {
                    anyGrabbing = true;
                    renderGizmos = true;
                }

                if (!gizmo.getTargetPosition().equals(lastPos)) {
                    this.recalculate = true;
                }
            }

            // Shows the placement overlay only when a right click could add a point: nothing
            // grabbed, no extrusion running and below the limit. The same offsetWhenPlacing shift
            // as in callAction is applied, so the overlay marks the block a click would use.
            if (!anyGrabbing && this.extrudedGizmo == null && this.gizmos.size() < this.getPointLimit()) {
                RayCaster.RaycastResult result = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
                if (result != null) {
                    class_2338 blockPos = result.blockPos();
                    if (this.offsetWhenPlacing) {
                        blockPos = blockPos.method_10093(result.direction());
                    }

                    Tool.renderRaycastOverlay(rc, blockPos);
                }
            }

            // The active block and the mask window state feed into recalculate, so a change in
            // either invalidates the preview.
            if (Tool.getActiveBlock() != this.lastActiveBlock) {
                this.lastActiveBlock = Tool.getActiveBlock();
                this.recalculate = true;
            }

            boolean maskWindowOpen = EditorWindowType.TOOL_MASKS.isOpen();
            if (this.maskWindowOpen != maskWindowOpen) {
                this.maskWindowOpen = maskWindowOpen;
                this.recalculate = true;
            }

            // Read before any rebuild below, so a rebuild that runs here also refreshes the point lines.
            boolean doDrawPoints = this.recalculate;
            if (this.recalculate) {
                this.recalculate();
            }
            class_4587 poseStack = rc.poseStack();
            poseStack.method_22903();
            // The pose stack is shifted by minus the camera position during the point line
            // drawing, and popped again right after it.
            poseStack.method_22904(-rc.x(), -rc.y(), -rc.z());

            class_2338 raycastPos = null;
            // A hovered block is looked up only while a point is selected, so drawPoints can draw
            // a line from that point to it.
            if (this.activePoint >= 0 && !anyGrabbing && this.extrudedGizmo == null && this.gizmos.size() < this.getPointLimit()) {
                RayCaster.RaycastResult result = Tool.raycastBlock();
                if (result != null) {
                    raycastPos = result.blockPos();
                }
            }

            this.drawPoints(rc, raycastPos, doDrawPoints);

            poseStack.method_22909();

            // Pulse value from the frame time: the argument is milliseconds divided by 400, so one
            // cycle lasts about 2.5 seconds. The two render arguments swing between 0.5 and 1.0
            // and between 0.5 and 0.1, moving in opposite directions.
            float sinusSnippet = (float)Math.sin(rc.nanos() / 1000000.0f / 50.0f / 8.0f);
            this.chunkedBlockRegion.render(rc, class_243.field_1353, 0.75f + sinusSnippet * 0.25f, 0.3f - sinusSnippet * 0.2f);
            if (renderGizmos) {
                for (Gizmo gizmo : this.gizmos) {
                    gizmo.render(rc, ctrlOrCmdDown);
                }
            }
        }
    }

    private int getPointLimit() {
        // Bezier allows 50 points; every other curve type allows 256.
        return this.curveType[0] == CURVE_TYPE_BEZIER ? 50 : 256;
    }

    /**
     * Draws red lines joining the points in order, rebuilding the cached vertex buffer only when
     * needed. Vertices are stored relative to pointLinesBasis and then translated by it, so large
     * world coordinates are not held in floats.
     */
    private void drawPoints(AxiomWorldRenderContext rc, @Nullable class_2338 raycastPos, boolean recalculate) {
        // Rebuilds when asked, when the hovered block changed, or when method_1025 between the
        // camera and the basis exceeds 256*256. A change of the active point only counts while a
        // hovered block exists.
        recalculate |= !Objects.equals(this.pointLinesLastRaycastPos, raycastPos) ||
                rc.position().method_1025(this.pointLinesBasis) > (256*256);
        if (raycastPos != null) {
            recalculate |= this.pointLinesLastActivePoint != this.activePoint;
        }

        if (this.pointLinesVertices.isEmpty() || recalculate) {
            this.pointLinesLastRaycastPos = raycastPos == null ? null : raycastPos.method_10062();
            this.pointLinesLastActivePoint = this.activePoint;
            class_243 basis = rc.position();
            this.pointLinesBasis = basis;

            LineRenderUtil.updateLineBuffer(this.pointLinesVertices, builder -> {
                for (int i = 0; i < this.gizmos.size(); i++) {
                    class_243 position = this.gizmos.get(i).getInterpPosition();
                    // For the selected point, adds a line to the hovered block and starts the next
                    // segment from there. This previews the path with that point moved to the
                    // hovered block.
                    if (raycastPos != null && i == this.activePoint) {
                        class_243 newPosition = class_243.method_24953(raycastPos);
                        Shapes.line(builder, 1.0f, 1.0f, 1.0f,
                                (float) (position.field_1352 - basis.field_1352),
                                (float) (position.field_1351 - basis.field_1351),
                                (float) (position.field_1350 - basis.field_1350),
                                (float) (newPosition.field_1352 - basis.field_1352),
                                (float) (newPosition.field_1351 - basis.field_1351),
                                (float) (newPosition.field_1350 - basis.field_1350));
                        position = newPosition;
                    }
                    if (i < this.gizmos.size() - 1) {
                        class_243 nextPosition = this.gizmos.get(i + 1).getInterpPosition();
                        Shapes.line(builder, 1.0f, 1.0f, 1.0f,
                                (float) (position.field_1352 - basis.field_1352),
                                (float) (position.field_1351 - basis.field_1351),
                                (float) (position.field_1350 - basis.field_1350),
                                (float) (nextPosition.field_1352 - basis.field_1352),
                                (float) (nextPosition.field_1351 - basis.field_1351),
                                (float) (nextPosition.field_1350 - basis.field_1350));
                    }
                }
            });
        }

        class_4587 poseStack = rc.poseStack();
        poseStack.method_22903();
        poseStack.method_22904(this.pointLinesBasis.field_1352, this.pointLinesBasis.field_1351, this.pointLinesBasis.field_1350);
        RenderHelper.pushModelViewMatrix(poseStack.method_23760().method_23761());

        // Drawn twice: opaque red where it passes the depth test, then faint red at 0.35 alpha
        // ignoring depth so hidden lines still show. The shader colour is put back to white
        // afterward.
        AxiomRenderer.setShaderColour(1.0f, 0.1f, 0.1f, 1.0f);
        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_WITHOUT_WRITE_DEPTH, null, this.pointLinesVertices.upload());
        AxiomRenderer.setShaderColour(1.0f, 0.1f, 0.1f, 0.35f);
        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_IGNORE_DEPTH, null, this.pointLinesVertices.upload());
        AxiomRenderer.setShaderColour(1.0f, 1.0f, 1.0f, 1.0f);

        RenderHelper.popModelViewStack();
        poseStack.method_22909();
    }

    private void recalculate() {
        // The flag is cleared and the region emptied first, so the old preview is gone even when
        // the early return below fires.
        this.recalculate = false;
        this.chunkedBlockRegion.clear();
        boolean hasBlueprintsOrClipboard = !this.blueprints.isEmpty() || !Clipboard.INSTANCE.isEmpty();
        // A path needs at least two points and something to paste; otherwise the preview stays
        // empty.
        if (this.gizmos.isEmpty() || !hasBlueprintsOrClipboard || this.gizmos.size() == 1) return;
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        MaskElement destinationMask = MaskManager.getDestMask();

        ChunkedBlockRegion targetRegion = this.chunkedBlockRegion;

        if (this.gizmos.size() == 1) {
            Gizmo gizmo = this.gizmos.get(0);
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

            int depth = 0;

            for (int xo = -radius; xo <= radius; ++xo) {
                for (int yo = -depth; yo <= 0; ++yo) {
                    for (int zo = -radius; zo <= radius; ++zo) {
                        maskContext.setPosition(pos.method_10263() + xo, pos.method_10264() + yo, pos.method_10260() + zo);
                        if (destinationMask.test(maskContext)) {
                            targetRegion.addBlockWithoutDirty(pos.method_10263() + xo, pos.method_10264() + yo, pos.method_10260() + zo, blockState);
                        }
                    }
                }
            }

            this.chunkedBlockRegion.dirtyAll();

            if (blockState.method_26215() || blockState.method_26204() instanceof class_2404) {
                ChunkRenderOverrider.acquire("BP To Path Tool");
                PositionSet positionSet = new PositionSet();
                this.chunkedBlockRegion.forEachEntry((x,y,z,state) -> {
                    positionSet.add(x, y, z);
                });
                ChunkRenderOverrider.cutoutBoolean(positionSet, class_2338.field_10980);
            }

            return;
        }

        // Looping needs at least three points. Catmull-Rom and Bezier with only two points fall
        // back to straight segments.
        boolean loop = this.gizmos.size() >= 3 && this.looped;
        boolean forceDDA = this.gizmos.size() < 3 && (this.curveType[0] == CURVE_TYPE_CATMULLROM ||
                this.curveType[0] == CURVE_TYPE_BEZIER);

        // blockSet collects each distinct block in use, from a point's override or the active
        // block, and is later used to decide which placed positions need cutout handling.
        Set<class_2680> blockSet = new HashSet<>();
        List<class_2680> blocks = new ArrayList<>();
        IntList radii = new IntArrayList();
        List<class_2338> positions = new ArrayList<>();
        List<FloatUnaryOperator> easings = new ArrayList<>();
        FloatList angles = new FloatArrayList();

        for (int i = 0; i < this.gizmos.size(); i++) {
            Gizmo gizmo = this.gizmos.get(i);
            PointConfig pointConfig = this.pointConfigs.get(i);
            class_2338 targetPos = gizmo.getTargetPosition();
            positions.add(targetPos);

            if (pointConfig.overrideBlock) {
                blockSet.add(pointConfig.block.getVanillaState());
                blocks.add(pointConfig.block.getVanillaState());
            } else {
                blockSet.add(Tool.getActiveBlock());
                blocks.add(Tool.getActiveBlock());
            }

            radii.add(0);

            FloatUnaryOperator easing = switch (pointConfig.easing[0]) {
                case 1 -> switch (pointConfig.easingType[0]) {
                    case 1 -> Easings.EASE_OUT_SLIGHT;
                    case 2 -> Easings.EASE_IN_OUT_SLIGHT;
                    default -> Easings.EASE_IN_SLIGHT;
                };
                case 2 -> switch (pointConfig.easingType[0]) {
                    case 1 -> Easings.EASE_OUT_QUAD;
                    case 2 -> Easings.EASE_IN_OUT_QUAD;
                    default -> Easings.EASE_IN_QUAD;
                };
                case 3 -> switch (pointConfig.easingType[0]) {
                    case 1 -> Easings.EASE_OUT_CUBIC;
                    case 2 -> Easings.EASE_IN_OUT_CUBIC;
                    default -> Easings.EASE_IN_CUBIC;
                };
                case 4 -> switch (pointConfig.easingType[0]) {
                    case 1 -> Easings.EASE_OUT_QUARTIC;
                    case 2 -> Easings.EASE_IN_OUT_QUARTIC;
                    default -> Easings.EASE_IN_QUARTIC;
                };
                default -> Easings.LINEAR;
            };
            easings.add(easing);

            float angleLeft = Float.NaN;
            float angleRight = Float.NaN;
            if (i < this.gizmos.size() - 1 || loop) {
                int j = (i < this.gizmos.size() - 1 ? i + 1 : 0);
                class_2338 to = this.gizmos.get(j).getTargetPosition();
                angleLeft = (float)Math.atan2(to.method_10263() - targetPos.method_10263(), to.method_10260() - targetPos.method_10260());
            }
            if (i > 0 || loop) {
                int j = (i > 0 ? i - 1 : this.gizmos.size() - 1);
                class_2338 from = this.gizmos.get(j).getTargetPosition();
                angleRight = (float)Math.atan2(targetPos.method_10263() - from.method_10263(), targetPos.method_10260() - from.method_10260());
            }

            if (Float.isNaN(angleLeft) && Float.isNaN(angleRight)) {
                angles.add(0.0f);
            } else if (Float.isNaN(angleLeft)) {
                angles.add(angleRight);
            } else if (Float.isNaN(angleRight)) {
                angles.add(angleLeft);
            } else {
                float delta = angleLeft - angleRight;
                delta = (float) (delta % (2.0*Math.PI));
                if (delta < -Math.PI) {
                    delta = (float) (delta + 2.0*Math.PI);
                }
                if (delta > Math.PI) {
                    delta = (float) (delta - 2.0*Math.PI);
                }
                angles.add(angleRight + delta / 2.0f);
            }
        }

        // With looping on, the first entry of each list is appended again, so the segment loops
        // below also close the ring back to the start.
        if (loop) {
            positions.add(positions.get(0));
            blocks.add(blocks.get(0));
            radii.add(radii.getInt(0));
            easings.add(easings.get(0));
            angles.add(angles.getFloat(0));
        }

        List<ClipboardObject> effectiveBlueprints;
        List<Float> effectiveChances;

        // User blueprints use their own chances. With none added, the current clipboard is used
        // alone at 100.
        if (!this.blueprints.isEmpty()) {
            effectiveBlueprints = this.blueprints;
            effectiveChances = new ArrayList<>();
            for (BpToPathBlueprintConfig config : this.blueprintSettings) {
                effectiveChances.add(config.chance()[0]);
            }
        } else {
            effectiveBlueprints = List.of(Clipboard.INSTANCE.getClipboard());
            effectiveChances = List.of(100.0f);
        }

        // One rasterizer instance handles every segment of this rebuild and writes into
        // chunkedBlockRegion with the chosen spacing, selection mode and placement flags.
        BlueprintUtils.MultiBPRasterize pathRasterizer = new BlueprintUtils.MultiBPRasterize(this.distance[0], this.chunkedBlockRegion,
                effectiveBlueprints, effectiveChances, this.selectionMode[0], this.extendToGround, class_310.method_1551().field_1687,
                this.randomYaw, this.randomXZFlip, this.orientToPath, this.unlockRotation);

        // Called once before any segment is rasterized in this rebuild.
        pathRasterizer.resetCounter();

        // Straight mode: one segment between the block centres of each pair of consecutive
        // positions, including the closing pair when looped.
        if (this.curveType[0] == CURVE_TYPE_DDA || forceDDA) {
            for (int i = 0; i < positions.size() - 1; i++) {
                class_2338 fromBlock = positions.get(i);
                class_2338 toBlock = positions.get(i + 1);
                class_243 from = new class_243(fromBlock.method_10263() + 0.5f, fromBlock.method_10264() + 0.5f, fromBlock.method_10260() + 0.5f);
                class_243 to = new class_243(toBlock.method_10263() + 0.5f, toBlock.method_10264() + 0.5f, toBlock.method_10260() + 0.5f);
                pathRasterizer.rasterize(targetRegion, from, to);
            }
        } else if (this.curveType[0] == CURVE_TYPE_CATENARY) {
            for (int i = 0; i < positions.size() - 1; i++) {
                class_2338 fromBlock = positions.get(i);
                class_2338 toBlock = positions.get(i + 1);

                int fromX = fromBlock.method_10263();
                int fromY = fromBlock.method_10264();
                int fromZ = fromBlock.method_10260();

                int toX = toBlock.method_10263();
                int toY = toBlock.method_10264();
                int toZ = toBlock.method_10260();

                // A purely vertical pair has zero horizontal span, which would divide by zero in
                // ratio, so it gets a straight line.
                if (fromX == toX && fromZ == toZ) {
                    class_243 from = new class_243(fromBlock.method_10263() + 0.5f, fromBlock.method_10264() + 0.5f, fromBlock.method_10260() + 0.5f);
                    class_243 to = new class_243(toBlock.method_10263() + 0.5f, toBlock.method_10264() + 0.5f, toBlock.method_10260() + 0.5f);
                    pathRasterizer.rasterize(targetRegion, from, to);
                    continue;
                }

                double dx = toX - fromX;
                double dy = toY - fromY;
                double dz = toZ - fromZ;

                double dh = Math.sqrt(dx*dx + dz*dz);
                double distanceSq = dx*dx + dy*dy + dz*dz;

                // The arc is the straight distance stretched by slack. Example: points (0,0,0) and
                // (10,0,0) with slack 20 give distance 10 and arcLength 12.
                double arcLength = Math.sqrt(distanceSq) * (1.0 + this.slack[0] / 100.0);
                // ratio is sinh(A)/A for the catenary through both ends, from sqrt(L² - dy²) =
                // 2a·sinh(dh/2a) with A = dh/2a. In the example it is sqrt(144 - 0)/10 = 1.2.
                double ratio = Math.sqrt(arcLength*arcLength - dy*dy) / dh;

                // A ratio of 1 or less means no sag, as with slack 0 where the arc equals the
                // chord, and findBigA needs d > 1, so a straight line is used.
                if (ratio <= 1.0) {
                    class_243 from = new class_243(fromBlock.method_10263() + 0.5f, fromBlock.method_10264() + 0.5f, fromBlock.method_10260() + 0.5f);
                    class_243 to = new class_243(toBlock.method_10263() + 0.5f, toBlock.method_10264() + 0.5f, toBlock.method_10260() + 0.5f);
                    pathRasterizer.rasterize(targetRegion, from, to);
                    continue;
                }

                double bigA = findBigA(ratio);

                // The curve is y = a·cosh((h - b)/a) + c over the horizontal run h in [0, dh]. b
                // is chosen so the drop between the ends matches dy, and c so both ends lie on
                // their blocks. In the example, A ≈ 1.06 gives a ≈ 4.7.
                double catenaryA = dh / (2.0 * bigA);
                double catenaryB = dh / 2.0 - catenaryA * atanh(dy / arcLength);
                double catenaryC = (toY + fromY) / 2.0 - arcLength / (2.0 * Math.tanh(bigA));

                // About one sample per two blocks of arc, at least four samples; iterations counts
                // the gaps. The example gives max(6, 4) - 1 = 5 gaps over 6 samples.
                int iterations = Math.max((int)Math.ceil(arcLength / 2.0), 4) - 1;

                class_243 last = null;
                for (int j = 0; j <= iterations; j++) {
                    // amount runs from 0 to 1 along the horizontal run; x and z are then
                    // interpolated linearly between the two ends.
                    double amount = (double)j / (double)iterations;

                    float y = (float)(catenaryA * Math.cosh((dh * amount - catenaryB)/catenaryA) + catenaryC);
                    // Inverting reflects each sample through the segment midpoint: y becomes fromY
                    // + toY - y and the run direction reverses, so the sag becomes an arch that
                    // still starts and ends on the same two blocks.
                    if (this.inverted) {
                        amount = 1.0 - amount;
                        y = fromY + toY - y;
                    }
                    float x = (float) (toX * amount + fromX * (1.0 - amount));
                    float z = (float) (toZ * amount + fromZ * (1.0 - amount));

                    class_243 pos = new class_243(x + 0.5f, y + 0.5f, z + 0.5f);
                    // Consecutive samples are joined, so each catenary is rasterized as a chain of
                    // short straight pieces.
                    if (last != null) {
                        pathRasterizer.rasterize(targetRegion, last, pos);
                    }
                    last = pos;
                }
            }
        } else if (this.curveType[0] == CURVE_TYPE_CATMULLROM) {
            if (loop) {
                positions.remove(positions.size() - 1);
            }

            // Control points are the block centres of the gizmos, without the appended loop entry.
            List<Vector3f> positionsF = new ArrayList<>();
            for (Gizmo gizmo : this.gizmos) {
                class_2338 pos = gizmo.getTargetPosition();
                positionsF.add(new Vector3f(pos.method_10263() + 0.5f, pos.method_10264() + 0.5f, pos.method_10260() + 0.5f));
            }

            int size = positionsF.size();
            // An open path has size - 1 spans; a looped one has size spans, the last running from
            // the final point back to the first.
            int max = loop ? size : size - 1;

            // First handle interpolation through all the points
            for (int i = 0; i < max; i++) {
                // Each span from i to i1 uses the neighbours i0 and i2 as tangent guides. When
                // looping, the indices wrap, so with size 4 and i = 3 they are 2, 0 and 1.
                int i0 = i - 1;
                int i1 = i + 1;
                int i2 = i + 2;

                if (loop) {
                    i0 %= size;
                    i1 %= size;
                    i2 %= size;
                    if (i0 < 0) {
                        i0 += size;
                    }
                } else {
                    // Open paths clamp the neighbours at the ends, so the first and last spans
                    // reuse their end point as the outer guide. Example with size 3: i = 0 uses
                    // 0,0,1,2 and i = 1 uses 0,1,2,2.
                    if (i0 < 0) {
                        i0 = 0;
                    }
                    if (i1 >= size) {
                        i1 = size - 1;
                    }
                    if (i2 >= size) {
                        i2 = size - 1;
                    }
                }

                if (i != i1) {
                    float distance = positionsF.get(i).distance(positionsF.get(i1));
                    // About one sample per two blocks of span length, with at least four samples.
                    int numPoints = Math.max(4, (int)Math.ceil(distance / 2.0f));

                    List<Vector4f> spline = CatmullRomSpline.createCatmullRomSplineWithPartial(
                            positionsF.get(i0), positionsF.get(i), positionsF.get(i1), positionsF.get(i2), numPoints, 0.0f);

                    // The returned spline points are joined in order with straight rasterized
                    // pieces.
                    for (int j = 0; j < spline.size() - 1; j++) {
                        var item1 = spline.get(j);
                        var item2 = spline.get(j + 1);

                        class_243 pos1 = new class_243(item1.x, item1.y, item1.z);
                        class_243 pos2 = new class_243(item2.x, item2.y, item2.z);
                        pathRasterizer.rasterize(targetRegion, pos1, pos2);
                    }
                }
            }
        } else if (this.curveType[0] == CURVE_TYPE_BEZIER) {
            // A single Bezier curve of degree count - 1 runs over all points, the repeated first
            // point included when looped. totalLength adds up the straight lengths between gizmos
            // in order and only sets the sample count.
            float totalLength = 0.0f;
            int count = loop ? this.gizmos.size() + 1 : this.gizmos.size();
            BezierOperator[] factors = new BezierOperator[count];

            class_2338 lastPos = null;
            for (int i = 0; i < this.gizmos.size(); i++) {
                class_2338 pos = this.gizmos.get(i).getTargetPosition();
                if (lastPos != null) {
                    totalLength += Math.sqrt(pos.method_10262(lastPos));
                }

                // factors[j] weights control point j at a given amount; each sample below is the
                // weighted sum of all control positions.
                factors[i] = new BezierOperator(i, count);

                lastPos = pos;
            }

            if (loop) {
                factors[count - 1] = new BezierOperator(count - 1, count);
            }

            // About one sample per two blocks of the summed length, at least four samples, with
            // iterations counting the gaps.
            int iterations = Math.max((int)Math.ceil(totalLength / 2.0f), 4) - 1;
            class_243 last = null;
            double lastAmount = 0.0;
            for (int i = 0; i <= iterations; i++) {
                double amount = (double)i / (double)iterations;
                double x = 0.0;
                double y = 0.0;
                double z = 0.0;
                for (int j = 0; j < positions.size(); j++) {
                    class_2338 position = positions.get(j);
                    double factor = factors[j].applyAsDouble(amount);
                    x += factor * position.method_10263();
                    y += factor * position.method_10264();
                    z += factor * position.method_10260();
                }

                class_243 pos = new class_243((float)x + 0.5f, (float)y + 0.5f, (float)z + 0.5f);
                if (last != null) {
                    // Maps the previous sample's amount onto spans between control points:
                    // amount·(count-1) gives an index and a fraction. An exact boundary counts as
                    // the end of the earlier span, so with count 3, amount 0.5 gives index 0 with
                    // fraction 1.0 rather than index 1 with fraction 0.
                    double lastFull = lastAmount * (count - 1);
                    double lastPartial = lastFull % 1.0;
                    int lastIndex = (int)Math.floor(lastFull);
                    if (lastPartial == 0.0 && lastIndex > 0) {
                        lastPartial = 1.0;
                        lastIndex -= 1;
                    }

                    double currFull = amount * (count - 1);
                    double currPartial = currFull % 1.0;
                    int currIndex = (int)Math.floor(currFull);
                    if (currPartial == 0.0 && currIndex > 0) {
                        currPartial = 1.0;
                        currIndex -= 1;
                    }

                    // When two samples fall in different spans, the piece is split at a point
                    // placed by how far each sample is from the boundary. Example with count 3:
                    // amounts 0.4 and 0.6 give fractions 0.8 and 0.2, so to = 0.2 and mid =
                    // 0.2/0.4 = 0.5.
                    if (lastIndex != currIndex) {
                        double to = (1.0 - lastPartial);
                        float mid = (float)(to / (to + currPartial));
                        double midX = last.field_1352 * (1.0f - mid) + pos.field_1352 * mid;
                        double midY = last.field_1351 * (1.0f - mid) + pos.field_1351 * mid;
                        double midZ = last.field_1350 * (1.0f - mid) + pos.field_1350 * mid;

                        class_243 midVec = new class_243(midX, midY, midZ);
                        pathRasterizer.rasterize(targetRegion, last, midVec);
                        pathRasterizer.rasterize(targetRegion, midVec, pos);
                    } else {
                        pathRasterizer.rasterize(targetRegion, last, pos);
                    }
                }

                last = pos;
                lastAmount = amount;
            }
        }

        // The whole region is marked dirty once, after all segments have been written.
        this.chunkedBlockRegion.dirtyAll();

        // Sorts the blocks in use into those the code counts as invisible (method_26215, or a
        // block that is a class_2404) and the rest.
        boolean hasInvisible = false;
        boolean hasVisible = false;
        for (class_2680 blockState : blockSet) {
            if (blockState.method_26215() || blockState.method_26204() instanceof class_2404) {
                hasInvisible = true;
            } else {
                hasVisible = true;
            }
        }

        // Positions holding invisible blocks are handed to ChunkRenderOverrider.cutoutBoolean.
        // When only invisible blocks are in use, every placed position is collected without
        // testing each state.
        if (hasInvisible) {
            PositionSet positionSet = new PositionSet();
            if (hasVisible) {
                this.chunkedBlockRegion.forEachEntry((x,y,z,state) -> {
                    class_2680 blockState = (class_2680) state;
                    if (blockState.method_26215() || blockState.method_26204() instanceof class_2404) {
                        positionSet.add(x, y, z);
                    }
                });
            } else {
                this.chunkedBlockRegion.forEachEntry((x,y,z,state) -> positionSet.add(x,y,z));
            }
            ChunkRenderOverrider.cutoutBoolean(positionSet, class_2338.field_10980);
        }
    }

    public void displayImguiOptions() {
        // Collects whether any control changed; a single rebuild is requested at the end instead
        // of one per control.
        boolean changed = false;

        ImGuiHelper.separatorWithText("DBTools: Blueprint To Path Tool");

        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Blueprints");
        // Without the CAN_IMPORT_BLOCKS permission, the Add Blueprint button is drawn disabled
        // with a tooltip.
        if (!AxiomClient.hasPermission(AxiomPermission.CAN_IMPORT_BLOCKS)) {
            ImGui.beginDisabled();
            ImGui.button("Add Blueprint");
            ImGui.endDisabled();

            ImGuiHelper.tooltip("The server has disallowed the use of blueprints", 512);
        } else if (ImGui.button("Add Blueprint")) {
            // The browser callback adds the chosen blueprint only while this tool is still the
            // active tool, and returns true only when it did so.
            Predicate<Blueprint> callback = blueprint -> {
                if (ToolManager.isToolActive() && ToolManager.getCurrentTool() == this) {
                    this.addBlueprint(new ClipboardObject.FromBlueprint(blueprint));
                    return true;
                }
                return false;
            };
            BlueprintBrowserWindow.open(callback, true);
        }
        ImGui.sameLine();
        if (Clipboard.INSTANCE.isEmpty()) {
            ImGui.beginDisabled();
            ImGui.button("Add Clipboard");
            ImGui.endDisabled();

            ImGuiHelper.tooltip("Clipboard is empty", 512);
        } else if (ImGui.button("Add Clipboard")) {
            this.addBlueprint(Clipboard.INSTANCE.getClipboard());
        }

        ImGui.sameLine();
        // Clears only the blueprint list and chances; the placed points stay.
        if (ImGui.button(AxiomI18n.get("axiom.editorui.window.clipboard.clear"))) {
            this.blueprints.clear();
            this.blueprintSettings.clear();
            changed = true;
        }

        if (this.blueprints.size() > 1) {
            changed |= ImGuiHelper.combo("Paste Mode", this.selectionMode, new String[]{
                "Chance Based",
                "Alternating",
            });
        }

        // Passes the same chance arrays held by the configs, so any write through them lands in
        // the configs.
        List<float[]> chances = new ArrayList<>();
        for (BpToPathBlueprintConfig config : this.blueprintSettings) {
            chances.add(config.chance());
        }

        DBToolsImGuiHelper.BlueprintListResult result = DBToolsImGuiHelper.expandableBlueprintList(
                this.blueprints, chances, this.selectionMode[0], 0);

        // A removal takes the same index out of both parallel lists, keeping them aligned.
        if (result.removeIndex() >= 0) {
            this.blueprints.remove(result.removeIndex());
            this.blueprintSettings.remove(result.removeIndex());
            changed = true;
        }

        changed |= result.changed();

        DBToolsImGuiHelper.finishBorder();

        // Only show curve/settings controls if blueprints or clipboard exist
        boolean hasBlueprintsOrClipboard = !this.blueprints.isEmpty() || !Clipboard.INSTANCE.isEmpty();
        // The curve, flag and point controls are shown only when there is something to paste.
        if (!hasBlueprintsOrClipboard) {
            ImGui.text("No blueprints added.\nAdd blueprints above or copy a selection to clipboard.");
        } else {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Curve Settings");
            changed |= ImGuiHelper.combo(AxiomI18n.get("axiom.tool.path.curve_type"), this.curveType, new String[]{
                    "Line",
                    AxiomI18n.get("axiom.tool.path.curve_catenary"),
                    AxiomI18n.get("axiom.tool.path.curve_catmull_rom"),
                    AxiomI18n.get("axiom.tool.path.curve_bezier"),
            });

            changed |= ImGui.sliderInt("Distance", this.distance, 0, 50);
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("This is the distance between each point of insertion, not between each blueprint.");
                ImGui.endTooltip();
            }

            if (ImGui.checkbox(AxiomI18n.get("axiom.tool.path.looped"), this.looped)) {
                this.looped = !this.looped;
                changed = true;
            }

            if (this.curveType[0] == CURVE_TYPE_CATENARY) {
                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.path.inverted"), this.inverted)) {
                    this.inverted = !this.inverted;
                    changed = true;
                }

                changed |= ImGui.sliderInt(AxiomI18n.get("axiom.tool.path.slack"), this.slack, 0, 200, "%d%%");
            }

            DBToolsImGuiHelper.finishBorder();

            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Flags");
            {
                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.shape.offset_when_placing"), this.offsetWhenPlacing)) {
                    this.offsetWhenPlacing = !this.offsetWhenPlacing;
                    changed = true;
                }
                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.stamp.random_yaw"), this.randomYaw)) {
                    this.randomYaw = !this.randomYaw;
                    changed = true;
                }

                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.stamp.random_xz_flip"), this.randomXZFlip)) {
                    this.randomXZFlip = !this.randomXZFlip;
                    changed = true;
                }

                if (ImGui.checkbox("Orient To Path", this.orientToPath)) {
                    this.orientToPath = !this.orientToPath;
                    changed = true;
                }

                if (this.orientToPath) {
                    if (ImGui.checkbox("Unlock Rotation", this.unlockRotation)) {
                        this.unlockRotation = !this.unlockRotation;
                        changed = true;
                    }

                    if (ImGui.isItemHovered()) {
                        ImGui.beginTooltip();
                        ImGui.text("Rotate blueprints to the path's exact angle instead of snapping to the\nnearest 90 degrees. Destination mask and Extend To Ground are not\napplied to freely-rotated placements.");
                        ImGui.endTooltip();
                    }
                }

                if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), this.keepExisting)) {
                    this.keepExisting = !this.keepExisting;
                    changed = true;
                }
                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.path.extend_to_ground"), this.extendToGround)) {
                    this.extendToGround = !this.extendToGround;
                    changed = true;
                }
            }
            DBToolsImGuiHelper.finishBorder();

            // The point panel needs a selected index that is valid in both gizmos and
            // pointConfigs.
            if (this.activePoint >= 0 && this.activePoint < this.pointConfigs.size() && this.activePoint < this.gizmos.size()) {
                DBToolsImGuiHelper.setupBorder();
                Gizmo gizmo = this.gizmos.get(this.activePoint);
                PointConfig pointConfig = this.pointConfigs.get(this.activePoint);
                class_2338 pos = gizmo.getTargetPosition();

                ImGuiHelper.separatorWithText(AxiomI18n.get("axiom.tool.ruler.point_i", this.activePoint + 1));

                // Editing the three integers moves the gizmo straight to the typed block.
                int[] positionInput = new int[] { pos.method_10263(), pos.method_10264(), pos.method_10260() };
                if (ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.position"), positionInput)) {
                    gizmo.moveTo(new class_2338(positionInput[0], positionInput[1], positionInput[2]));
                    changed = true;
                }

                ImGui.sliderFloat("Roll", pointConfig.rollRotation, -180.0f, 180.0f, "%.1f°");

                // Removes the point and its config together, then clears the selection.
                if (ImGui.button(AxiomI18n.get("axiom.tool.path.remove"))) {
                    this.gizmos.remove(this.activePoint);
                    this.pointConfigs.remove(this.activePoint);
                    this.activePoint = -1;
                    changed = true;
                }
                ImGui.separator();
                DBToolsImGuiHelper.finishBorder();
            }

            if (ImGui.button("Paste Blueprints")) {
                this.pastePath();
            }
        }

        if (changed) {
            this.recalculate = true;
        }
    }

    /**
     * Gives a new blueprint the chance left below 100. Example: existing chances 60 and 0 give the
     * newcomer 40.
     */
    private void addBlueprint(ClipboardObject blueprint) {
        float total = 0.0f;
        for (BpToPathBlueprintConfig config : this.blueprintSettings) {
            total += config.chance()[0];
        }

        float newChance;

        // At 100 or more, existing chances are scaled by n/(n+1) and the newcomer gets 100/(n+1).
        // Example: two entries at 50 and 50 become about 33.3 each, and the new one gets 33.3, so
        // the total stays 100.
        if (total < 100.0f) {
            newChance = 100.0f - total;
        } else {
            // Redistribute chances if we exceed 100%
            float factor = (float)this.blueprintSettings.size() / (float)(this.blueprintSettings.size() + 1);

            for (BpToPathBlueprintConfig config : this.blueprintSettings) {
                config.chance()[0] *= factor;
            }

            newChance = 100.0f / (float)(this.blueprintSettings.size() + 1);
        }

        this.blueprints.add(blueprint);
        this.blueprintSettings.add(new BpToPathBlueprintConfig(new float[] { newChance }));
        this.recalculate = true;
    }

    /**
     * Returns the prompt for deselecting the selected point, or null when ESCAPE has no point to
     * deselect.
     */
    public String listenForEsc() {
        if (this.activePoint >= 0 && this.activePoint < this.gizmos.size()) {
            return AxiomI18n.get("axiom.tool.path.deselect_point_n", this.activePoint + 1);
        } else {
            return null;
        }
    }

    public String listenForEnter() {
        // Offers a confirm prompt only when the preview holds blocks, which is the case where
        // ENTER pastes them.
        return !this.chunkedBlockRegion.isEmpty() ? AxiomI18n.get("axiom.widget.confirm") : null;
    }

    public String name() {
        return "DBTools: Blueprint To Path Tool";
    }

    public void writeSourceInfo(class_2487 tag, boolean includeSettings) {
        throw new UnsupportedOperationException();
    }

    public void writeSettings(class_2487 tag) {
    }

    public void loadSettings(class_2487 tag) {
    }

    @Override
    public char iconChar() {
        return this.iconChar;
    }

    public String keybindId() {
        return "";
    }

    public EnumSet<AxiomPermission> requiredPermissions() {
        // Using the tool requires both the TOOL and BUILD_SECTION permissions.
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
