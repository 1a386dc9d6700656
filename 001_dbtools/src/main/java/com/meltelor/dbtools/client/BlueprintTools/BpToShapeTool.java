/*
 * Scatters blueprints, or the clipboard contents, along the outline of a flat shape (circle,
 * rectangle, regular polygon, superellipse or spiral) centred on a right-clicked block, and
 * previews the result before it is committed. A right click sets originPos and raises the
 * recalculate flag. The next render call runs recalculate, which samples the outline into ordered
 * edge points, turns them into placements with a travel direction, picks a blueprint for each and
 * pastes it into the shared chunkedBlockRegion preview. render also draws the origin box, the
 * outline and the placement crosses. Enter or the Paste button pushes the preview as one region
 * change and clears the origin. The ImGui panel edits the settings fields and raises recalculate
 * after any change, so the preview is rebuilt on the following frame.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.LineRenderUtil;
import com.moulberry.axiom.AxiomClient;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.clipboard.Selection;
import com.moulberry.axiom.core_rendering.AxiomRenderPipelines;
import com.moulberry.axiom.core_rendering.AxiomRenderer;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.noise.generic.PositionalRandom;
import com.moulberry.axiom.render.AxiomVertexData;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.Shapes;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.utils.RenderHelper;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/**
 * Settings are kept in one-element arrays so the ImGui sliders and combos can write into them in
 * place; the boolean flags are toggled by hand after each checkbox click instead.
 */
@Environment(EnvType.CLIENT)
public class BpToShapeTool implements Tool {

    /**
     * Static, so one line buffer serves the origin box, the outline and the placement crosses in
     * turn. Each draw method refills it through LineRenderUtil.updateLineBuffer and uploads it
     * straight away, before the next method reuses it.
     */
    private static final AxiomVertexData overlayVertexData = new AxiomVertexData();

    // Shape types
    private static final int SHAPE_CIRCLE = 0;
    /**
     * Like SHAPE_CIRCLE, these values are combo indices: their order must match the label array
     * given to the Shape combo in displayImguiOptions.
     */
    private static final int SHAPE_RECTANGLE = 1;
    private static final int SHAPE_REGULAR_POLYGON = 2;
    private static final int SHAPE_SUPERELLIPSE = 3;
    private static final int SHAPE_SPIRAL = 4;

    // Selection modes
    private static final int SELECTION_MODE_CHANCE = 0;
    /**
     * Index 1 of the Paste Mode combo; any other value uses the weighted roll in selectBlueprint.
     */
    private static final int SELECTION_MODE_ALTERNATING = 1;

    // Placement modes
    private static final int PLACEMENT_MODE_DISTANCE = 0;
    /**
     * Also combo indices. CORNERS_AND_EDGES is offered only for rectangles and polygons, and
     * displayImguiOptions switches it back to COUNT when another shape is selected.
     */
    private static final int PLACEMENT_MODE_COUNT = 1;
    private static final int PLACEMENT_MODE_CORNERS_AND_EDGES = 2;

    /**
     * The chance sits in a one-element array so the blueprint list widget can edit it in place.
     * blueprintSettings stays index-aligned with blueprints. The value is a relative weight:
     * addBlueprint keeps the total near 100, but selectBlueprint divides by whatever the actual
     * sum is.
     */
    @Environment(EnvType.CLIENT)
    public record BpToShapeBlueprintConfig(float[] chance) {}

    /**
     * A position along the shape perimeter together with the direction of
     * travel, so blueprints can be oriented to face along the shape when
     * "Orient To Shape" is enabled.
     */
    @Environment(EnvType.CLIENT)
    private record ShapePlacement(class_243 position, class_243 direction) {}

    private final char iconChar;

    // The region where the shape is previewed
    private final ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();

    // Our random number generator
    private final PositionalRandom positionalRandom = new PositionalRandom(0, 0);

    // Shape settings
    private final int[] shapeType = {SHAPE_CIRCLE};
    /**
     * Full widths in blocks along X and Z, which the shape code halves into radii; for example 20
     * gives a radius of 10. While unlockXZSize is false, sizeZ is overwritten with sizeX.
     */
    private final int[] sizeX = {20};
    private final int[] sizeZ = {20};
    private boolean unlockXZSize = false;
    /**
     * The slider keeps this between 3 and 12.
     */
    private final int[] polygonSides = {6}; // For regular polygon
    /**
     * Used as n in the |cos|^(2/n) form: 2 traces a plain ellipse, larger values get boxier and
     * smaller ones pinch inward. The slider range is 0.5 to 20.
     */
    private final float[] superellipseExponent = {2.5f}; // For superellipse
    /**
     * Number of full turns from the centre out to the full radius; the slider range is 0.5 to 10.
     */
    private final float[] spiralLoops = {2.0f}; // For spiral
    /**
     * rotatePoint applies this to every outline, edge and corner point, so the outline preview,
     * the placements and the corners all turn together.
     */
    private final float[] shapeRotation = {0.0f}; // Rotation angle in degrees (0-360)

    // Placement settings
    private final int[] placementMode = {PLACEMENT_MODE_DISTANCE};
    /**
     * Spacing in blocks along the measured path length in distance mode; the slider range is 1 to
     * 100.
     */
    private final int[] distance = {10};
    /**
     * Total placements in count mode, and the combined corner-plus-edge total in corners-and-edges
     * mode.
     */
    private final int[] blueprintCount = {8};
    /**
     * When false, corners-and-edges mode spends the whole count on points strictly between the
     * corners.
     */
    private boolean placeOnCorners = true; // For corners and edges mode

    // Blueprint selection
    private final int[] selectionMode = {SELECTION_MODE_CHANCE};

    // Selected blueprints
    private final List<ClipboardObject> blueprints = new ArrayList<>();
    /**
     * Always added and removed together with blueprints, so index i of one list describes index i
     * of the other.
     */
    private final List<BpToShapeBlueprintConfig> blueprintSettings = new ArrayList<>();

    // Origin point
    private class_2338 originPos = null;
    /**
     * Raised by any setting change or new origin, and consumed lazily in render, so several
     * changes within one frame cost a single rebuild.
     */
    private boolean recalculate = false;

    // Flags
    private boolean keepExisting = false;
    /**
     * Applies only when no shape direction is used: it then picks a random quarter turn per
     * placement.
     */
    private boolean randomYaw = false;
    private boolean randomXZFlip = false;
    private boolean extendToGround = false;
    /**
     * When set, the origin moves one block off the clicked face, both for the placed origin and
     * for the cursor overlay in render.
     */
    private boolean offsetWhenPlacing = true;

    // Orient each placed blueprint so it faces along the shape's direction of travel.
    // When disabled (default) only randomYaw can rotate, otherwise the blueprint is
    // placed with no rotation at all.
    private boolean orientToShape = false;

    // When orient-to-shape is on and this is on, the blueprint is rotated to the
    // exact angle of the shape's tangent instead of snapping to the nearest 90 deg.
    private boolean unlockRotation = false;

    // Cached edge points
    private List<class_243> cachedEdgePoints = new ArrayList<>();

    public BpToShapeTool(char iconChar) {
        this.iconChar = iconChar;
    }

    @Override
    public void reset() {
        // Drops the origin, every added blueprint and the preview; the shape and placement
        // settings are kept.
        this.originPos = null;
        this.blueprints.clear();
        this.blueprintSettings.clear();
        this.chunkedBlockRegion.clear();
        this.cachedEdgePoints.clear();
        // No rebuild happens here: render only recalculates while originPos is set, and the next
        // right click raises the flag again anyway.
        this.recalculate = true;
    }

