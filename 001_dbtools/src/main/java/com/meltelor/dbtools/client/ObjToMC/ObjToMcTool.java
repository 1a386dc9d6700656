/*
 * Turns a 3D model file into a block preview that the user places in the world with a gizmo, then
 * commits it as an undoable change or copies it to the clipboard. The UI in displayImguiOptions
 * only edits fields and raises needsRevoxelize. render polls the file dialogs and the background
 * voxelize job each frame and starts at most one job at a time. startImport parses and voxelizes a
 * new file, and startRevoxelize re-runs voxelization of the kept model with the current rotation,
 * scale, filters and palettes. Preview blocks are stored relative to the model's bottom-centre
 * pivot, so the gizmo target is where that pivot lands.
 */
package com.meltelor.dbtools.client.ObjToMC;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.Smoothing.BlockColorMapper;
import com.meltelor.dbtools.client.Utils.Smoothing.RegionSmoother;
import com.meltelor.dbtools.client.Utils.Smoothing.SmoothingConfig;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.block_maps.BlockColourMap;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.SelectBlockWidget;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import com.moulberry.axiom.utils.RegionHelper;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2389;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2510;
import net.minecraft.class_2533;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class ObjToMcTool implements Tool {

    /**
     * Returned unchanged by iconChar().
     */
    private final char iconChar;

    /**
     * Empty means no model has been chosen; startImport does nothing while it is empty.
     */
    private String objPath = "";
    private String mtlPath = "";
    /**
     * Pending native file dialogs; render polls them and nulls them once done, so a new Browse
     * click simply replaces any unfinished one.
     */
    private CompletableFuture<String> objFileFuture;
    private CompletableFuture<String> mtlFileFuture;

    /**
     * Single-element arrays because the ImGui widgets write their value into index 0; algorithmIdx
     * has no widget here and stays 0 unless changed elsewhere.
     */
    private final int[] algorithmIdx = {0};
    private final int[] modeIdx     = {0};
    private static final String[] ALGORITHM_NAMES = {"Triplane Rasterizer", "Triplane Raytracer"};
    private static final String[] MODE_NAMES = {"Shell", "Solid"};

    /**
     * size scales the base resolution (size × 100 blocks along the longest axis); scaleX/Y/Z are
     * extra per-axis factors passed to the voxelizer.
     */
    private final float[] size   = {1.0f};
    private final float[] scaleX = {1.0f}, scaleY = {1.0f}, scaleZ = {1.0f};
    /**
     * While false the per-axis sliders are hidden, and switching it off puts all three factors
     * back to 1.
     */
    private boolean unlockScale = false;

    /**
     * Model kept from the last successful import; revoxelizing reuses it instead of reading the
     * file again, and null means there is nothing to revoxelize.
     */
    private ObjParser.ObjModel parsedModel;

    /**
     * At most one background job at a time; render consumes its result on the render thread, so
     * the preview fields are only ever written there.
     */
    private CompletableFuture<ImportResult> importFuture;
    /**
     * Shown under the path boxes; an empty string hides the line.
     */
    private String importStatus = "";

    /**
     * Set by any setting change; render turns it into a single startRevoxelize once no job is
     * running, so many slider moves during one job end in one more job.
     */
    private boolean needsRevoxelize = false;

    /**
     * Block coordinates are relative to the pivot voxel, not world positions; placeBlocks adds the
     * gizmo target to each one.
     */
    private ChunkedBlockRegion previewRegion;
    /**
     * hasPreview means previewRegion holds a result; awaitingPlacement means the next left click
     * picks the gizmo start point. When both are set, render only shows the raycast overlay.
     */
    private boolean hasPreview = false;
    private boolean awaitingPlacement = false;
    /**
     * Block dimensions reported by the last job, shown in the Placement section.
     */
    private int previewW, previewH, previewD;

    /**
     * Base alpha for the preview; render adds a ±0.08 pulse on top of it.
     */
    private final float[] opacity = {1.0f};

    /**
     * Null until the user clicks to place; the ENTER, PASTE and gizmo-drag paths all require it.
     */
    private Gizmo placementGizmo;
    /**
     * Euler angles in degrees for the sliders; they are kept in step with trackingRotation through
     * syncRotationFromSliders and syncSlidersFromRotation.
     */
    private final float[] rotX = {0}, rotY = {0}, rotZ = {0};
    /**
     * Rotation applied to the model at voxelize time; startRevoxelize copies it before handing it
     * to the worker thread.
     */
    private Quaternionf trackingRotation = new Quaternionf();
    /**
     * trackingRotation as it was when the current gizmo drag began, or null when no drag is in
     * progress; every live frame composes from it, so rotation deltas never pile up.
     */
    private Quaternionf preDragRotation;
    /**
     * True gives 1° gizmo snapping, false gives 90°; it only changes the handle and does not
     * revoxelize.
     */
    private boolean unlockRotation = true;

    /**
     * Each filter flag adds one BlockColourMap bit in buildFlags, and toggling any of them
     * revoxelizes the preview.
     */
    private boolean filterSolid           = true;
    private boolean filterOpaque          = true;
    private boolean filterFullCube        = true;
    private boolean filterSameTexture     = true;
    private boolean filterNoOres          = true;
    private boolean filterNoGlazedTerracotta = true;
    private boolean filterNoTileEntities  = true;

    /**
     * The custom palette limits colour matching only when it is switched on and not empty; see
     * buildCustomList.
     */
    private boolean useCustomPalette = false;
    private final List<PaletteBlock> customPalette = new ArrayList<>();
    private final SelectBlockWidget paletteSelectWidget = new SelectBlockWidget(false);

    /** Max entries kept from the automatic colour match and when filling smoothing palettes. */
    private static final int AUTO_PALETTE_MAX = 32;

    /** Most-used blocks from the most recent (non-custom-palette) import. */
    private final List<class_2680> autoPalette = new ArrayList<>();

    private boolean useSmoothing = false;
    private boolean preferTrapdoors = false;

    /**
     * Switches smoothing between the four hand-edited shape lists below and lists taken from
     * BlockColorMapper.
     */
    private boolean useCustomSmoothingBlocks = false;
    private final List<PaletteBlock> stairPalette   = new ArrayList<>();
    private final List<PaletteBlock> slabPalette    = new ArrayList<>();
    private final List<PaletteBlock> wallPalette    = new ArrayList<>();
    private final List<PaletteBlock> trapdoorPalette = new ArrayList<>();
    private final SelectBlockWidget stairSelectWidget    = new SelectBlockWidget(false);
    private final SelectBlockWidget slabSelectWidget     = new SelectBlockWidget(false);
    private final SelectBlockWidget wallSelectWidget     = new SelectBlockWidget(false);
    private final SelectBlockWidget trapdoorSelectWidget = new SelectBlockWidget(false);

    /** Most-used stairs, slabs, walls and trapdoors from the most recent smoothed import. */
    private final List<class_2680> autoSmoothingPalette = new ArrayList<>();

    public ObjToMcTool(char iconChar) {
        this.iconChar = iconChar;
    }

    /**
     * Drops the gizmo, any drag base and any running job's result. If a preview exists, it goes
     * back to waiting for a click instead of being thrown away.
     */
    public void reset() {
        this.placementGizmo = null;
        this.preDragRotation = null;
        this.importFuture = null;
        this.needsRevoxelize = false;
        this.awaitingPlacement = hasPreview && previewRegion != null;
    }

    private void resetPreview() {
        // The region and model are kept, so after Reset, Escape or a placement the same preview
        // can be placed again with another click.
        this.awaitingPlacement = previewRegion != null && parsedModel != null;
        this.placementGizmo = null;
        this.importFuture = null;
        this.trackingRotation = new Quaternionf();
        this.preDragRotation = null;
        this.unlockRotation = true;
        this.needsRevoxelize = false;
    }

    /**
     * Runs each frame. It first takes results from the file dialogs and the voxelize job, then
     * either shows the click-to-place raycast or drives the gizmo and draws the preview at its
     * target.
     */
    @Override
    public void render(AxiomWorldRenderContext rc) {
        if (objFileFuture != null && objFileFuture.isDone()) {
            String p = objFileFuture.join();
            if (p != null && !p.isEmpty()) {
                objPath = p;
                // Formats other than OBJ clear the MTL path. For OBJ an existing MTL path is kept;
                // otherwise a sibling file with the same base name is tried, so "car.obj" looks
                // for "car.mtl" in the same folder.
                if (!ModelParser.usesMtl(p)) {
                    mtlPath = "";
                } else if (mtlPath.isEmpty()) {
                    Path pp = Path.of(p);
                    String base = pp.getFileName().toString();
                    int dot = base.lastIndexOf('.');
                    // dot > 0 keeps a leading-dot name such as ".obj" whole rather than stripping
                    // it down to an empty base.
                    if (dot > 0) base = base.substring(0, dot);
                    Path autoMtl = pp.resolveSibling(base + ".mtl");
                    if (autoMtl.toFile().exists()) mtlPath = autoMtl.toString();
                }
                startImport();
            }
            objFileFuture = null;
        }

        if (mtlFileFuture != null && mtlFileFuture.isDone()) {
            String p = mtlFileFuture.join();
            if (p != null && !p.isEmpty()) {
                mtlPath = p;
                // A newly chosen MTL re-imports right away if a model path is already set.
                if (!objPath.isEmpty()) startImport();
            }
            mtlFileFuture = null;
        }

        if (importFuture != null && importFuture.isDone()) {
            try {
                var res = importFuture.join();
                // A null result means the worker caught an exception and already wrote the error
                // status, so the preview is left as it was.
                if (res != null) {
                    this.previewRegion = res.region();
                    this.previewW = res.w(); this.previewH = res.h(); this.previewD = res.d();
                    this.importStatus = "Done — " + NumberFormat.getInstance().format(previewRegion.count()) + " blocks";
                    // "Fill from Auto Result" feeds off whatever the most recent import used.
                    if (res.autoBlocks() != null) {
                        autoPalette.clear();
                        autoPalette.addAll(res.autoBlocks());
                    }
                    if (res.autoSmoothingBlocks() != null) {
                        autoSmoothingPalette.clear();
                        autoSmoothingPalette.addAll(res.autoSmoothingBlocks());
                    }
                    // Only a fresh import carries sourceModel, and only then does the tool go back
                    // to click-to-place. A revoxelize returns null there, so the new region simply
                    // replaces the old one under the existing gizmo.
                    if (res.sourceModel() != null) {
                        this.parsedModel = res.sourceModel();
                        this.hasPreview = true;
                        this.awaitingPlacement = true;
                    } else {
                        this.hasPreview = true;
                    }
                }
            } catch (Exception e) {
                // join wraps a worker failure, so the message shown is the wrapper's.
                this.importStatus = "Error: " + e.getMessage();
                this.awaitingPlacement = false;
            }
            importFuture = null;
            // A change made while the finished job was running is picked up right away, using the
            // model that job may just have set.
            if (needsRevoxelize && parsedModel != null) { needsRevoxelize = false; startRevoxelize(); }
        }

        // Also starts revoxelizing for changes made while no job was running; the importFuture
        // check keeps it to one job at a time.
        if (needsRevoxelize && parsedModel != null && importFuture == null) {
            needsRevoxelize = false;
            startRevoxelize();
        }

        if (awaitingPlacement) {
            RayCaster.RaycastResult raycast = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
            Tool.renderRaycastOverlay(rc, raycast);
            return;
        }

        if (hasPreview && placementGizmo != null) {
            // unlockRotation=true → 1° increments; locked → 90° increments
            placementGizmo.rotationSnapRadians = unlockRotation ? (float) Math.toRadians(1.0) : (float) (Math.PI / 2.0);

            class_243 lookDir = Tool.getLookDirection();
            boolean leftDown  = Tool.isMouseDown(0);
            boolean ctrlDown  = EditorUI.isCtrlOrCmdDown();
            placementGizmo.update(rc.nanos(), lookDir, leftDown, ctrlDown, true);

            // peekGizmoRotation: live preview while the handle is held
            Gizmo.GizmoRotation peek = placementGizmo.peekGizmoRotation();
            if (peek != null) {
                // Capture the pre-drag base once — don't accumulate deltas each frame
                if (preDragRotation == null) preDragRotation = new Quaternionf(trackingRotation);
                // Delta first, base second: the gizmo delta is applied on top of the pre-drag
                // orientation, so a 30° drag over a 90° base gives 120°.
                Quaternionf liveRot = new Quaternionf(deltaFromGizmoRot(peek)).mul(preDragRotation);
                // A 1e-4 per-component tolerance stops a held but still handle from starting a new
                // background job every frame.
                if (Math.abs(liveRot.x - trackingRotation.x) > 1e-4f
                        || Math.abs(liveRot.y - trackingRotation.y) > 1e-4f
                        || Math.abs(liveRot.z - trackingRotation.z) > 1e-4f
                        || Math.abs(liveRot.w - trackingRotation.w) > 1e-4f) {
                    trackingRotation = liveRot;
                    needsRevoxelize  = true;
                }
            }

            // popRotation: final snapped result on mouse-up → update UI sliders, clear base
            Gizmo.GizmoRotation rot = placementGizmo.popRotation();
            if (rot != null) {
                // If the snap arrives without a live peek having been seen first, the current
                // rotation is used as the base.
                Quaternionf base = preDragRotation != null ? preDragRotation : new Quaternionf(trackingRotation);
                trackingRotation = new Quaternionf(deltaFromGizmoRot(rot)).mul(base);
                preDragRotation  = null;
                syncSlidersFromRotation(); // update UI sliders to reflect the new rotation
                needsRevoxelize  = true;
            }

            // If drag ended without a snap (popRotation returned null, no active peek), clean up
            if (peek == null && rot == null && preDragRotation != null) {
                preDragRotation = null;
            }

            class_2338 gp = placementGizmo.getTargetPosition();
            // Each flag is true when the camera is on the positive side of the target along that
            // axis, so the gizmo can turn its handles toward the viewer.
            placementGizmo.setAxisDirections(
                    rc.position().field_1352 > gp.method_10263(),
                    rc.position().field_1351 > gp.method_10264(),
                    rc.position().field_1350 > gp.method_10260()
            );
            placementGizmo.render(rc, ctrlDown);

            // The sine argument is milliseconds / 400, so one pulse lasts about 2.5 s (2π × 400
            // ms); with opacity 1.0 the alpha moves between 0.92 and 1.08.
            float pulse = ((float) Math.sin(rc.nanos() / 1_000_000f / 400f)) * 0.08f;
            previewRegion.render(rc, new class_243(gp.method_10263(), gp.method_10264(), gp.method_10260()), opacity[0] + pulse, 0f);
            return;
        }
    }

    /**
     * Left click either starts placement or is passed to the gizmo. Enter or Paste commit the
     * preview, and Escape or Delete go back to click-to-place.
     */
    @Override
    public UserAction.ActionResult callAction(UserAction action, Object obj) {
        return switch (action) {
            case LEFT_MOUSE -> {
                if (awaitingPlacement && hasPreview) {
                    RayCaster.RaycastResult raycast = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
                    class_2338 startPos;
                    // Uses the position next to the hit block on the hit face's side, or one
                    // derived from field_1724 with method_10086(2) when the ray hits nothing.
                    if (raycast != null) {
                        startPos = raycast.blockPos().method_10093(raycast.direction());
                    } else {
                        assert class_310.method_1551().field_1724 != null;
                        startPos = class_310.method_1551().field_1724.method_24515().method_10086(2);
                    }
                    // +0.5 centres the gizmo on the block so its target position resolves back to
                    // startPos.
                    placementGizmo = new Gizmo(new class_243(startPos.method_10263() + 0.5, startPos.method_10264() + 0.5, startPos.method_10260() + 0.5));
                    placementGizmo.enableAxes = true;
                    placementGizmo.enableRotation = true;
                    // Seeds the gizmo rotation from the sliders so angles set earlier are not
                    // lost; the preview itself stays as it is until something marks it for
                    // revoxelizing.
                    trackingRotation = buildRotation();
                    awaitingPlacement = false;
                    yield UserAction.ActionResult.USED_STOP;
                }
                if (hasPreview && placementGizmo != null && placementGizmo.leftClick()) {
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            case ENTER, PASTE -> {
                // Committing needs a gizmo, because its target is the world offset.
                if (hasPreview && !awaitingPlacement && placementGizmo != null) {
                    placeBlocks();
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            case ESCAPE, DELETE -> {
                if (awaitingPlacement || hasPreview) { resetPreview(); yield UserAction.ActionResult.USED_STOP; }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    /**
     * Builds the side panel each frame. Every control that affects the blocks raises
     * needsRevoxelize, and the Transform and Placement sections only show once a preview exists
     * and has been placed.
     */
    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: OBJ to MC");
        DBToolsImGuiHelper.setupBorder();

        // ── File ──────────────────────────────────────────────────────────────
        ImGuiHelper.separatorWithText("File");

        // Both browse buttons sit beside their text box; size the inputs to leave
        // room for the buttons.
        float browseW = ImGui.calcTextSize("Browse Model").x + ImGui.getStyle().getFramePaddingX() * 2 + 4;
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX() - browseW - ImGui.getStyle().getItemSpacingX());
        // The box is given a fresh ImString each frame, so it only shows the path; objPath changes
        // through Browse.
        ImGui.inputText("##objpath", new ImString(objPath), 512);
        ImGui.sameLine();
        if (ImGui.button("Browse Model")) {
            // The dialog opens in the user's home folder the first time and in the current model's
            // folder after that.
            String initial = objPath.isEmpty()
                    ? System.getProperty("user.home")
                    : Path.of(objPath).getParent().toString();
            try { objFileFuture = AsyncFileDialogs.openFileDialog(initial, "3D Models", ModelParser.EXTENSIONS); }
            catch (Exception ignored) {}
        }
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text("Supported: .obj, .gltf, .glb, .stl, .ply");
            ImGui.endTooltip();
        }

        // MTL only applies to OBJ; the line is greyed out for other formats.
        boolean mtlApplies = ModelParser.usesMtl(objPath);
        // Disabling instead of hiding keeps the layout the same when switching between formats.
        if (!mtlApplies) ImGui.beginDisabled();
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX() - browseW - ImGui.getStyle().getItemSpacingX());
        ImGui.inputText("##mtlpath", new ImString(mtlPath), 512);
        ImGui.sameLine();
        if (ImGui.button("Browse MTL")) {
            String initial = mtlPath.isEmpty()
                    ? System.getProperty("user.home")
                    : Path.of(mtlPath).getParent().toString();
            try { mtlFileFuture = AsyncFileDialogs.openFileDialog(initial, "MTL Files", new String[]{"mtl", "MTL"}); }
            catch (Exception ignored) {}
        }
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text("OBJ only. Auto-detected when OBJ is browsed if a .mtl with the same name exists.");
            ImGui.endTooltip();
        }
        if (!mtlApplies) ImGui.endDisabled();

        if (!importStatus.isEmpty()) ImGui.text(importStatus);
        if (awaitingPlacement) { ImGui.sameLine(); ImGui.textDisabled("Click in the world to place."); }

        DBToolsImGuiHelper.finishBorder();
        DBToolsImGuiHelper.setupBorder();

        // ── Settings ──────────────────────────────────────────────────────────
        ImGuiHelper.separatorWithText("Settings");

        if (ImGuiHelper.combo("Fill Mode", modeIdx, MODE_NAMES)) needsRevoxelize = true;
        if (modeIdx[0] == 1 && algorithmIdx[0] == 0) {
            ImGui.textDisabled("Solid mode uses flood-fill; interior uses stone colour.");
        }

        ImGui.spacing();
        ImGui.text("Block Filter:");
        // ImGui.checkbox is given the boolean by value and returns true on a click, so each branch
        // flips the field itself.
        if (ImGui.checkbox("Solid Only",         filterSolid))            { filterSolid            = !filterSolid;            needsRevoxelize = true; }
        if (ImGui.checkbox("Opaque",              filterOpaque))           { filterOpaque           = !filterOpaque;           needsRevoxelize = true; }
        if (ImGui.checkbox("Full Cube",           filterFullCube))         { filterFullCube         = !filterFullCube;         needsRevoxelize = true; }
        if (ImGui.checkbox("Same Texture",        filterSameTexture))      { filterSameTexture      = !filterSameTexture;      needsRevoxelize = true; }
        if (ImGui.checkbox("No Ores",             filterNoOres))           { filterNoOres           = !filterNoOres;           needsRevoxelize = true; }
        if (ImGui.checkbox("No Glazed Terracotta",filterNoGlazedTerracotta)){ filterNoGlazedTerracotta = !filterNoGlazedTerracotta; needsRevoxelize = true; }
        if (ImGui.checkbox("No Tile Entities",    filterNoTileEntities))   { filterNoTileEntities   = !filterNoTileEntities;   needsRevoxelize = true; }

        if (ImGui.checkbox("Enable Block Smoothing", useSmoothing)) {
            useSmoothing = !useSmoothing;
            needsRevoxelize = true;
        }
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text("Voxelizes at 2x resolution and uses stairs/slabs/walls for smoother edges.");
            ImGui.text("Stair/slab matching requires a block with a vanilla family (stone, wood, etc.).");
            ImGui.endTooltip();
        }
        if (useSmoothing) {
            DBToolsImGuiHelper.setupBorder();
            if (ImGui.checkbox("Prefer Trapdoors", preferTrapdoors)) {
                preferTrapdoors = !preferTrapdoors;
                needsRevoxelize = true;
            }
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("Use trapdoors wherever one fits, instead of the slab or wall that would go");
                ImGui.text("there: flat on horizontal layers, stood upright on vertical sheets.");
                ImGui.text("A trapdoor is 3/16 thick against 8/16 — thinner detail, not a closer fit.");
                ImGui.endTooltip();
            }
            if (ImGui.checkbox("Custom Smoothing Blocks", useCustomSmoothingBlocks)) {
                useCustomSmoothingBlocks = !useCustomSmoothingBlocks;
                needsRevoxelize = true;
            }
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("Pick the stairs, slabs, walls and trapdoors smoothing may use.");
                ImGui.text("Off: every matching block in the game, or the families of the custom palette.");
                ImGui.endTooltip();
            }
            if (useCustomSmoothingBlocks) {
                // The fill button is disabled until an import has tallied the shapes it placed,
                // which only happens with custom smoothing blocks off.
                boolean canFillSmoothing = !autoSmoothingPalette.isEmpty();
                if (!canFillSmoothing) ImGui.beginDisabled();
                if (ImGui.button("Fill from Auto Result##smoothing")) {
                    fillSmoothingPalettes();
                    needsRevoxelize = true;
                }
                if (!canFillSmoothing) ImGui.endDisabled();
                if (ImGui.isItemHovered()) {
                    ImGui.beginTooltip();
                    ImGui.text("Replaces the four lists with the stairs, slabs, walls and trapdoors the");
                    ImGui.text("automatic match actually placed, most-used first.");
                    ImGui.endTooltip();
                }
                if (!canFillSmoothing) ImGui.textDisabled("Import with Custom Smoothing Blocks off to collect blocks.");

                if (smoothingPalette("Stairs", stairPalette, stairSelectWidget))         needsRevoxelize = true;
                if (smoothingPalette("Slabs", slabPalette, slabSelectWidget))            needsRevoxelize = true;
                if (smoothingPalette("Walls", wallPalette, wallSelectWidget))            needsRevoxelize = true;
                if (smoothingPalette("Trapdoors", trapdoorPalette, trapdoorSelectWidget)) needsRevoxelize = true;
                ImGui.textDisabled("An empty list disables that shape; wrong-kind blocks are ignored.");
            }
            DBToolsImGuiHelper.finishBorder();
        }

        if (ImGui.checkbox("Custom Palette", useCustomPalette)) {
            useCustomPalette = !useCustomPalette;
            needsRevoxelize = true;
        }
        if (useCustomPalette) {
            DBToolsImGuiHelper.setupBorder();

            // autoPalette is only filled by imports that ran without the custom palette, so the
            // button stays disabled until such an import finishes.
            boolean canFill = !autoPalette.isEmpty();
            if (!canFill) ImGui.beginDisabled();
            if (ImGui.button("Fill from Auto Result")) {
                // Clearing first replaces the palette instead of adding to it; autoPalette is
                // already capped at AUTO_PALETTE_MAX and ordered most-used first.
                customPalette.clear();
                for (var bs : autoPalette) PaletteBlock.addNew(customPalette, (CustomBlockState) bs);
                needsRevoxelize = true;
            }
            if (!canFill) ImGui.endDisabled();
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("Replaces the palette with the 32 most-used blocks of the automatic colour match.");
                ImGui.endTooltip();
            }
            if (!canFill) ImGui.textDisabled("Import a model with Custom Palette off to collect blocks.");

            if (ImGui.treeNodeEx("Palette Blocks (" + customPalette.size() + ")###palette")) {
                if (PaletteBlock.renderList(customPalette, paletteSelectWidget, 0, true)) needsRevoxelize = true;
                ImGui.treePop();
            }
            DBToolsImGuiHelper.finishBorder();
        }
        DBToolsImGuiHelper.finishBorder();

        // ── Transform (shown after first import) ──────────────────────────────
        if (hasPreview && !awaitingPlacement && parsedModel != null) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Transform");
            // The slider range 0.1–3.0 gives a base resolution from 10 to 300 blocks along the
            // longest axis.
            if (ImGui.sliderFloat("Size", size, 0.1f, 3.0f)) needsRevoxelize = true;

            if (unlockScale) {
                if (ImGui.sliderFloat("Scale X", scaleX, 0.1f, 3.0f)) needsRevoxelize = true;
                if (ImGui.sliderFloat("Scale Y", scaleY, 0.1f, 3.0f)) needsRevoxelize = true;
                if (ImGui.sliderFloat("Scale Z", scaleZ, 0.1f, 3.0f)) needsRevoxelize = true;
            }

            if (ImGui.checkbox("Unlock XYZ Scale", unlockScale)) {
                unlockScale = !unlockScale;
                // Locking again resets the three factors to 1 and revoxelizes, so no hidden
                // per-axis stretch is left.
                if (!unlockScale) { scaleX[0] = scaleY[0] = scaleZ[0] = 1f; needsRevoxelize = true; }
            }
            if (ImGui.button("Reset Scale"))    { size[0] = scaleX[0] = scaleY[0] = scaleZ[0] = 1f; needsRevoxelize = true; }

            if (ImGui.checkbox("Unlock Gizmo Rotation", unlockRotation)) {
                unlockRotation = !unlockRotation;
                // No immediate revoxelize needed — snap mode is read live in render()
            }

            // Moving a slider rebuilds trackingRotation from all three angles and drops any drag
            // base, so the sliders win over a gizmo drag in progress.
            if (ImGui.sliderFloat("Rot X", rotX, -180, 180, "%.0f")) { syncRotationFromSliders(); needsRevoxelize = true; }
            if (ImGui.sliderFloat("Rot Y", rotY, -180, 180, "%.0f")) { syncRotationFromSliders(); needsRevoxelize = true; }
            if (ImGui.sliderFloat("Rot Z", rotZ, -180, 180, "%.0f")) { syncRotationFromSliders(); needsRevoxelize = true; }
            if (ImGui.button("Reset Rotation")) {
                rotX[0] = rotY[0] = rotZ[0] = 0f;
                trackingRotation = new Quaternionf();
                preDragRotation = null;
                needsRevoxelize = true;
            }
            DBToolsImGuiHelper.finishBorder();
        }

        // ── Placement ─────────────────────────────────────────────────────────
        if (hasPreview && !awaitingPlacement) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Placement");
            ImGui.text("Size: " + previewW + " x " + previewH + " x " + previewD + " blocks");
            // Opacity only changes how the preview is drawn, so it does not revoxelize.
            ImGui.sliderFloat("Opacity", opacity, 0.1f, 1.0f, "%.1f");

            if (ImGui.button("Place  (Enter)"))      placeBlocks();
            ImGui.sameLine();
            if (ImGui.button("Copy to Clipboard"))   copyToClipboard();
            ImGui.sameLine();
            if (ImGui.button("Reset"))               resetPreview();
            DBToolsImGuiHelper.finishBorder();
        }
    }

    /**
     * Shifts every relative preview block by the gizmo target and pushes the result as one
     * undoable region change with an empty long-keyed map.
     */
    private void placeBlocks() {
        if (!hasPreview || placementGizmo == null) return;
        class_2338 offset = placementGizmo.getTargetPosition();
        ChunkedBlockRegion finalRegion = new ChunkedBlockRegion();
        previewRegion.forEachEntry((x, y, z, block) ->
                finalRegion.addBlock(x + offset.method_10263(), y + offset.method_10264(), z + offset.method_10260(), (class_2680) block)
        );
        String desc = "OBJ Import (" + NumberFormat.getInstance().format(finalRegion.count()) + " blocks)";
        RegionHelper.pushBlockRegionChange(finalRegion, new Long2ObjectOpenHashMap<>(), desc, 0);
        // Afterwards the same preview waits for another click, so one import can be placed several
        // times.
        resetPreview();
    }

    /**
     * Copies the blocks at their pivot-relative coordinates, so the pivot becomes the clipboard
     * origin.
     */
    private void copyToClipboard() {
        if (!hasPreview) return;
        ChunkedBlockRegion clip = new ChunkedBlockRegion();
        previewRegion.forEachEntry((x, y, z, block) -> clip.addBlock(x, y, z, (class_2680) block));
        Clipboard.INSTANCE.setClipboard(clip, new Long2ObjectOpenHashMap<>(), List.of(), "OBJ Import", 0f, false);
        resetPreview();
    }

    // ── Import pipeline ───────────────────────────────────────────────────────

    private void startImport() {
        // Every value the worker needs is copied into a local first, so it never reads fields the
        // UI keeps changing.
        if (objPath.isEmpty()) return;
        final String objPathLocal = objPath;
        final String mtlPathLocal = mtlPath.isEmpty() ? null : mtlPath;
        final int res;
        {
            // Base resolution = size × 100 blocks along the longest axis.
            // A new file starts at size 1, matching the reset below.
            size[0] = 1f;
            res = Math.max(1, Math.round(size[0] * 100f));
        }
        final Voxelizer.Algorithm algo = algorithmIdx[0] == 0
                ? Voxelizer.Algorithm.TRIPLANE_RASTERIZER : Voxelizer.Algorithm.TRIPLANE_RAYTRACER;
        final Voxelizer.FillMode mode = modeIdx[0] == 0
                ? Voxelizer.FillMode.SHELL : Voxelizer.FillMode.SOLID;

        // A new file clears the old preview, transform and tallied palettes, so settings from the
        // previous model do not carry over.
        hasPreview = false; awaitingPlacement = false;
        placementGizmo = null; previewRegion = null; parsedModel = null;
        rotX[0] = rotY[0] = rotZ[0] = 0f;
        trackingRotation = new Quaternionf(); preDragRotation = null;
        unlockRotation = true;
        size[0] = scaleX[0] = scaleY[0] = scaleZ[0] = 1f;
        unlockScale = false; needsRevoxelize = false;
        autoPalette.clear();
        autoSmoothingPalette.clear();
        importStatus = "Parsing...";
        final int flags = buildFlags();
        // The filters and palettes are read on this thread when the job starts; later changes only
        // count through a new revoxelize.
        final List<class_2680> customList = buildCustomList();
        final boolean smoothing = useSmoothing;
        final SmoothingBlocks smoothingBlocks = smoothing ? buildSmoothingBlocks(customList) : null;

        importFuture = CompletableFuture.supplyAsync(() -> {
            try {
                ObjParser.ObjModel model = ModelParser.parse(
                        Path.of(objPathLocal), mtlPathLocal != null ? Path.of(mtlPathLocal) : null);
                // Identity rotation and unit scale, with the parsed model passed as sourceModel so
                // render stores it as parsedModel and switches to click-to-place.
                return voxelizeModel(model, new Quaternionf(), 1f, 1f, 1f, res, algo, mode, model, flags, customList,
                        smoothing, smoothingBlocks);
            } catch (Exception ex) {
                importStatus = "Error: " + ex.getMessage();
                return null;
            }
        });
    }

    /**
     * Re-runs voxelization of the kept model with the current transform and settings. Passing null
     * as sourceModel tells render to keep the gizmo and placement state.
     */
    private void startRevoxelize() {
        if (parsedModel == null) return;
        final int res = Math.max(1, Math.round(size[0] * 100f));
        final Voxelizer.Algorithm algo = algorithmIdx[0] == 0
                ? Voxelizer.Algorithm.TRIPLANE_RASTERIZER : Voxelizer.Algorithm.TRIPLANE_RAYTRACER;
        final Voxelizer.FillMode mode = modeIdx[0] == 0
                ? Voxelizer.FillMode.SHELL : Voxelizer.FillMode.SOLID;

        // The rotation is copied because trackingRotation may be replaced or changed while the job
        // runs.
        final Quaternionf rot = new Quaternionf(trackingRotation);
        final float sx = scaleX[0], sy = scaleY[0], sz = scaleZ[0];
        final ObjParser.ObjModel model = parsedModel; // capture for the worker thread
        importStatus = "Revoxelizing...";
        final int flags = buildFlags();
        final List<class_2680> customList = buildCustomList();
        final boolean smoothing = useSmoothing;
        final SmoothingBlocks smoothingBlocks = smoothing ? buildSmoothingBlocks(customList) : null;

        importFuture = CompletableFuture.supplyAsync(() -> {
            try { return voxelizeModel(model, rot, sx, sy, sz, res, algo, mode, null, flags, customList,
                    smoothing, smoothingBlocks); }
            catch (Exception ex) { importStatus = "Error: " + ex.getMessage(); return null; }
        });
    }

    /**
     * The rotation order Y, X, Z matches getEulerAnglesYXZ in syncSlidersFromRotation, so reading
     * the angles back gives the same orientation.
     */
    private Quaternionf buildRotation() {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(rotY[0]))
                .rotateX((float) Math.toRadians(rotX[0]))
                .rotateZ((float) Math.toRadians(rotZ[0]));
    }

    private void syncRotationFromSliders() {
        trackingRotation = buildRotation();
        preDragRotation  = null; // discard any pending drag base
    }

    private void syncSlidersFromRotation() {
        Vector3f euler = new Vector3f();
        // Euler extraction can return a different but equal set of angles, for example near ±90°
        // on X, so the sliders may jump while the rotation stays the same.
        trackingRotation.getEulerAnglesYXZ(euler);
        rotX[0] = (float) Math.toDegrees(euler.x);
        rotY[0] = (float) Math.toDegrees(euler.y);
        rotZ[0] = (float) Math.toDegrees(euler.z);
    }

    /** Converts a GizmoRotation (axis + radians) to a delta quaternion. */
    private static Quaternionf deltaFromGizmoRot(Gizmo.GizmoRotation r) {
        float a = r.radians();
        return switch (r.axis()) {
            case field_11048 -> new Quaternionf().rotateX(a);
            case field_11052 -> new Quaternionf().rotateY(a);
            case field_11051 -> new Quaternionf().rotateZ(a);
        };
    }

    /**
     * Builds a BlockColourMap bitmask with one bit per enabled filter; with all seven filters off
     * it is 0.
     */
    private int buildFlags() {
        int f = 0;
        if (filterSolid)               f |= BlockColourMap.FLAG_SOLID;
        if (filterOpaque)              f |= BlockColourMap.FLAG_OPAQUE;
        if (filterFullCube)            f |= BlockColourMap.FLAG_FULL_CUBE;
        if (filterSameTexture)         f |= BlockColourMap.FLAG_SAME_TEXTURE;
        if (filterNoOres)              f |= BlockColourMap.FLAG_NO_ORES;
        if (filterNoGlazedTerracotta)  f |= BlockColourMap.FLAG_NO_GLAZED_TERRACOTTA;
        if (filterNoTileEntities)      f |= BlockColourMap.FLAG_NO_TILE_ENTITIES;
        return f;
    }

    /**
     * Null, rather than an empty list, means automatic matching; voxelizeModel and smoothed only
     * tally block use when this is null.
     */
    private List<class_2680> buildCustomList() {
        if (!useCustomPalette || customPalette.isEmpty()) return null;
        return states(customPalette);
    }

    /**
     * Replaces each of the four smoothing palettes with the matching block kinds the most
     * recent smoothing import actually placed, most-used first up to {@link #AUTO_PALETTE_MAX}.
     */
    private void fillSmoothingPalettes() {
        // The same instanceof tests as buildSmoothingBlocks, so each list only gets the block
        // kinds it will later accept; walls take either class_2544 or class_2389.
        fillSmoothingPalette(stairPalette,    b -> b instanceof class_2510);
        fillSmoothingPalette(slabPalette,     b -> b instanceof class_2482);
        fillSmoothingPalette(wallPalette,     b -> b instanceof class_2544 || b instanceof class_2389);
        fillSmoothingPalette(trapdoorPalette, b -> b instanceof class_2533);
    }

    /**
     * Fills {@code palette} from {@link #autoSmoothingPalette} (already most-used first),
     * keeping only blocks accepted by {@code accept}.
     */
    private void fillSmoothingPalette(List<PaletteBlock> palette, Predicate<class_2248> accept) {
        palette.clear();
        for (var bs : autoSmoothingPalette) {
            // The cap counts accepted entries only, so each kind can get up to AUTO_PALETTE_MAX
            // blocks even though topBlocks left the source list uncapped.
            if (palette.size() >= AUTO_PALETTE_MAX) break;
            if (accept.test(bs.method_26204())) PaletteBlock.addNew(palette, (CustomBlockState) bs);
        }
    }

    /** One editable smoothing-shape palette. Returns whether it changed. */
    private static boolean smoothingPalette(String name, List<PaletteBlock> blocks, SelectBlockWidget widget) {
        boolean changed = false;
        // The ### suffix keeps each tree's ImGui id stable while its count label changes.
        if (ImGui.treeNodeEx(name + " (" + blocks.size() + ")###smoothing" + name)) {
            changed = PaletteBlock.renderList(blocks, widget, 0, false);
            ImGui.treePop();
        }
        return changed;
    }

    /**
     * Custom mode filters the four edited lists by block kind, where an empty list disables that
     * shape. Otherwise stairs and slabs come from BlockColorMapper using the custom palette (null
     * when it is off or empty), and walls and trapdoors from its full lists.
     */
    private SmoothingBlocks buildSmoothingBlocks(List<class_2680> customList) {
        if (useCustomSmoothingBlocks) {
            return new SmoothingBlocks(
                    statesMatching(stairPalette,    b -> b instanceof class_2510),
                    statesMatching(slabPalette,     b -> b instanceof class_2482),
                    statesMatching(wallPalette,     b -> b instanceof class_2544 || b instanceof class_2389),
                    statesMatching(trapdoorPalette, b -> b instanceof class_2533),
                    preferTrapdoors, true);
        }
        return new SmoothingBlocks(
                BlockColorMapper.getStairs(customList),
                BlockColorMapper.getSlabs(customList),
                BlockColorMapper.getWalls(),
                BlockColorMapper.getTrapdoors(),
                preferTrapdoors, false);
    }

    private static List<class_2680> states(List<PaletteBlock> palette) {
        List<class_2680> list = new ArrayList<>();
        for (PaletteBlock pb : palette) list.add((class_2680) pb.blockState());
        return list;
    }

    /** {@link #states} restricted to blocks of one shape kind, so a mis-filed click is ignored. */
    private static List<class_2680> statesMatching(List<PaletteBlock> palette, Predicate<class_2248> accept) {
        List<class_2680> list = new ArrayList<>();
        for (PaletteBlock pb : palette) {
            class_2680 state = (class_2680) pb.blockState();
            if (accept.test(state.method_26204())) list.add(state);
        }
        return list;
    }

    // ── Core voxelize-to-region logic ─────────────────────────────────────────

    private static ImportResult voxelizeModel(ObjParser.ObjModel model, Quaternionf rotation,
                                              float sx, float sy, float sz,
                                              int res, Voxelizer.Algorithm algo, Voxelizer.FillMode mode,
                                              ObjParser.ObjModel sourceModel, int axiomFlags,
                                              List<class_2680> customPalette, boolean useSmoothing,
                                              SmoothingBlocks smoothingBlocks) {
        ObjParser.ObjModel transformed = applyTransform(model, rotation);

        // The original extent is compared with the rotated one so blocks keep the same size under
        // rotation. For example, res 100, original longest span 2 and rotated span 2.83 (a square
        // at 45°) give round(99 × 2.83 / 2) + 1 = 141.
        float origMaxRange = Math.max(model.maxX()-model.minX(), Math.max(model.maxY()-model.minY(), model.maxZ()-model.minZ()));
        float rotMaxRange  = Math.max(transformed.maxX()-transformed.minX(), Math.max(transformed.maxY()-transformed.minY(), transformed.maxZ()-transformed.minZ()));
        // A flat or point-sized model leaves the resolution as it is instead of dividing by zero.
        int adjRes = (origMaxRange < 1e-6f || rotMaxRange < 1e-6f)
                ? res : Math.max(1, Math.round((res - 1f) * rotMaxRange / origMaxRange) + 1);

        if (useSmoothing) return smoothed(transformed, adjRes, sx, sy, sz, algo, mode, sourceModel, axiomFlags,
                customPalette, smoothingBlocks);

        int[] dims = new int[3];
        Map<Long, Voxelizer.VoxelColor> voxels = Voxelizer.voxelize(transformed, adjRes, sx, sy, sz, algo, mode, dims);
        int W = dims[0], H = dims[1], D = dims[2];

        // Pivot-relative coordinates keep the model's bottom centre at the gizmo target whatever
        // the rotation or scale.
        int[] pivot = pivotVoxel(transformed, adjRes, sx, sy, sz);
        int pivotVx = pivot[0], pivotVy = pivot[1], pivotVz = pivot[2];

        ChunkedBlockRegion region = new ChunkedBlockRegion();
        // Only tally automatic colour matches; they feed "Fill from Auto Result".
        Object2IntOpenHashMap<class_2680> counts = customPalette == null ? new Object2IntOpenHashMap<>() : null;
        for (var e : voxels.entrySet()) {
            int vx = Voxelizer.unpackX(e.getKey()) - pivotVx;
            int vy = Voxelizer.unpackY(e.getKey()) - pivotVy;
            int vz = Voxelizer.unpackZ(e.getKey()) - pivotVz;
            Voxelizer.VoxelColor vc = e.getValue();
            class_2680 block = BlockColorMapper.findClosest(vc.r(), vc.g(), vc.b(), axiomFlags, customPalette);
            if (counts != null) counts.addTo(block, 1);
            region.addBlock(vx, vy, vz, block);
        }
        // counts is null when the custom palette is used, so autoBlocks is null and render keeps
        // the earlier auto palette.
        return new ImportResult(region, W, H, D, sourceModel, topBlocks(counts, AUTO_PALETTE_MAX), null);
    }

    /** Tally ordered most-used first, capped at {@code limit}; null when not tallied. */
    private static List<class_2680> topBlocks(Object2IntOpenHashMap<class_2680> counts, int limit) {
        // Sorted by count, highest first; blocks with equal counts come out in hash-map order.
        // Passing Integer.MAX_VALUE returns every entry.
        if (counts == null) return null;
        List<Object2IntMap.Entry<class_2680>> entries = new ArrayList<>(counts.object2IntEntrySet());
        entries.sort((a, b) -> Integer.compare(b.getIntValue(), a.getIntValue()));
        List<class_2680> top = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, entries.size()); i++) top.add(entries.get(i).getKey());
        return top;
    }

    /**
     * Smoothing import: voxelize at {@code 2 × adjRes}, fill the solid interior from the
     * interior cells, then let the region smoother shape the boundary with stairs, slabs,
     * walls and trapdoors.
     */
    private static ImportResult smoothed(ObjParser.ObjModel transformed, int adjRes,
                                         float sx, float sy, float sz,
                                         Voxelizer.Algorithm algo, Voxelizer.FillMode mode,
                                         ObjParser.ObjModel sourceModel, int axiomFlags,
                                         List<class_2680> customPalette,
                                         SmoothingBlocks smoothingBlocks) {
        int[] dims = new int[3];
        Map<Long, Voxelizer.VoxelColor> voxels2x = Voxelizer.voxelize(
                transformed, adjRes * 2, sx, sy, sz, algo, mode, dims);
        // Halves the 2x dimensions, rounding up, so an odd 201 gives 101 and 200 gives 100.
        int W = (dims[0] + 1) / 2, H = (dims[1] + 1) / 2, D = (dims[2] + 1) / 2;

        // Solid mode: interior cells of the 2x grid.
        Map<Long, Voxelizer.VoxelColor> interiorCells = mode == Voxelizer.FillMode.SOLID
                ? Voxelizer.extractInteriorCells(voxels2x) : Map.of();

        int[] pivot = pivotVoxel(transformed, adjRes * 2, sx, sy, sz);
        // Clearing bit 0 rounds each pivot down to an even value (7 to 6, −3 to −4), so the >> 1
        // below always groups the same pair of cells into one block.
        int pivotVx = pivot[0] & ~1, pivotVy = pivot[1] & ~1, pivotVz = pivot[2] & ~1;

        // 2x source grid: the smoother's input.
        ChunkedBlockRegion source2x = new ChunkedBlockRegion();
        Object2IntOpenHashMap<class_2680> counts = customPalette == null ? new Object2IntOpenHashMap<>() : null;
        for (var e : voxels2x.entrySet()) {
            Voxelizer.VoxelColor vc = e.getValue();
            class_2680 block = BlockColorMapper.findClosest(vc.r(), vc.g(), vc.b(), axiomFlags, customPalette);
            if (counts != null) counts.addTo(block, 1);
            // The 2x colour grid is only the smoother's input, so blocks go in without dirty
            // marking.
            source2x.addBlockWithoutDirty(
                    Voxelizer.unpackX(e.getKey()) - pivotVx,
                    Voxelizer.unpackY(e.getKey()) - pivotVy,
                    Voxelizer.unpackZ(e.getKey()) - pivotVz, block);
        }

        // Full-block fallback: first custom palette entry, otherwise stone.
        List<class_2680> fallbackFull = customPalette != null && !customPalette.isEmpty()
                ? List.of(customPalette.get(0))
                : List.of(class_2246.field_10340.method_9564());

        ChunkedBlockRegion region = new ChunkedBlockRegion();
        // Colour matching runs once per distinct interior colour.
        Map<Voxelizer.VoxelColor, class_2680> interiorBlocks = new HashMap<>();
        // Interior cells are halved into whole-block coordinates before the smoother runs; for
        // example cell x 13 with pivot 6 lands on block (13 − 6) >> 1 = 3.
        for (var e : interiorCells.entrySet()) {
            class_2680 block = interiorBlocks.computeIfAbsent(e.getValue(), vc ->
                    BlockColorMapper.findClosest(vc.r(), vc.g(), vc.b(), axiomFlags, customPalette));
            if (counts != null) counts.addTo(block, 8); // rough 2^3 weight vs surface cells
            region.addBlockWithoutDirty(
                    (Voxelizer.unpackX(e.getKey()) - pivotVx) >> 1,
                    (Voxelizer.unpackY(e.getKey()) - pivotVy) >> 1,
                    (Voxelizer.unpackZ(e.getKey()) - pivotVz) >> 1, block);
        }

        // The smoother reads the 2x surface and writes boundary blocks into the same region that
        // already holds the interior, using the fallback full block and the resolved shape lists.
        RegionSmoother.smooth(source2x, region, SmoothingConfig.builder(fallbackFull)
                .stairs(smoothingBlocks.stairs()).slabs(smoothingBlocks.slabs())
                .walls(smoothingBlocks.walls()).trapdoors(smoothingBlocks.trapdoors())
                .preferTrapdoors(smoothingBlocks.preferTrapdoors())
                .colorMatch(true).build());

        // Tally the smoothing shapes actually placed, unless custom smoothing blocks were used.
        Object2IntOpenHashMap<class_2680> shapeCounts = smoothingBlocks.custom() ? null : new Object2IntOpenHashMap<>();
        // Each shape is counted under its block's method_9564() state, so placed variants of one
        // block share a single count.
        if (shapeCounts != null) region.forEachEntry((x, y, z, state) -> {
            var block = ((class_2680) state).method_26204();
            if (isSmoothingShape(block)) shapeCounts.addTo(block.method_9564(), 1);
        });
        // Shapes are not capped here because fillSmoothingPalette caps each kind on its own.
        return new ImportResult(region, W, H, D, sourceModel, topBlocks(counts, AUTO_PALETTE_MAX),
                topBlocks(shapeCounts, Integer.MAX_VALUE));
    }

    /**
     * Accepts the same block classes as the four shape predicates combined.
     */
    private static boolean isSmoothingShape(class_2248 block) {
        return block instanceof class_2510 || block instanceof class_2482 || block instanceof class_2544
                || block instanceof class_2389 || block instanceof class_2533;
    }

    /** Voxel index of the transformed model's origin (the rotation pivot), rounded per axis. */
    private static int[] pivotVoxel(ObjParser.ObjModel transformed, int resolution, float sx, float sy, float sz) {
        // Uses the mapping the voxel grid is expected to use: the longest span covers resolution −
        // 1 steps, scaled per axis. With minX −1, longest span 2, resolution 100 and sx 1, that is
        // round(1 × 49.5) = 50.
        float maxRange = Math.max(transformed.maxX() - transformed.minX(),
                Math.max(transformed.maxY() - transformed.minY(), transformed.maxZ() - transformed.minZ()));
        // A degenerate model puts the pivot at voxel 0 to avoid a division by zero.
        if (maxRange < 1e-6f) return new int[]{0, 0, 0};
        float baseScale = (resolution - 1.0f) / maxRange;
        return new int[]{Math.round(-transformed.minX() * baseScale * sx),
                Math.round(-transformed.minY() * baseScale * sy),
                Math.round(-transformed.minZ() * baseScale * sz)};
    }

    /** Rotates around the bottom-center of the model instead of the origin. */
    private static ObjParser.ObjModel applyTransform(ObjParser.ObjModel src, Quaternionf rot) {
        // Find the floor band: vertices near src.minY (original, pre-rotation).
        float cy = src.minY(); // pivot Y = unrotated bottom
        // The band is 1% of the height, at least 1e-4, so a floor that is slightly uneven still
        // counts; a model 10 units tall takes vertices within 0.1 of its lowest Y.
        float bandEps = Math.max((src.maxY() - cy) * 0.01f, 1e-4f);

        float minBX = Float.MAX_VALUE, maxBX = -Float.MAX_VALUE;
        float minBZ = Float.MAX_VALUE, maxBZ = -Float.MAX_VALUE;
        boolean found = false;
        // Shared vertices are seen once per face, which does not affect the min and max.
        for (var f : src.faces()) {
            float[][] vs = {f.v0(), f.v1(), f.v2()};
            for (float[] v : vs) {
                // No rotation yet, so use unrotated v[1] vs src.minY.
                if (v[1] <= cy + bandEps) {
                    if (v[0] < minBX) minBX = v[0]; if (v[0] > maxBX) maxBX = v[0];
                    if (v[2] < minBZ) minBZ = v[2]; if (v[2] > maxBZ) maxBZ = v[2];
                    found = true;
                }
            }
        }
        // Without floor vertices the centre of the whole bounding box in X and Z is used instead.
        float cx = found ? (minBX + maxBX) / 2f : (src.minX() + src.maxX()) / 2f;
        float cz = found ? (minBZ + maxBZ) / 2f : (src.minZ() + src.maxZ()) / 2f;

        // The model is not moved back after rotating, so the pivot stays at the origin, which
        // pivotVoxel relies on.
        List<ObjParser.ObjFace> faces = new ArrayList<>(src.faces().size());
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        Vector3f tmp = new Vector3f();

        for (var f : src.faces()) {
            float[] v0 = transformVec(f.v0(), rot, tmp, cx, cy, cz);
            float[] v1 = transformVec(f.v1(), rot, tmp, cx, cy, cz);
            float[] v2 = transformVec(f.v2(), rot, tmp, cx, cy, cz);
            // Only positions change; UVs, vertex colours and the material are copied as they are.
            faces.add(new ObjParser.ObjFace(v0, v1, v2, f.uv0(), f.uv1(), f.uv2(), f.c0(), f.c1(), f.c2(), f.material()));
            // Bounds are rebuilt from the rotated vertices because voxelizeModel and pivotVoxel
            // need the new extent.
            if (v0[0]<minX){minX=v0[0];} if (v0[0]>maxX){maxX=v0[0];}
            if (v0[1]<minY){minY=v0[1];} if (v0[1]>maxY){maxY=v0[1];}
            if (v0[2]<minZ){minZ=v0[2];} if (v0[2]>maxZ){maxZ=v0[2];}
            if (v1[0]<minX){minX=v1[0];} if (v1[0]>maxX){maxX=v1[0];}
            if (v1[1]<minY){minY=v1[1];} if (v1[1]>maxY){maxY=v1[1];}
            if (v1[2]<minZ){minZ=v1[2];} if (v1[2]>maxZ){maxZ=v1[2];}
            if (v2[0]<minX){minX=v2[0];} if (v2[0]>maxX){maxX=v2[0];}
            if (v2[1]<minY){minY=v2[1];} if (v2[1]>maxY){maxY=v2[1];}
            if (v2[2]<minZ){minZ=v2[2];} if (v2[2]>maxZ){maxZ=v2[2];}
        }
        return new ObjParser.ObjModel(faces, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The shared scratch vector avoids an allocation per vertex; a new array is returned each time
     * because every face keeps its own.
     */
    private static float[] transformVec(float[] v, Quaternionf rot, Vector3f tmp, float cx, float cy, float cz) {
        tmp.set(v[0] - cx, v[1] - cy, v[2] - cz);
        rot.transform(tmp);
        return new float[]{tmp.x, tmp.y, tmp.z};
    }

    @Override public String name()         { return "DBTools: OBJ to MC"; }
    @Override public char iconChar()       { return iconChar; }
    @Override public String keybindId()    { return ""; }
    @Override public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
    /**
     * Both are empty, so the tool's settings are not written to or read from the tag.
     */
    @Override public void writeSettings(class_2487 tag) {}
    @Override public void loadSettings(class_2487 tag) {}

    /**
     * autoBlocks is null when a custom palette was used. autoSmoothingBlocks is null unless
     * smoothing ran with automatic shapes. sourceModel is null for a revoxelize.
     */
    @Environment(EnvType.CLIENT)
    private record ImportResult(ChunkedBlockRegion region, int w, int h, int d,
                                ObjParser.ObjModel sourceModel, List<class_2680> autoBlocks,
                                List<class_2680> autoSmoothingBlocks) {}

    /**
     * Resolved smoothing shape palettes for one run.
     * {@code custom} — from the tool's own lists; otherwise registry or palette families.
     */
    @Environment(EnvType.CLIENT)
    private record SmoothingBlocks(List<class_2680> stairs, List<class_2680> slabs, List<class_2680> walls,
                                   List<class_2680> trapdoors, boolean preferTrapdoors, boolean custom) {}
}