    @Override
    public void toolDeselected() {
        // The browser callback built in displayImguiOptions also checks that this tool is still
        // the current one before it adds anything.
        BlueprintBrowserWindow.resetCallback();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        // Each branch yields a result, so the caller can tell whether the input was consumed or
        // should pass on to other handlers.
        return switch (action) {
            case RIGHT_MOUSE -> {
                // Check if we have blueprints or clipboard
                if (this.blueprints.isEmpty() && Clipboard.INSTANCE.isEmpty()) {
                    // With nothing to place the click is not consumed, so other handlers still
                    // receive it.
                    yield UserAction.ActionResult.NOT_HANDLED;
                }

                // Raycast to find placement position
                RayCaster.RaycastResult raycast = Tool.raycastBlock(false, true, Tool.defaultIncludeFluids());
                // A missed raycast still consumes the click but leaves any previous origin and
                // preview unchanged.
                if (raycast != null) {
                    class_2338 origin = raycast.blockPos();
                    if (offsetWhenPlacing) {
                        // method_10093 is given the face direction reported by the raycast, using
                        // the same step as the cursor overlay in render so the origin lands where
                        // the overlay was shown.
                        origin = origin.method_10093(raycast.direction());
                    }
                    this.originPos = origin;
                    this.recalculate = true;
                }
                yield UserAction.ActionResult.USED_STOP;
            }
            case ENTER -> {
                if (this.originPos != null && !this.chunkedBlockRegion.isEmpty()) {
                    // pasteShape reads chunkedBlockRegion, so it has to run before the region is
                    // cleared below.
                    this.pasteShape();
                    this.originPos = null;
                    this.chunkedBlockRegion.clear();
                    this.cachedEdgePoints.clear();
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            // Consumed only when there is a placement to cancel, which is the same condition
            // listenForEsc uses to advertise the key.
            case ESCAPE -> {
                if (this.originPos != null) {
                    this.originPos = null;
                    this.chunkedBlockRegion.clear();
                    this.cachedEdgePoints.clear();
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            // Always consumed, even when there is no origin or preview to discard.
            case DELETE -> {
                this.originPos = null;
                this.chunkedBlockRegion.clear();
                this.cachedEdgePoints.clear();
                yield UserAction.ActionResult.USED_STOP;
            }
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    /**
     * Commits the whole preview as one region change, so a single history step covers every
     * blueprint on the shape.
     */
    private void pasteShape() {
        if (this.chunkedBlockRegion.isEmpty()) {
            return;
        }

        // keepExisting is already passed to pasteInto while the preview is built; it is given
        // again here as the history modifier for the commit.
        int flags = this.keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;
        // Formatted with the default locale's grouping, so large counts read with separators in
        // the history description.
        String formatCount = NumberFormat.getInstance().format(this.chunkedBlockRegion.count());
        String description = AxiomI18n.get("axiom.history_description.placed", formatCount);

        RegionHelper.pushBlockRegionChange(this.chunkedBlockRegion, null, description, flags, null);
    }

    /**
     * Runs every frame: it draws the selection and the cursor overlay, rebuilds the preview if
     * flagged, draws the origin, outline and placement markers in camera-relative space, then
     * draws the preview region.
     */
    @Override
    public void render(AxiomWorldRenderContext ctx) {
        // Early return if no blueprints and no clipboard
        boolean hasBlueprintsOrClipboard = !this.blueprints.isEmpty() || !Clipboard.INSTANCE.isEmpty();
        // With neither blueprints nor a clipboard nothing is drawn, not even an existing origin
        // marker.
        if (!hasBlueprintsOrClipboard) {
            return;
        }

        Selection.render(ctx, true);

        // Draw cursor overlay
        RayCaster.RaycastResult raycast = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
        if (raycast != null) {
            class_2338 cursorPos = raycast.blockPos();

            if (this.offsetWhenPlacing) {
                cursorPos = cursorPos.method_10093(raycast.direction());
            }

            // Highlights the block that a right click at this moment would make the origin.
            Tool.renderRaycastOverlay(ctx, cursorPos);
        }

        // Recalculate if needed
        if (this.recalculate && this.originPos != null) {
            // Rebuilding here rather than inside each setter means a drag across a slider rebuilds
            // at most once per frame.
            this.recalculate();
        }

        // Render origin marker and shape outline
        var matrices = ctx.poseStack();
        if (this.originPos != null) {
            // The pose is saved and shifted by the negated ctx.position(), so the marker methods
            // can emit absolute world coordinates; method_22909 restores it before the preview is
            // drawn.
            matrices.method_22903();
            matrices.method_22904(-ctx.position().field_1352, -ctx.position().field_1351, -ctx.position().field_1350);

            this.drawOriginMarker(matrices);
            this.drawShapeOutline(matrices);

            // Draw cached edge points
            if (!this.cachedEdgePoints.isEmpty()) {
                this.drawEdgePoints(matrices);
            }

            matrices.method_22909();
        }

        // Render the chunked block region (preview of shapes)
        if (!this.chunkedBlockRegion.isEmpty()) {
            // ctx.nanos() is scaled by 1e6, 50 and 8 before the sine, which gives one full swing
            // roughly every 2.5 seconds. blink runs from -1 to 1, so the first float passed below
            // moves between 0.5 and 1.0 and the second between 0.1 and 0.5, in opposite phase.
            float blink = (float) Math.sin(ctx.nanos() / 1000000.0f / 50.0f / 8.0f);
            this.chunkedBlockRegion.render(ctx, class_243.field_1353, 0.75f + blink * 0.25f, 0.3f - blink * 0.2f);
        }
    }

    /**
     * Draws a yellow unit box around the origin block at twice the base line width, through the
     * depth-ignoring line pipeline so it stays visible behind terrain.
     */
    private void drawOriginMarker(class_4587 matrices) {
        if (this.originPos == null) {
            return;
        }

        LineRenderUtil.updateLineBuffer(overlayVertexData, vertexConsumer -> {
            var last = matrices;

            float minX = this.originPos.method_10263();
            float minY = this.originPos.method_10264();
            float minZ = this.originPos.method_10260();

            float maxX = minX + 1;
            float maxY = minY + 1;
            float maxZ = minZ + 1;

            Shapes.lineBox(last, vertexConsumer, minX, minY, minZ, maxX, maxY, maxZ,
                    1.00f, 1.00f, 0.00f, 1.0f,
                    1.00f, 1.00f, 0.00f,
                    RenderHelper.baseLineWidth * 2.0f);
        });

        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_IGNORE_DEPTH, null, overlayVertexData.upload());
    }

    /**
     * Apply rotation to a point around the shape's center.
     */
    private double[] rotatePoint(double x, double z, double centerX, double centerZ) {
        // Every point of every shape passes through here. An angle of exactly 0 returns the inputs
        // unchanged, so unrotated shapes skip the trigonometry.
        double rotationRad = Math.toRadians(shapeRotation[0]);
        if (rotationRad == 0) {
            return new double[]{x, z};
        }

        // Translate to origin
        double dx = x - centerX;
        double dz = z - centerZ;

        // Rotate
        double cosR = Math.cos(rotationRad);
        double sinR = Math.sin(rotationRad);
        // Standard 2D rotation about the centre. For example, at 90 degrees a point 10 blocks
        // along +X (dx 10, dz 0) becomes dx 0, dz 10, so positive angles turn +X toward +Z.
        double rotatedX = dx * cosR - dz * sinR;
        double rotatedZ = dx * sinR + dz * cosR;

        // Translate back
        return new double[]{centerX + rotatedX, centerZ + rotatedZ};
    }

    /**
     * Draws the shape outline in cyan at the origin's mid-height. It mirrors the formulas in
     * generateShapeEdgePoints, so the preview line follows the same path the placements are
     * measured on, although the segment counts differ.
     */
    private void drawShapeOutline(class_4587 matrices) {
        if (this.originPos == null) return;

        LineRenderUtil.updateLineBuffer(overlayVertexData, vertexConsumer -> {
            var last = matrices.method_23760();

            // The +0.5 centres the shape on the middle of the origin block, matching
            // generateShapeEdgePoints and getCornerPoints.
            double centerX = this.originPos.method_10263() + 0.5;
            double centerY = this.originPos.method_10264() + 0.5;
            double centerZ = this.originPos.method_10260() + 0.5;
            double radiusX = this.sizeX[0] / 2.0;
            double radiusZ = this.sizeZ[0] / 2.0;

            float r = 0.0f, g = 1.0f, b = 1.0f;

            switch (this.shapeType[0]) {
                case SHAPE_CIRCLE -> {
                    // Segment count for the line only. For a size of 20 (both radii 10), PI*20/2
                    // is about 31, so the minimum of 32 is used.
                    int segments = Math.max(32, (int) (Math.PI * (radiusX + radiusZ) / 2));
                    double[] firstPoint = this.rotatePoint(centerX + radiusX, centerZ, centerX, centerZ);
                    double prevX = firstPoint[0];
                    double prevZ = firstPoint[1];
                    // The loop runs up to and including segments, so the last line returns to the
                    // angle-0 start point and closes the ellipse.
                    for (int i = 1; i <= segments; i++) {
                        double angle = 2 * Math.PI * i / segments;
                        double px = centerX + radiusX * Math.cos(angle);
                        double pz = centerZ + radiusZ * Math.sin(angle);
                        double[] rotated = this.rotatePoint(px, pz, centerX, centerZ);
                        px = rotated[0];
                        pz = rotated[1];
                        this.drawLineWithColor(vertexConsumer, last, (float)prevX, (float)centerY, (float)prevZ,
                                (float)px, (float)centerY, (float)pz, r, g, b);
                        prevX = px;
                        prevZ = pz;
                    }
                }
                // Draws the four rotated edges, then an orange cross at each corner to mark where
                // corners-and-edges mode can place blueprints.
                case SHAPE_RECTANGLE -> {
                    double minX = centerX - radiusX;
                    double maxX = centerX + radiusX;
                    double minZ = centerZ - radiusZ;
                    double maxZ = centerZ + radiusZ;
                    double[] p1 = this.rotatePoint(minX, minZ, centerX, centerZ);
                    double[] p2 = this.rotatePoint(maxX, minZ, centerX, centerZ);
                    double[] p3 = this.rotatePoint(maxX, maxZ, centerX, centerZ);
                    double[] p4 = this.rotatePoint(minX, maxZ, centerX, centerZ);
                    this.drawLineWithColor(vertexConsumer, last, (float)p1[0], (float)centerY, (float)p1[1], (float)p2[0], (float)centerY, (float)p2[1], r, g, b);
                    this.drawLineWithColor(vertexConsumer, last, (float)p2[0], (float)centerY, (float)p2[1], (float)p3[0], (float)centerY, (float)p3[1], r, g, b);
                    this.drawLineWithColor(vertexConsumer, last, (float)p3[0], (float)centerY, (float)p3[1], (float)p4[0], (float)centerY, (float)p4[1], r, g, b);
                    this.drawLineWithColor(vertexConsumer, last, (float)p4[0], (float)centerY, (float)p4[1], (float)p1[0], (float)centerY, (float)p1[1], r, g, b);
                    float markerSize = 0.5f;
                    this.drawCornerMarker(vertexConsumer, last, (float)p1[0], (float)centerY, (float)p1[1], markerSize, 1.0f, 0.5f, 0.0f);
                    this.drawCornerMarker(vertexConsumer, last, (float)p2[0], (float)centerY, (float)p2[1], markerSize, 1.0f, 0.5f, 0.0f);
                    this.drawCornerMarker(vertexConsumer, last, (float)p3[0], (float)centerY, (float)p3[1], markerSize, 1.0f, 0.5f, 0.0f);
                    this.drawCornerMarker(vertexConsumer, last, (float)p4[0], (float)centerY, (float)p4[1], markerSize, 1.0f, 0.5f, 0.0f);
                }
                case SHAPE_REGULAR_POLYGON -> {
                    int sides = this.polygonSides[0];
                    // Starting at -PI/2 puts the first vertex at the centre minus radiusZ on Z
                    // before rotation, the same start that getCornerPoints and
                    // generateShapeEdgePoints use.
                    double startAngle = -Math.PI / 2;
                    double[] firstVertex = this.rotatePoint(centerX + radiusX * Math.cos(startAngle), centerZ + radiusZ * Math.sin(startAngle), centerX, centerZ);
                    double prevX = firstVertex[0];
                    double prevZ = firstVertex[1];
                    for (int i = 1; i <= sides; i++) {
                        double angle = 2 * Math.PI * i / sides - Math.PI / 2;
                        double px = centerX + radiusX * Math.cos(angle);
                        double pz = centerZ + radiusZ * Math.sin(angle);
                        double[] rotated = this.rotatePoint(px, pz, centerX, centerZ);
                        px = rotated[0];
                        pz = rotated[1];
                        this.drawLineWithColor(vertexConsumer, last, (float)prevX, (float)centerY, (float)prevZ, (float)px, (float)centerY, (float)pz, r, g, b);
                        // Marks the vertex where this side begins; over the loop every one of the
                        // sides vertices gets exactly one cross.
                        this.drawCornerMarker(vertexConsumer, last, (float)prevX, (float)centerY, (float)prevZ, 0.5f, 1.0f, 0.5f, 0.0f);
                        prevX = px;
                        prevZ = pz;
                    }
                }
                case SHAPE_SUPERELLIPSE -> {
                    float exponent = this.superellipseExponent[0];
                    // For a size of 20 this is PI*20, about 62, so the minimum of 64 segments
                    // applies.
                    int segments = Math.max(64, (int)(Math.PI * (radiusX + radiusZ)));
                    // Start point
                    double[] startPoint = this.rotatePoint(centerX + radiusX, centerZ, centerX, centerZ);
                    double prevX = startPoint[0];
                    double prevZ = startPoint[1];
                    for (int i = 1; i <= segments; i++) {
                        double angle = 2 * Math.PI * i / segments;
                        double cosA = Math.cos(angle);
                        double sinA = Math.sin(angle);
                        // signum restores the quadrant that abs removed before the fractional
                        // power, which would otherwise give NaN for negative bases.
                        double px = centerX + radiusX * Math.signum(cosA) * Math.pow(Math.abs(cosA), 2.0 / exponent);
                        double pz = centerZ + radiusZ * Math.signum(sinA) * Math.pow(Math.abs(sinA), 2.0 / exponent);
                        double[] rotated = this.rotatePoint(px, pz, centerX, centerZ);
                        px = rotated[0];
                        pz = rotated[1];
                        this.drawLineWithColor(vertexConsumer, last, (float)prevX, (float)centerY, (float)prevZ, (float)px, (float)centerY, (float)pz, r, g, b);
                        prevX = px;
                        prevZ = pz;
                    }
                }
                case SHAPE_SPIRAL -> {
                    float loops = this.spiralLoops[0];
                    // For 2 loops, 2*32 = 64 segments; for 3 loops, 96. The count grows with the
                    // number of turns so each turn stays equally smooth.
                    int segments = Math.max(64, (int)(loops * 32));
                    // Start at center
                    double prevX = centerX;
                    double prevZ = centerZ;
                    for (int i = 1; i <= segments; i++) {
                        double t = (double) i / segments;
                        double angle = 2 * Math.PI * loops * t;
                        // The radius grows linearly with t. With 2 loops, t = 0.5 lands after one
                        // full turn at half the radius.
                        double r2 = t; // Radius multiplier (0 to 1)
                        double px = centerX + radiusX * r2 * Math.cos(angle);
                        double pz = centerZ + radiusZ * r2 * Math.sin(angle);
                        double[] rotated = this.rotatePoint(px, pz, centerX, centerZ);
                        px = rotated[0];
                        pz = rotated[1];
                        this.drawLineWithColor(vertexConsumer, last, (float)prevX, (float)centerY, (float)prevZ, (float)px, (float)centerY, (float)pz, r, g, b);
                        prevX = px;
                        prevZ = pz;
                    }
                }
            }
        });

        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_IGNORE_DEPTH, null, overlayVertexData.upload());
    }

    /**
     * Every outline and marker line is drawn fully opaque; only the colour changes.
     */
    private void drawLineWithColor(class_4588 vertexConsumer, class_4587.class_4665 pose, float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b) {
        LineRenderUtil.addLine(vertexConsumer, pose, x1, y1, z1, x2, y2, z2, r, g, b, 1.0f);
    }

    /**
     * Three axis-aligned lines, each 2*size long, crossing at the given point.
     */
    private void drawCornerMarker(class_4588 vertexConsumer, class_4587.class_4665 pose, float cx, float cy, float cz, float size, float r, float g, float b) {
        // Draw a 3D cross at the corner
        this.drawLineWithColor(vertexConsumer, pose, cx - size, cy, cz, cx + size, cy, cz, r, g, b);
        this.drawLineWithColor(vertexConsumer, pose, cx, cy, cz - size, cx, cy, cz + size, r, g, b);
        this.drawLineWithColor(vertexConsumer, pose, cx, cy - size, cz, cx, cy + size, cz, r, g, b);
    }

    /**
     * Despite the field name, cachedEdgePoints holds the placement positions set by recalculate,
     * so each green cross marks where a blueprint will be pasted.
     */
    private void drawEdgePoints(class_4587 matrices) {
        if (this.cachedEdgePoints.isEmpty()) return;

        LineRenderUtil.updateLineBuffer(overlayVertexData, vertexConsumer -> {
            var last = matrices.method_23760();

            // Each arm reaches 0.4 in both directions, giving a cross 0.8 blocks wide that fits
            // inside one block.
            float size = 0.4f;
            float r = 0.2f, g = 1.0f, b = 0.2f;

            for (class_243 point : this.cachedEdgePoints) {
                float x = (float) point.field_1352;
                float y = (float) point.field_1351;
                float z = (float) point.field_1350;

                this.drawLineWithColor(vertexConsumer, last, x - size, y, z, x + size, y, z, r, g, b);
                this.drawLineWithColor(vertexConsumer, last, x, y, z - size, x, y, z + size, r, g, b);
                this.drawLineWithColor(vertexConsumer, last, x, y - size, z, x, y + size, z, r, g, b);
            }
        });

        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_IGNORE_DEPTH, null, overlayVertexData.upload());
    }

    private void recalculate() {
        // The flag is cleared before the early returns, so an empty result is not retried every
        // frame until a setting changes again.
        this.recalculate = false;
        this.chunkedBlockRegion.clear();
        this.cachedEdgePoints.clear();

        if (this.originPos == null) {
            return;
        }

        boolean hasBlueprintsOrClipboard = !this.blueprints.isEmpty() || !Clipboard.INSTANCE.isEmpty();
        if (!hasBlueprintsOrClipboard) {
            return;
        }

        // Generate shape edge points
        List<class_243> edgePoints = this.generateShapeEdgePoints();
        if (edgePoints.isEmpty()) {
            return;
        }

        // Calculate placement positions (plus a direction-of-travel tangent for
        // each position, derived from the edge polyline).
        List<ShapePlacement> placements = this.calculatePlacementPositions(edgePoints);
        // A new list replaces the old one so the markers drawn by drawEdgePoints match these
        // placements exactly.
        this.cachedEdgePoints = new ArrayList<>();
        for (ShapePlacement p : placements) {
            this.cachedEdgePoints.add(p.position());
        }

        // Prepare blueprint list for rendering
        List<ClipboardObject> blueprintsToRender;
        List<Float> renderChances;

        // The chances are read by index from blueprintSettings, which keeps them aligned with
        // blueprintsToRender.
        if (!this.blueprints.isEmpty()) {
            blueprintsToRender = this.blueprints;
            renderChances = new ArrayList<>();
            for (BpToShapeBlueprintConfig config : this.blueprintSettings) {
                renderChances.add(config.chance()[0]);
            }
        } else {
            // With no added blueprints, the clipboard content at rebuild time is used as the only
            // entry with a weight of 100; later clipboard changes show up only after the next
            // rebuild.
            blueprintsToRender = List.of(Clipboard.INSTANCE.getClipboard());
            renderChances = List.of(100.0f);
        }

        // Create mask and context for placement
        MaskElement mask = new ConstantMaskElement(true);
        // The always-true mask lets every block of the stamp through; the MaskContext is built
        // from the client instance's field_1687.
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);

        // Track which blueprint to use for alternating mode
        int blueprintPlacementIndex = 0;

        // Place each shape at the calculated positions
        for (ShapePlacement shapePlacement : placements) {
            class_243 pos = shapePlacement.position();

            // Anchoring the generator at each placement's floored coordinates ties the choices
            // below to the position. The order of draws matters: selection roll, X flip, Z flip,
            // then yaw. Changing that order changes which blueprint and orientation each position
            // gets.
            this.positionalRandom.at((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));

            // Select blueprint based on selection mode
            ClipboardObject bp = this.selectBlueprint(blueprintsToRender, renderChances, blueprintPlacementIndex, this.positionalRandom);

            if (bp == null) {
                continue;
            }

            // Determine orientation
            boolean flipX = this.randomXZFlip && this.positionalRandom.nextBoolean();
            // With randomYaw on, only X is ever flipped: a random half turn combined with an X
            // flip already gives the Z-flipped result.
            boolean flipZ = !this.randomYaw && this.randomXZFlip && this.positionalRandom.nextBoolean();

            class_243 direction = shapePlacement.direction();
            // Orientation follows the shape only when the option is on and the direction is
            // non-zero; the zero vector from directionBetween leaves rotation to randomYaw.
            boolean hasDirection = this.orientToShape && direction.method_1027() > 1.0E-9;

            // Yaw of the tangent on the XZ plane, derived from atan2(x, z).
            float shapeYaw = hasDirection ? (float) Math.atan2(direction.field_1352, direction.field_1350) : 0.0f;

            if (hasDirection && this.unlockRotation) {
                // This path passes only the block region and the floored position. No pasteY
                // lift, mask, keepExisting or extendToGround is applied, and randomYaw has no
                // effect here.
                BlueprintUtils.rotateAndAddBlocks(this.chunkedBlockRegion, bp.blockRegion(),
                        shapeYaw, flipX, flipZ,
                        (int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));

                blueprintPlacementIndex++;
                continue;
            }

            int rotation;
            if (hasDirection) {
                float quarter = (float) (Math.PI / 2.0);
                // Snaps the yaw to the nearest quarter turn. For example, 2.0 rad / 1.5708 is
                // about 1.27, which rounds to 1. A yaw of -PI/2 rounds to -1, and because Java's %
                // keeps the sign, the next line turns it into 3.
                rotation = Math.round(shapeYaw / quarter) % 4;
                rotation = (rotation + 4) % 4; // normalize to 0..3
            } else {
                // Without a shape direction the rotation comes only from randomYaw; otherwise the
                // blueprint keeps its stored orientation.
                rotation = this.randomYaw ? this.positionalRandom.nextInt(4) : 0;
            }

            // Half of bp.blockRegion().method_31605(), truncated; for example 7 gives 3. It raises
            // only the destination Y, while the original position below keeps the raw Y.
            int pasteY = (int) (bp.blockRegion().method_31605() / 2.0);

            // Create transformed block regions
            TransformedBlockRegions transformed = new TransformedBlockRegions(bp.blockRegion(), bp.blockEntities());

            // Create the stamp placement
            StampPlacement placement = new StampPlacement(
                    transformed.getBlocks(rotation, flipX, flipZ),
                    transformed.getBlockEntities(rotation, flipX, flipZ),
                    transformed,
                    0, // sourceMask
                    false, // maskBlockEntities
                    false, // addBrush
                    (int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351) + pasteY, (int) Math.floor(pos.field_1350), // destination
                    (int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350) // original position
            );

            // Apply the placement
            if (this.extendToGround) {
                // Each paste gets its own empty map. keepExisting decides whether blocks already
                // in the preview, including ones from earlier placements, are kept.
                placement.pasteIntoExtendToGround(this.chunkedBlockRegion, new Long2ObjectOpenHashMap<>(), maskContext, mask, this.keepExisting);
            } else {
                placement.pasteInto(this.chunkedBlockRegion, new Long2ObjectOpenHashMap<>(), maskContext, mask, this.keepExisting);
            }

            blueprintPlacementIndex++;
        }

        // Called once, after every placement has been added to the region.
        this.chunkedBlockRegion.dirtyAll();
    }

    /**
     * Requires chances to be index-aligned with bps. A list of one returns that entry without
     * using the random generator, which changes the draws left for the flip and yaw choices that
     * follow.
     */
    private ClipboardObject selectBlueprint(List<ClipboardObject> bps, List<Float> chances, int index, PositionalRandom rng) {
        if (bps.isEmpty()) {
            return null;
        }

        if (bps.size() == 1) {
            return bps.get(0);
        }

        if (this.selectionMode[0] == SELECTION_MODE_ALTERNATING) {
            // Cycles by placement index; with 3 blueprints, placements 0 to 5 get 0,1,2,0,1,2.
            return bps.get(index % bps.size());
        }

        // Chance-based selection
        float totalChance = 0;
        for (Float chance : chances) {
            totalChance += chance;
        }

        // Weighted roll. With weights 50, 30 and 20 the total is 100; a roll of 65 passes the
        // running sum of 50, then falls below 80, so index 1 is chosen.
        float roll = rng.nextFloat() * totalChance;
        float cumulative = 0;
        for (int i = 0; i < bps.size(); i++) {
            cumulative += chances.get(i);
            if (roll < cumulative) {
                return bps.get(i);
            }
        }

        // Reached when every weight is zero (the roll is 0 and 0 < 0 never holds) or when rounding
        // lets the roll equal the running total, so the last blueprint absorbs those cases.
        return bps.get(bps.size() - 1);
    }

    /**
     * Samples the outline as an ordered polyline for calculatePlacementPositions. The walk order
     * sets where distance and count modes start and which way the travel directions point.
     */
    private List<class_243> generateShapeEdgePoints() {
        List<class_243> points = new ArrayList<>();

        double centerX = this.originPos.method_10263() + 0.5;
        double centerY = this.originPos.method_10264() + 0.5;
        double centerZ = this.originPos.method_10260() + 0.5;
        double radiusX = this.sizeX[0] / 2.0;
        double radiusZ = this.sizeZ[0] / 2.0;

        switch (this.shapeType[0]) {
            case SHAPE_CIRCLE -> {
                // For a size of 20 this is PI*20, about 62.8, truncated to 62 points; small shapes
                // keep at least 32.
                int numPoints = Math.max(32, (int)(Math.PI * (radiusX + radiusZ)));
                for (int i = 0; i < numPoints; i++) {
                    double angle = 2 * Math.PI * i / numPoints;
                    double x = centerX + radiusX * Math.cos(angle);
                    double z = centerZ + radiusZ * Math.sin(angle);
                    double[] rotated = this.rotatePoint(x, z, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
            }

            case SHAPE_RECTANGLE -> {
                double minX = centerX - radiusX;
                double maxX = centerX + radiusX;
                double minZ = centerZ - radiusZ;
                double maxZ = centerZ + radiusZ;

                // The cast applies to the larger radius before the integer division. A size of 20
                // gives radius 10 and 10/2 = 5 steps per edge; anything below 6 uses the minimum
                // of 2.
                int pointsPerEdge = Math.max(2, (int)Math.max(radiusX, radiusZ) / 2);

                // The first edge includes both of its corners; the next edges start at i = 1 so
                // the corner they share with the previous edge is not repeated.
                for (int i = 0; i <= pointsPerEdge; i++) {
                    double x = minX + (maxX - minX) * i / pointsPerEdge;
                    double[] rotated = this.rotatePoint(x, minZ, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
                for (int i = 1; i <= pointsPerEdge; i++) {
                    double z = minZ + (maxZ - minZ) * i / pointsPerEdge;
                    double[] rotated = this.rotatePoint(maxX, z, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
                for (int i = 1; i <= pointsPerEdge; i++) {
                    double x = maxX - (maxX - minX) * i / pointsPerEdge;
                    double[] rotated = this.rotatePoint(x, maxZ, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
                // Stops short of pointsPerEdge so the starting corner is not emitted twice. With 5
                // steps this yields 6 + 5 + 5 + 4 = 20 points, each corner appearing once.
                for (int i = 1; i < pointsPerEdge; i++) {
                    double z = maxZ - (maxZ - minZ) * i / pointsPerEdge;
                    double[] rotated = this.rotatePoint(minX, z, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
            }

            case SHAPE_REGULAR_POLYGON -> {
                int sides = this.polygonSides[0];
                // For a size of 20 and 6 sides, (int)(10 + 10) / 6 = 3 points per side, at t = 0,
                // 1/3 and 2/3; the end vertex is emitted as the next side's start.
                int pointsPerSide = Math.max(2, (int)(radiusX + radiusZ) / sides);

                for (int side = 0; side < sides; side++) {
                    double startAngle = 2 * Math.PI * side / sides - Math.PI / 2;
                    double endAngle = 2 * Math.PI * (side + 1) / sides - Math.PI / 2;
                    double startX = centerX + radiusX * Math.cos(startAngle);
                    double startZ = centerZ + radiusZ * Math.sin(startAngle);
                    double endX = centerX + radiusX * Math.cos(endAngle);
                    double endZ = centerZ + radiusZ * Math.sin(endAngle);

                    for (int i = 0; i < pointsPerSide; i++) {
                        double t = (double) i / pointsPerSide;
                        double x = startX + (endX - startX) * t;
                        double z = startZ + (endZ - startZ) * t;
                        double[] rotated = this.rotatePoint(x, z, centerX, centerZ);
                        points.add(new class_243(rotated[0], centerY, rotated[1]));
                    }
                }
            }

            case SHAPE_SUPERELLIPSE -> {
                float exponent = this.superellipseExponent[0];
                // Points are evenly spaced by parameter angle, not by arc length;
                // calculatePlacementPositions measures the real segment lengths, so placement
                // spacing is not affected.
                int numPoints = Math.max(64, (int)(Math.PI * (radiusX + radiusZ)));

                for (int i = 0; i < numPoints; i++) {
                    double angle = 2 * Math.PI * i / numPoints;
                    double cosA = Math.cos(angle);
                    double sinA = Math.sin(angle);

                    double x = radiusX * Math.signum(cosA) * Math.pow(Math.abs(cosA), 2.0 / exponent);
                    double z = radiusZ * Math.signum(sinA) * Math.pow(Math.abs(sinA), 2.0 / exponent);

                    double[] rotated = this.rotatePoint(centerX + x, centerZ + z, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
            }

            case SHAPE_SPIRAL -> {
                float loops = this.spiralLoops[0];
                // The loop includes both ends, so 2 loops give 64 segments and 65 points, from the
                // centre at t = 0 to the full radius at t = 1.
                int numPoints = Math.max(64, (int)(loops * 32));

                for (int i = 0; i <= numPoints; i++) {
                    double t = (double) i / numPoints;
                    double angle = 2 * Math.PI * loops * t;
                    double r = t;

                    double x = centerX + radiusX * r * Math.cos(angle);
                    double z = centerZ + radiusZ * r * Math.sin(angle);

                    double[] rotated = this.rotatePoint(x, z, centerX, centerZ);
                    points.add(new class_243(rotated[0], centerY, rotated[1]));
                }
            }
        }

        return points;
    }

    /**
     * Normalized direction of travel from {@code from} to {@code to}. Falls back
     * to the zero vector if the two points coincide (degenerate segment).
     */
    private static class_243 directionBetween(class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        // The same 1.0E-9 threshold as in recalculate, so a degenerate segment gives the zero
        // vector that recalculate then treats as having no direction.
        return d.method_1027() > 1.0E-9 ? d.method_1029() : class_243.field_1353;
    }

    /**
     * Measures the polyline, then turns it into placements according to placementMode. Each
     * placement carries the direction of the segment it lies on, or a corner bisector in
     * corners-and-edges mode.
     */
    private List<ShapePlacement> calculatePlacementPositions(List<class_243> edgePoints) {
        List<ShapePlacement> placements = new ArrayList<>();

        if (edgePoints.isEmpty()) {
            return placements;
        }

        double totalLength = 0;
        List<Double> segmentLengths = new ArrayList<>();

        // Every shape except the spiral wraps from its last point back to its first.
        boolean isClosed = this.shapeType[0] != SHAPE_SPIRAL;
        // A closed shape with n points has n segments; the open spiral has n - 1.
        int segmentCount = isClosed ? edgePoints.size() : edgePoints.size() - 1;

        for (int i = 0; i < segmentCount; i++) {
            class_243 p1 = edgePoints.get(i);
            // The modulo turns the final segment of a closed shape into the closing edge from the
            // last point back to index 0.
            class_243 p2 = edgePoints.get((i + 1) % edgePoints.size());
            double len = p1.method_1022(p2);
            segmentLengths.add(len);
            totalLength += len;
        }

        // Guards the divisions below, for example when all sampled points coincide.
        if (totalLength <= 0) {
            return placements;
        }

        switch (this.placementMode[0]) {
            case PLACEMENT_MODE_DISTANCE -> {
                // Places a blueprint at every multiple of the distance along the path. A circle of
                // size 20 (perimeter about 62.8) with a distance of 10 gets placements at 0, 10,
                // 20 and so on up to 60, seven in all.
                double currentPos = 0;
                double targetDist = this.distance[0];

                // First placement at start, facing along the shape's first segment.
                class_243 startDirection = segmentCount > 0
                        ? directionBetween(edgePoints.get(0), edgePoints.get(1 % edgePoints.size()))
                        : class_243.field_1353;
                placements.add(new ShapePlacement(edgePoints.get(0), startDirection));

                for (int i = 0; i < segmentCount; i++) {
                    class_243 p1 = edgePoints.get(i);
                    class_243 p2 = edgePoints.get((i + 1) % edgePoints.size());
                    class_243 segDir = directionBetween(p1, p2);
                    double segLen = segmentLengths.get(i);

                    double segStart = currentPos;
                    double segEnd = currentPos + segLen;

                    // Finds the first multiple of the distance at or after this segment's start,
                    // so the spacing continues across segment boundaries instead of restarting on
                    // each one.
                    double nextPlacement = Math.ceil(segStart / targetDist) * targetDist;

                    while (nextPlacement < segEnd) {
                        double t = (nextPlacement - segStart) / segLen;
                        // Requiring a length above 0 keeps the start point, already added above,
                        // from being added again.
                        if (nextPlacement > 0 && t <= 1) {
                            class_243 point = p1.method_35590(p2, t);
                            placements.add(new ShapePlacement(point, segDir));
                        }
                        nextPlacement += targetDist;
                    }

                    currentPos = segEnd;
                }
            }

            case PLACEMENT_MODE_COUNT -> {
                // Spreads count placements evenly by length. With 8 placements on an 80-block
                // perimeter they land at 0, 10, and so on up to 70, so a closed shape never
                // repeats its start; on the spiral the last one stops short of the outer end.
                int count = this.blueprintCount[0];

                // The slider keeps the count at 1 or more; this only guards the division below.
                if (count <= 0) {
                    return placements;
                }

                double spacing = totalLength / count;
                for (int i = 0; i < count; i++) {
                    double targetDist = i * spacing;
                    ShapePlacement sp = this.getPlacementAtDistance(edgePoints, segmentLengths, targetDist, isClosed);
                    if (sp != null) {
                        placements.add(sp);
                    }
                }
            }

            case PLACEMENT_MODE_CORNERS_AND_EDGES -> {
                if (this.shapeType[0] != SHAPE_RECTANGLE && this.shapeType[0] != SHAPE_REGULAR_POLYGON) {
                    // Fall back to count mode for shapes without corners
                    int count = this.blueprintCount[0];
                    // Same even spacing as count mode, used when the stored mode does not suit the
                    // current shape.
                    double spacing = totalLength / count;
                    for (int i = 0; i < count; i++) {
                        double targetDist = i * spacing;
                        ShapePlacement sp = this.getPlacementAtDistance(edgePoints, segmentLengths, targetDist, isClosed);
                        if (sp != null) {
                            placements.add(sp);
                        }
                    }
                    break;
                }

                // Get corner points
                List<class_243> corners = this.getCornerPoints();
                int cornerCount = corners.size();

                // Place on corners first
                if (this.placeOnCorners) {
                    for (int i = 0; i < cornerCount; i++) {
                        class_243 corner = corners.get(i);
                        class_243 prev = corners.get((i - 1 + cornerCount) % cornerCount);
                        class_243 next = corners.get((i + 1) % cornerCount);

                        // Direction = bisector of the inbound and outbound edges.
                        class_243 inDir = directionBetween(prev, corner);
                        class_243 outDir = directionBetween(corner, next);
                        class_243 cornerDir = inDir.method_1019(outDir);
                        // Opposite inbound and outbound directions cancel to near zero, so the
                        // outbound edge direction is used instead.
                        if (cornerDir.method_1027() <= 1.0E-9) {
                            cornerDir = outDir; // 180-degree turn, fall back to the next edge
                        } else {
                            cornerDir = cornerDir.method_1029();
                        }

                        placements.add(new ShapePlacement(corner, cornerDir));
                    }
                }

                // Remaining blueprints on edges
                int remaining = this.blueprintCount[0] - (this.placeOnCorners ? cornerCount : 0);
                if (remaining > 0) {
                    // Space remaining blueprints along edges
                    for (int i = 0; i < corners.size(); i++) {
                        class_243 start = corners.get(i);
                        class_243 end = corners.get((i + 1) % corners.size());
                        class_243 edgeDir = directionBetween(start, end);

                        // Spreads the remainder over the first edges. For example, 6 points on a
                        // rectangle give 6/4 = 1 per edge, and edges 0 and 1 each get one extra.
                        int pointsOnEdge = remaining / corners.size();
                        if (i < remaining % corners.size()) {
                            pointsOnEdge++;
                        }

                        for (int j = 1; j <= pointsOnEdge; j++) {
                            // Dividing by pointsOnEdge + 1 keeps the points strictly between the
                            // two corners; with 2 points they sit at t = 1/3 and 2/3.
                            double t = (double) j / (pointsOnEdge + 1);
                            class_243 point = start.method_35590(end, t);
                            placements.add(new ShapePlacement(point, edgeDir));
                        }
                    }
                }
            }
        }

        return placements;
    }

    /**
     * Get corner points for shapes that have distinct corners.
     */
    private List<class_243> getCornerPoints() {
        // Returns an empty list for shapes without corners. The rectangle corners follow the same
        // winding as the edge walk in generateShapeEdgePoints, so corner i to i + 1 is an edge of
        // the outline.
        List<class_243> corners = new ArrayList<>();

        double centerX = this.originPos.method_10263() + 0.5;
        double centerY = this.originPos.method_10264() + 0.5;
        double centerZ = this.originPos.method_10260() + 0.5;
        double radiusX = this.sizeX[0] / 2.0;
        double radiusZ = this.sizeZ[0] / 2.0;

        if (this.shapeType[0] == SHAPE_RECTANGLE) {
            double[] p1 = this.rotatePoint(centerX - radiusX, centerZ - radiusZ, centerX, centerZ);
            double[] p2 = this.rotatePoint(centerX + radiusX, centerZ - radiusZ, centerX, centerZ);
            double[] p3 = this.rotatePoint(centerX + radiusX, centerZ + radiusZ, centerX, centerZ);
            double[] p4 = this.rotatePoint(centerX - radiusX, centerZ + radiusZ, centerX, centerZ);
            corners.add(new class_243(p1[0], centerY, p1[1]));
            corners.add(new class_243(p2[0], centerY, p2[1]));
            corners.add(new class_243(p3[0], centerY, p3[1]));
            corners.add(new class_243(p4[0], centerY, p4[1]));
        } else if (this.shapeType[0] == SHAPE_REGULAR_POLYGON) {
            int sides = this.polygonSides[0];
            for (int i = 0; i < sides; i++) {
                double angle = 2 * Math.PI * i / sides - Math.PI / 2;
                double x = centerX + radiusX * Math.cos(angle);
                double z = centerZ + radiusZ * Math.sin(angle);
                double[] rotated = this.rotatePoint(x, z, centerX, centerZ);
                corners.add(new class_243(rotated[0], centerY, rotated[1]));
            }
        }

        return corners;
    }

    /**
     * Get the position and travel direction at a specific distance along the shape.
     */
    private ShapePlacement getPlacementAtDistance(List<class_243> edgePoints, List<Double> segmentLengths, double targetDist, boolean isClosed) {
        // Walks the cumulative segment lengths to the first segment whose end reaches the target.
        // With lengths 3, 4 and 5 and a target of 5, the first segment ends at 3, the second at 7,
        // so t = (5 - 3) / 4 = 0.5 on the second segment.
        double currentPos = 0;
        int segmentCount = isClosed ? edgePoints.size() : edgePoints.size() - 1;

        for (int i = 0; i < segmentCount; i++) {
            double segLen = segmentLengths.get(i);

            // Using >= puts a target exactly on a segment end at t = 1 of that segment rather than
            // at the start of the next.
            if (currentPos + segLen >= targetDist) {
                double t = (targetDist - currentPos) / segLen;
                class_243 p1 = edgePoints.get(i);
                class_243 p2 = edgePoints.get((i + 1) % edgePoints.size());
                return new ShapePlacement(p1.method_35590(p2, t), directionBetween(p1, p2));
            }

            currentPos += segLen;
        }

        // Fallback - return last point with the final segment's direction.
        class_243 last = edgePoints.get(edgePoints.size() - 1);
        class_243 prev = edgePoints.get(Math.max(0, edgePoints.size() - 2));
        return new ShapePlacement(last, directionBetween(prev, last));
    }

    @Override
    public void displayImguiOptions() {
        boolean changed = false;

        ImGuiHelper.separatorWithText("DBTools: Blueprint To Shape Tool");
        DBToolsImGuiHelper.setupBorder();

        // Blueprint selection
        ImGuiHelper.separatorWithText("Blueprints");
        // Without the import permission the button is still drawn, but disabled, with a tooltip
        // explaining why.
        if (!AxiomClient.hasPermission(AxiomPermission.CAN_IMPORT_BLOCKS)) {
            ImGui.beginDisabled();
            ImGui.button("Add Blueprint");
            ImGui.endDisabled();
            ImGuiHelper.tooltip("The server has disallowed the use of blueprints", 512);
        } else if (ImGui.button("Add Blueprint")) {
            // The browser window may call this after another tool is selected, so the callback
            // checks that this tool is still the active one before adding; its boolean result is
            // returned to the browser.
            Predicate<Blueprint> callback = bp -> {
                if (ToolManager.isToolActive() && ToolManager.getCurrentTool() == this) {
                    this.addBlueprint(new ClipboardObject.FromBlueprint(bp));
                    return true;
                } else {
                    return false;
                }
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
            // Adds whatever ClipboardObject the clipboard returns at the moment of the click, and
            // rebalances the weights like any other added blueprint.
            this.addBlueprint(Clipboard.INSTANCE.getClipboard());
        }
        ImGui.sameLine();

        // Clears only the blueprint list. The origin stays, so the rebuild falls back to the
        // clipboard if it has content.
        if (ImGui.button(AxiomI18n.get("axiom.editorui.window.clipboard.clear"))) {
            this.blueprints.clear();
            this.blueprintSettings.clear();
            changed = true;
        }

        // Hidden for a single blueprint, since selectBlueprint then returns it directly; the
        // stored mode is kept for later.
        if (this.blueprints.size() > 1) {
            changed |= ImGuiHelper.combo("Paste Mode", this.selectionMode, new String[]{"Chance Based", "Alternating"});
        }

        // Blueprint list with per-blueprint chances
        List<float[]> chances = new ArrayList<>();
        for (BpToShapeBlueprintConfig config : this.blueprintSettings) {
            chances.add(config.chance());
        }

        DBToolsImGuiHelper.BlueprintListResult result = DBToolsImGuiHelper.expandableBlueprintList(
                this.blueprints,
                chances,
                this.selectionMode[0],
                0
        );
        // Removes from both lists at the same index so blueprints and blueprintSettings stay
        // aligned.
        if (result.removeIndex() >= 0) {
            this.blueprints.remove(result.removeIndex());
            this.blueprintSettings.remove(result.removeIndex());
            changed = true;
        }
        changed |= result.changed();

        DBToolsImGuiHelper.finishBorder();

        boolean hasBlueprintsOrClipboard = !this.blueprints.isEmpty() || !Clipboard.INSTANCE.isEmpty();

        if (!hasBlueprintsOrClipboard) {
            ImGui.text("No blueprints added.\nAdd blueprints above or copy a selection to clipboard.");
        } else {
            // Shape settings
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Shape Settings");
            changed |= ImGuiHelper.combo(AxiomI18n.get("axiom.tool.shape"), this.shapeType,
                    new String[]{
                        AxiomI18n.get("axiom.tool.shape.disk"),
                        AxiomI18n.get("axiom.tool.shape.plane"),
                        AxiomI18n.get("axiom.tool.shape.regular_polygon"),
                        AxiomI18n.get("axiom.tool.shape.superellipse"),
                        AxiomI18n.get("axiom.tool.shape.archimedean_spiral")
                    });

            // The checkbox only reports a click; the field is flipped here by hand. Locking again
            // copies X into Z so the shape becomes even at once.
            if (ImGui.checkbox("Unlock XZ Size", this.unlockXZSize)) {
                this.unlockXZSize = !this.unlockXZSize;
                if (!this.unlockXZSize) {
                    this.sizeZ[0] = this.sizeX[0];
                }
                changed = true;
            }

            if (this.unlockXZSize) {
                changed |= ImGui.sliderInt("Size X", this.sizeX, 1, 256);
                changed |= ImGui.sliderInt("Size Z", this.sizeZ, 1, 256);
            } else {
                // In locked mode one slider drives both axes, and Z is updated only when the
                // slider reports a change.
                if (ImGui.sliderInt("Size", this.sizeX, 1, 256)) {
                    this.sizeZ[0] = this.sizeX[0];
                    changed = true;
                }
            }

            // Rotation slider
            changed |= ImGui.sliderFloat("Rotation", this.shapeRotation, 0.0f, 360.0f, "%.1f\u00b0");
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("Rotates the shape around its center before blueprints are placed");
                ImGui.endTooltip();
            }

            // Shape-specific settings
            switch (this.shapeType[0]) {
                // Only the active shape's extra parameter is shown; the others keep their values
                // for when the shape is chosen again.
                case SHAPE_REGULAR_POLYGON -> {
                    changed |= ImGui.sliderInt(AxiomI18n.get("axiom.tool.shape.regular_polygon.sides"), this.polygonSides, 3, 12);
                }
                case SHAPE_SUPERELLIPSE -> {
                    changed |= ImGui.sliderFloat(AxiomI18n.get("axiom.tool.shape.supersphere.exponent"), this.superellipseExponent, 0.5f, 20.0f, "%.2f", 32);
                }
                case SHAPE_SPIRAL -> {
                    changed |= ImGui.sliderFloat(AxiomI18n.get("axiom.tool.shape.archimedean_spiral.loops"), this.spiralLoops, 0.5f, 10.0f);
                }
            }
            DBToolsImGuiHelper.finishBorder();

            // Placement settings
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Placement Settings");

            // Check if current shape supports corners mode
            boolean hasCorners = this.shapeType[0] == SHAPE_RECTANGLE || this.shapeType[0] == SHAPE_REGULAR_POLYGON;

            if (hasCorners) {
                changed |= ImGuiHelper.combo("Placement Mode", this.placementMode,
                        new String[]{"Distance Based", "Count Based", "Corners + Edges"});
            } else {
                // If corners mode was selected on a shape without corners, reset to count mode
                if (this.placementMode[0] == PLACEMENT_MODE_CORNERS_AND_EDGES) {
                    this.placementMode[0] = PLACEMENT_MODE_COUNT;
                    changed = true;
                }
                changed |= ImGuiHelper.combo("Placement Mode", this.placementMode,
                        new String[]{"Distance Based", "Count Based"});
            }

            switch (this.placementMode[0]) {
                case PLACEMENT_MODE_DISTANCE -> {
                    changed |= ImGui.sliderInt("Distance", this.distance, 1, 100);
                    if (ImGui.isItemHovered()) {
                        ImGui.beginTooltip();
                        ImGui.text("Distance between each blueprint placement");
                        ImGui.endTooltip();
                    }
                    // The slider already keeps the value between 1 and 100; this only blocks
                    // negative values.
                    if (this.distance[0] < 0) {
                        this.distance[0] = 0;
                    }
                }
                case PLACEMENT_MODE_COUNT -> {
                    changed |= ImGui.sliderInt("Blueprint Count", this.blueprintCount, 1, 128);
                    if (ImGui.isItemHovered()) {
                        ImGui.beginTooltip();
                        ImGui.text("Total number of blueprints to place, evenly distributed");
                        ImGui.endTooltip();
                    }
                }
                // The single total is split between corners and edges by
                // calculatePlacementPositions.
                case PLACEMENT_MODE_CORNERS_AND_EDGES -> {
                    changed |= ImGui.sliderInt("Total Count", this.blueprintCount, 1, 128);
                    if (ImGui.checkbox("Place on Corners", this.placeOnCorners)) {
                        this.placeOnCorners = !this.placeOnCorners;
                        changed = true;
                    }
                    if (ImGui.isItemHovered()) {
                        ImGui.beginTooltip();
                        ImGui.text("Always place blueprints on corner points");
                        ImGui.endTooltip();
                    }
                }
            }
            DBToolsImGuiHelper.finishBorder();

            // Flags
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Flags");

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

            if (ImGui.checkbox("Orient To Shape", this.orientToShape)) {
                this.orientToShape = !this.orientToShape;
                changed = true;
            }
            // Unlock Rotation is only shown while Orient To Shape is on; its stored value is
            // ignored otherwise, because recalculate then sees no shape direction.
            if (this.orientToShape) {
                if (ImGui.checkbox("Unlock Rotation", this.unlockRotation)) {
                    this.unlockRotation = !this.unlockRotation;
                    changed = true;
                }
                if (ImGui.isItemHovered()) {
                    ImGui.beginTooltip();
                    ImGui.text("Rotate blueprints to the shape's exact angle instead of snapping to the\nnearest 90 degrees. Destination mask and Extend To Ground are not\napplied to freely-rotated placements.");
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
            DBToolsImGuiHelper.finishBorder();

            // Same commit as the Enter key, but offered whenever an origin exists; an empty
            // preview makes pasteShape return without pushing anything.
            if (this.originPos != null && ImGui.button("Paste Blueprints")) {
                this.pasteShape();
                this.originPos = null;
                this.chunkedBlockRegion.clear();
                this.cachedEdgePoints.clear();
            }
        }

        if (changed) {
            this.recalculate = true;
        }
    }

    /**
     * Gives the new entry a share of about 100 in total. With no entries it gets 100. If the
     * existing weights sum to 60, it gets 40. With two entries at 50 each, both scale by 2/3 to
     * about 33.3 and the new one gets 100/3.
     */
    private void addBlueprint(ClipboardObject bp) {
        // Rebalance chances
        float currentTotal = 0;
        for (BpToShapeBlueprintConfig config : this.blueprintSettings) {
            currentTotal += config.chance()[0];
        }

        float rebalanceTo;
        if (currentTotal < 100f) {
            rebalanceTo = 100f - currentTotal;
        } else {
            // The size is read before the new entry is added, so n existing weights scale by
            // n/(n+1) to leave room for one more equal share.
            float rebalanceScale = (float) this.blueprintSettings.size() / (this.blueprintSettings.size() + 1);
            for (BpToShapeBlueprintConfig config : this.blueprintSettings) {
                float[] chance = config.chance();
                chance[0] *= rebalanceScale;
            }
            rebalanceTo = 100f / (this.blueprintSettings.size() + 1);
        }

        this.blueprints.add(bp);
        this.blueprintSettings.add(new BpToShapeBlueprintConfig(new float[]{rebalanceTo}));
        // Raising the flag here means blueprints picked in the browser also show up in the preview
        // on the next frame.
        this.recalculate = true;
    }

    @Override
    public String listenForEsc() {
        // Advertises Escape under the same condition on which the ESCAPE branch of callAction
        // consumes it.
        return this.originPos != null ? "Cancel Shape Placement" : null;
    }

    @Override
    public String listenForEnter() {
        // Mirrors the ENTER branch: confirmation is offered only when there is both an origin and
        // a non-empty preview.
        return this.originPos != null && !this.chunkedBlockRegion.isEmpty() ?
                AxiomI18n.get("axiom.widget.confirm") : null;
    }

    @Override
    public String name() {
        return "DBTools: Blueprint To Shape Tool";
    }

    @Override
    public void writeSettings(class_2487 tag) {
    }

    @Override
    public void loadSettings(class_2487 tag) {
    }

    @Override
    public char iconChar() {
        return this.iconChar;
    }

    @Override
    public String keybindId() {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        // Both permissions are requested for the tool as a whole, separate from the import check
        // that guards Add Blueprint.
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
