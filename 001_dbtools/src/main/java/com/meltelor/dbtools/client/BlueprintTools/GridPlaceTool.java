/*
 * Lays a list of blueprints out in a three-dimensional grid of equal slots starting at a clicked
 * origin, previews the result and pushes it as one undoable block change. A right click picks the
 * origin and calls updateBlueprintsPreview, which derives the slot size from the largest
 * blueprint. render then draws either one box per slot or, with live preview, a block region that
 * updatePreview rebuilds whenever previewDirty is set. Enter runs placeGrid, which repeats the
 * same slot walk as updatePreview into a fresh region, optionally lays a platform under each slot
 * via createPlatformForCell, and copies blocks through pasteInto. The options panel edits the
 * shared size and spacing arrays and sends every change back through updateBlueprintsPreview.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.UndoOperations.CreateGridPlaceUndoOperation;
import com.moulberry.axiom.AxiomClient;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.BlockStateWidget;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.render.renderable.BoundingBoxStyle;
import com.moulberry.axiom.render.renderable.RenderableBoundingBox;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

/**
 * Grid settings live in one-element and three-element int arrays because the ImGui input and
 * slider calls write their results straight into the arrays they are given.
 */
@Environment(EnvType.CLIENT)
public class GridPlaceTool implements Tool {

    /**
     * Reused every frame to draw the per-slot boxes when live preview is off.
     */
    private final RenderableBoundingBox renderableBoundingBox = new RenderableBoundingBox();
    /**
     * Static, so every instance of the tool shares these widgets; displayBlockWidget loads the
     * current block into a widget before each draw.
     */
    private static final BlockStateWidget platformInnerBlockWidget = new BlockStateWidget(class_2246.field_10340);
    private static final BlockStateWidget platformOuterBlockWidget = new BlockStateWidget(class_2246.field_10056);
    private final char iconChar;

    /**
     * Number of slots along the first axis; the slider and clamp in the panel keep it at 1 or
     * more.
     */
    private final int[] gridSizeX = new int[]{10};
    private final int[] gridSizeY = new int[]{1};

    /**
     * Gap in blocks added between neighbouring slots on each axis, clamped to zero or more by the
     * options panel.
     */
    private final int[] space = new int[]{0,0,0};

    /**
     * Placement order: index i goes to the i-th slot of the x, y, z walk in updatePreview and
     * placeGrid.
     */
    private final List<ClipboardObject> blueprints = new ArrayList<>();

    /**
     * Slot size used for spacing and platforms; it equals the measured size unless
     * overrideBlueprintSize is on, in which case the user's value is kept but never drops below
     * minBlueprintSize.
     */
    private final int[] maxBlueprintSize = new int[]{0,0,0};
    /**
     * Measured size of the largest blueprint on each axis, after odd rounding; serves as the floor
     * for a manual slot size.
     */
    private final int[] minBlueprintSize = new int[]{0,0,0};

    /**
     * Block preview shown only with live preview; updatePreview rebuilds it from scratch.
     */
    private final ChunkedBlockRegion previewRegion = new ChunkedBlockRegion();
    private final Long2ObjectMap<CompressedBlockEntity> previewBlockEntities = new Long2ObjectOpenHashMap<>();

    private CustomBlockState platformInnerBlock = (CustomBlockState) class_2246.field_10353.method_9564();
    private CustomBlockState platformOuterBlock = (CustomBlockState) class_2246.field_10038.method_9564();

    /**
     * Null means no grid is pending: render draws no grid, and Enter and Escape are left
     * unhandled.
     */
    private class_2338 originPos = null;
    private boolean keepExisting = false;
    private boolean forceSingleBlockCenter = true;
    private boolean createPlatform = false;
    private boolean overrideBlueprintSize = false;
    private boolean useRelativePosition = true;
    private boolean livePreview = false;

    /**
     * Set whenever the preview may be stale; render rebuilds on the next frame only while this
     * flag and livePreview are both true.
     */
    private boolean previewDirty = true;

    public GridPlaceTool(char iconChar) {
        this.iconChar = iconChar;
    }

    /**
     * Derives how many z layers are needed to hold every blueprint, given the fixed x and y
     * counts. Example: 25 blueprints on a 10 by 1 layer gives ceil(2.5) = 3. With no blueprints it
     * returns 1, so the box preview and counters still show one layer.
     */
    private int calculateGridZ() {
        if (this.blueprints.isEmpty()) return 1;
        int blueprintCount = this.blueprints.size();
        int layerSize = this.gridSizeX[0] * this.gridSizeY[0];
        return (int) Math.ceil((double) blueprintCount / layerSize);
    }

    /**
     * Restores defaults and empties the blueprints and the preview; the platform blocks and the
     * icon are left untouched.
     */
    public void reset() {
        this.originPos = null;
        this.blueprints.clear();
        this.gridSizeX[0] = 1;
        this.gridSizeY[0] = 1;
        this.space[0] = 0;
        this.space[1] = 0;
        this.space[2] = 0;
        this.maxBlueprintSize[0] = 0;
        this.maxBlueprintSize[1] = 0;
        this.maxBlueprintSize[2] = 0;
        this.minBlueprintSize[0] = 0;
        this.minBlueprintSize[1] = 0;
        this.minBlueprintSize[2] = 0;
        this.keepExisting = false;
        this.forceSingleBlockCenter = true;
        this.createPlatform = false;
        this.overrideBlueprintSize = false;
        this.useRelativePosition = true;
        this.livePreview = false;
        this.previewDirty = true;
        this.previewRegion.clear();
        this.previewBlockEntities.clear();
    }

    /**
     * Drops the blueprint browser callback that Add Blueprint registers.
     */
    public void toolDeselected() {
        BlueprintBrowserWindow.resetCallback();
    }

    /**
     * Rebuilds tool state from a saved set of parameters, starting from reset so nothing from the
     * current session carries over. minBlueprintSize stays at zero until the next
     * updateBlueprintsPreview, so the given slot size is used as is. The caller's arrays are
     * copied element by element rather than kept.
     */
    public void restore(class_2338 originPos, List<ClipboardObject> blueprints, int gridSizeX, int gridSizeY, int[] space, boolean keepExisting, boolean forceSingleBlockCenter, boolean createPlatform, CustomBlockState platformInner, CustomBlockState platformOuter, boolean overrideBlueprintSize, int[] maxBlueprintSize, boolean useRelativePosition, boolean livePreview) {
        this.reset();
        this.originPos = originPos;
        this.blueprints.addAll(blueprints);
        this.gridSizeX[0] = gridSizeX;
        this.gridSizeY[0] = gridSizeY;
        this.space[0] = space[0];
        this.space[1] = space[1];
        this.space[2] = space[2];
        this.keepExisting = keepExisting;
        this.forceSingleBlockCenter = forceSingleBlockCenter;
        this.createPlatform = createPlatform;
        this.overrideBlueprintSize = overrideBlueprintSize;
        this.useRelativePosition = useRelativePosition;
        this.livePreview = livePreview;
        this.maxBlueprintSize[0] = maxBlueprintSize[0];
        this.maxBlueprintSize[1] = maxBlueprintSize[1];
        this.maxBlueprintSize[2] = maxBlueprintSize[2];
        this.platformInnerBlock = platformInner;
        this.platformOuterBlock = platformOuter;
        if (this.livePreview) {
            this.previewDirty = true;
        }
    }

    /**
     * Draws the target overlay each frame, then the pending grid if an origin and at least one
     * blueprint exist.
     */
    public void render(AxiomWorldRenderContext rc) {
        RayCaster.RaycastResult result = Tool.raycastBlock(false, true, Tool.defaultIncludeFluids());
        if (result != null) {
            // The overlay matches where a right click would set the origin: the neighbouring block
            // on the hit face, or the hit block itself.
            if (this.useRelativePosition) {
                Tool.renderRaycastOverlay(rc, result.blockPos().method_10093(result.direction()));
            } else {
                Tool.renderRaycastOverlay(rc, result);
            }
        }

        if (this.originPos != null && !this.blueprints.isEmpty()) {
            int gridZ = this.calculateGridZ();
            int platformOffset = this.createPlatform ? 1 : 0;

            // Live preview rebuilds lazily here, so several setting changes within one frame cost
            // one rebuild.
            if (this.livePreview) {
                if (this.previewDirty) {
                    this.updatePreview();
                }

                // nanos / 1e6 / 50 / 8 is milliseconds divided by 400, so the sine completes one
                // cycle in about 2.5 seconds; the two values passed then swing between 0.5 and 1.0
                // and between 0.1 and 0.5.
                float opacity = (float) Math.sin(rc.nanos() / 1000_000f / 50f / 8f);
                this.previewRegion.render(rc, class_243.field_1353, 0.75f + opacity * 0.25f, 0.3f - opacity * 0.2f);
            } else {
                // Without live preview every slot of the x by y by gridZ grid gets a box,
                // including slots after the last blueprint.
                for (int x = 0; x < this.gridSizeX[0]; x++) {
                    for (int y = 0; y < this.gridSizeY[0]; y++) {
                        for (int z = 0; z < gridZ; z++) {
                            int offsetX = x * (this.maxBlueprintSize[0] + this.space[0]);
                            int offsetY = y * (this.maxBlueprintSize[1] + platformOffset + this.space[1]);
                            int offsetZ = z * (this.maxBlueprintSize[2] + this.space[2]);

                            class_243 firstPosition = new class_243(this.originPos.method_10263() + offsetX, this.originPos.method_10264() + offsetY, this.originPos.method_10260() + offsetZ);
                            // Box height adds platformOffset so the one-block platform layer under
                            // each slot is enclosed too.
                            class_243 secondPosition = new class_243(this.originPos.method_10263() + offsetX + this.maxBlueprintSize[0], this.originPos.method_10264() + offsetY + this.maxBlueprintSize[1] + platformOffset, this.originPos.method_10260() + offsetZ + this.maxBlueprintSize[2]);
                            this.renderableBoundingBox.render(rc, BoundingBoxStyle.SOLID, firstPosition, secondPosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Measures each blueprint as max minus min plus one per axis and keeps the largest value on
     * each axis. Blueprints whose region has no min or max are skipped, so when none can be
     * measured the sizes stay zero.
     */
    private void updateBlueprintsPreview() {
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;

        for (ClipboardObject blueprint : this.blueprints) {

            class_2382 min = blueprint.blockRegion().min();
            class_2382 max = blueprint.blockRegion().max();

            if (min != null && max != null) {

                int sizeX = max.method_10263() - min.method_10263() + 1;
                int sizeY = max.method_10264() - min.method_10264() + 1;
                int sizeZ = max.method_10260() - min.method_10260() + 1;

                maxX = Math.max(maxX, sizeX);
                maxY = Math.max(maxY, sizeY);
                maxZ = Math.max(maxZ, sizeZ);
            }
        }

        // Rounds width and depth up to odd numbers so the slot has one middle column: a largest
        // width of 4 becomes 5, giving an insert offset of 2, and an empty measurement of 0
        // becomes 1. Skipped under override, where the user owns the slot size.
        if (this.forceSingleBlockCenter && !this.overrideBlueprintSize) {
            if (maxX % 2 == 0) maxX++;
            if (maxZ % 2 == 0) maxZ++;
        }

        this.minBlueprintSize[0] = maxX;
        this.minBlueprintSize[1] = maxY;
        this.minBlueprintSize[2] = maxZ;
        // Auto mode copies the measurement; override mode keeps the user's slot size but grows it
        // if a blueprint no longer fits.
        if (!this.overrideBlueprintSize) {
            this.maxBlueprintSize[0] = maxX;
            this.maxBlueprintSize[1] = maxY;
            this.maxBlueprintSize[2] = maxZ;
        } else {
            this.maxBlueprintSize[0] = Math.max(this.maxBlueprintSize[0], this.minBlueprintSize[0]);
            this.maxBlueprintSize[1] = Math.max(this.maxBlueprintSize[1], this.minBlueprintSize[1]);
            this.maxBlueprintSize[2] = Math.max(this.maxBlueprintSize[2], this.minBlueprintSize[2]);
        }

        if (this.livePreview) {
            this.previewDirty = true;
        }
    }

    /**
     * Fills previewRegion with exactly what placeGrid would place, using the same slot walk,
     * platform and offsets; the two loops must stay in step or the preview will not match the
     * result.
     */
    private void updatePreview() {
        this.previewRegion.clear();
        this.previewBlockEntities.clear();

        // Clears the flag even when there is nothing to show, so render does not retry every
        // frame.
        if (this.originPos == null || this.blueprints.isEmpty()) {
            this.previewDirty = false;
            return;
        }

        class_2338.class_2339 blockPos = new class_2338.class_2339();
        int blueprintIndex = 0;
        int gridZ = this.calculateGridZ();

        // Centre offset inside a slot, truncated toward zero: a slot of 5 gives 2.5 - 0.5 = 2, a
        // slot of 4 gives 1, and a slot of 0 gives -0.5, which truncates to 0.
        int insertX = (int) (this.maxBlueprintSize[0] / 2.0 - 0.5);
        int insertZ = (int) (this.maxBlueprintSize[2] / 2.0 - 0.5);
        int platformOffset = this.createPlatform ? 1 : 0;

        // z is the innermost loop, so blueprints fill a column along z before y and x advance:
        // with a 2 by 1 grid and 3 blueprints, gridZ is 2 and they land at (0,0,0), (0,0,1) and
        // (1,0,0).
        for (int x = 0; x < this.gridSizeX[0]; x++) {
            for (int y = 0; y < this.gridSizeY[0]; y++) {
                for (int z = 0; z < gridZ; z++) {
                    // The break leaves only the z loop; once every blueprint is placed, each later
                    // x and y pass breaks at once.
                    if (blueprintIndex >= this.blueprints.size()) break;

                    // Each slot origin steps by slot size plus gap: with a slot width of 5 and a
                    // gap of 2, x = 3 lands at origin + 21.
                    int cellX = this.originPos.method_10263() + x * (this.maxBlueprintSize[0] + this.space[0]);
                    int cellY = this.originPos.method_10264() + y * (this.maxBlueprintSize[1] + platformOffset + this.space[1]);
                    int cellZ = this.originPos.method_10260() + z * (this.maxBlueprintSize[2] + this.space[2]);

                    if (this.createPlatform) {
                        this.createPlatformForCell(this.previewRegion, cellX, cellY, cellZ);
                    }

                    // The blueprint sits one block higher when a platform occupies the slot's
                    // bottom layer.
                    cellY += platformOffset;

                    blockPos.method_10103(cellX + insertX, cellY, cellZ + insertZ);

                    this.pasteInto(this.blueprints.get(blueprintIndex), this.previewRegion, this.previewBlockEntities, blockPos);
                    blueprintIndex++;
                }
            }
        }
        this.previewDirty = false;
    }

    /**
     * Maps input to grid actions; Escape and Enter claim the input only while an origin is
     * pending, matching the labels from listenForEsc and listenForEnter.
     */
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return switch (action) {
            case RIGHT_MOUSE -> {
                // A right click is consumed even when the ray hits nothing, and the origin is then
                // left as it was.
                RayCaster.RaycastResult result = Tool.raycastBlock(false, true, Tool.defaultIncludeFluids());
                if (result != null) {
                    if (this.useRelativePosition) {
                        this.originPos = result.blockPos().method_10093(result.direction());
                    } else {
                        this.originPos = result.blockPos();
                    }
                    // Recomputes slot sizes and, with live preview on, marks the preview dirty for
                    // the new origin.
                    this.updateBlueprintsPreview();
                }
                yield UserAction.ActionResult.USED_STOP;
            }
            case ESCAPE -> {
                if (this.originPos != null) {
                    this.originPos = null;
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            case ENTER -> {
                if (this.originPos != null) {
                    // placeGrid reads originPos, so it must run before the origin is cleared.
                    this.placeGrid();
                    this.originPos = null;
                    yield UserAction.ActionResult.USED_STOP;
                }
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            case DELETE -> {
                this.originPos = null;
                yield UserAction.ActionResult.USED_STOP;
            }
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    /**
     * Builds the whole grid into a fresh region and submits it as a single change, so one undo
     * reverts every slot.
     */
    private void placeGrid() {
        if (this.blueprints.isEmpty() || this.originPos == null) {
            return;
        }

        ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();
        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();

        class_2338.class_2339 blockPos = new class_2338.class_2339();
        int blueprintIndex = 0;
        int gridZ = this.calculateGridZ();

        int insertX = (int) (this.maxBlueprintSize[0] / 2.0 - 0.5);
        int insertZ = (int) (this.maxBlueprintSize[2] / 2.0 - 0.5);
        int platformOffset = this.createPlatform ? 1 : 0;

        for (int x = 0; x < this.gridSizeX[0]; x++) {
            for (int y = 0; y < this.gridSizeY[0]; y++) {
                for (int z = 0; z < gridZ; z++) {
                    if (blueprintIndex >= this.blueprints.size()) break;

                    int cellX = this.originPos.method_10263() + x * (this.maxBlueprintSize[0] + this.space[0]);
                    int cellY = this.originPos.method_10264() + y * (this.maxBlueprintSize[1] + platformOffset + this.space[1]);
                    int cellZ = this.originPos.method_10260() + z * (this.maxBlueprintSize[2] + this.space[2]);

                    if (this.createPlatform) {
                        this.createPlatformForCell(chunkedBlockRegion, cellX, cellY, cellZ);
                    }

                    cellY += platformOffset;

                    int insertY = cellY;
                    blockPos.method_10103(cellX + insertX, insertY, cellZ + insertZ);

                    this.pasteInto(this.blueprints.get(blueprintIndex), chunkedBlockRegion, blockEntities, blockPos);
                    blueprintIndex++;
                }
            }
        }

        // keepExisting maps to the history keep-existing modifier; otherwise no modifier is
        // passed.
        int modifiers = this.keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;

        // The history description shows the number of blocks in the built region, platforms
        // included, formatted for the current locale.
        String countString = NumberFormat.getInstance().format(chunkedBlockRegion.count());
        String historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);

        // Snapshot of every setting, with the blueprint list and both arrays copied so later edits
        // in the panel do not change what the operation holds; the arguments follow the same order
        // as restore's parameters.
        CreateGridPlaceUndoOperation undoOperation = new CreateGridPlaceUndoOperation(
                this.originPos,
                new ArrayList<>(this.blueprints),
                gridSizeX[0],
                gridSizeY[0],
                new int[]{space[0], space[1], space[2]},
                keepExisting,
                forceSingleBlockCenter,
                createPlatform,
                platformInnerBlock,
                platformOuterBlock,
                overrideBlueprintSize,
                new int[]{maxBlueprintSize[0], maxBlueprintSize[1], maxBlueprintSize[2]},
                useRelativePosition,
                livePreview
        );

        RegionHelper.pushBlockRegionChange(chunkedBlockRegion, blockEntities, historyDescription, modifiers, undoOperation);
    }

    /**
     * Lays one layer at the slot's base across the full slot width and depth: border cells get the
     * outer block and the rest get the inner block. A 5 by 5 slot gets 16 outer and 9 inner
     * blocks; a width or depth of 1 or 2 makes every cell outer.
     */
    private void createPlatformForCell(ChunkedBlockRegion targetRegion, int cellX, int cellY, int cellZ) {
        class_2680 innerBlock = this.platformInnerBlock.getVanillaState();
        class_2680 outerBlock = this.platformOuterBlock.getVanillaState();

        int sizeX = this.maxBlueprintSize[0];
        int sizeZ = this.maxBlueprintSize[2];

        for (int px = 0; px < sizeX; px++) {
            for (int pz = 0; pz < sizeZ; pz++) {
                boolean isOuter = (px == 0 || px == sizeX - 1 || pz == 0 || pz == sizeZ - 1);
                class_2680 blockToPlace = isOuter ? outerBlock : innerBlock;
                targetRegion.addBlock(cellX + px, cellY, cellZ + pz, blockToPlace);
            }
        }
    }

    /**
     * Copies a blueprint into the target with its lowest layer moved to the insert height. minY is
     * the negated minimum y, so a blueprint whose min y is -3 gets yo = insert y + 3, and its
     * bottom layer lands on the insert height. x and z are not shifted, so source coordinates are
     * added to the insert point as they stand. Block entities are re-keyed by their new packed
     * position.
     */
    private void pasteInto(ClipboardObject source, ChunkedBlockRegion targetRegion, Long2ObjectMap<CompressedBlockEntity> targetEntities, class_2338.class_2339 blockPos) {
        // Requires the region to report a min; when it reports none, requireNonNull ends the call
        // with an exception.
        int minY = Objects.requireNonNull(source.blockRegion().min()).method_10264() * -1;

        int xo = blockPos.method_10263();
        int yo = blockPos.method_10264() + minY;
        int zo = blockPos.method_10260();

        source.blockRegion().forEachEntry((x, y, z, state) -> {
            CompressedBlockEntity blockEntity = source.blockEntities().get(class_2338.method_10064(x, y, z));
            targetRegion.addBlock(x + xo, y + yo, z + zo, state);
            if (blockEntity != null) {
                targetEntities.put(class_2338.method_10064(x + xo, y + yo, z + zo), blockEntity);
            }
        });
    }

    /**
     * Draws the tool panel every frame and collects edits in settingsChanged, so slot sizes and
     * the preview are refreshed once at the end.
     */
    public void displayImguiOptions() {
        boolean settingsChanged = false;

        ImGuiHelper.separatorWithText("DBTools: Grid Place");
        DBToolsImGuiHelper.setupBorder();

        // Negative gaps are raised to zero after each edit.
        if (ImGuiHelper.inputInt("Space/Gap", space, true)) {
            if (this.space[0] < 0) {
                this.space[0] = 0;
            }
            if (this.space[1] < 0) {
                this.space[1] = 0;
            }
            if (this.space[2] < 0) {
                this.space[2] = 0;
            }
            settingsChanged = true;
        }

        ImGuiHelper.tooltip("Scroll on these only works when Blueprint list is collapsed");

        // Slot size can be edited only with override on; otherwise the field shows the auto value.
        if (!this.overrideBlueprintSize) {
            ImGui.beginDisabled();
        }

        // Manual sizes below the measured size are raised back to it, so every blueprint fits its
        // slot.
        if (ImGuiHelper.inputInt(this.overrideBlueprintSize ? "Slot Size" : "Slot Size (auto)", this.maxBlueprintSize, true)) {
            if (this.maxBlueprintSize[0] < this.minBlueprintSize[0]) {
                this.maxBlueprintSize[0] = this.minBlueprintSize[0];
            }
            if (this.maxBlueprintSize[1] < this.minBlueprintSize[1]) {
                this.maxBlueprintSize[1] = this.minBlueprintSize[1];
            }
            if (this.maxBlueprintSize[2] < this.minBlueprintSize[2]) {
                this.maxBlueprintSize[2] = this.minBlueprintSize[2];
            }
            settingsChanged = true;
        }

        if (!this.overrideBlueprintSize) {
            ImGui.endDisabled();
        }

        // The clamp keeps the layer size at 1 or more, which calculateGridZ divides by.
        if (ImGui.sliderInt("Grid X", this.gridSizeX, 1, 10)) {
            if(this.gridSizeX[0] < 1) {
                this.gridSizeX[0] = 1;
            }
            settingsChanged = true;
        }
        if (ImGui.sliderInt("Grid Y", this.gridSizeY, 1, 10)) {
            if (this.gridSizeY[0] < 1) {
                this.gridSizeY[0] = 1;
            }
            settingsChanged = true;
        }

        int gridZ = this.calculateGridZ();
        ImGui.text("Grid Z (auto): " + gridZ);
        ImGui.text("Total slots: " + (this.gridSizeX[0] * this.gridSizeY[0] * gridZ));
        ImGui.text("Blueprints: " + this.blueprints.size());

        DBToolsImGuiHelper.finishBorder();
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Options");

        // ImGui.checkbox with a plain boolean reports a click without changing the value, so each
        // toggle flips its own field. Turning live preview on only marks the preview dirty; the
        // slot sizes do not change.
        if(ImGui.checkbox("Live Preview", this.livePreview)) {
            this.livePreview = !this.livePreview;
            if (this.livePreview) {
                this.previewDirty = true;
            }
        }
        ImGuiHelper.tooltip("Shows actual blocks instead of bounding boxes");

        // Toggling override re-runs the size calculation: turning it off restores the measured
        // size, and turning it on starts from the current size.
        if (ImGui.checkbox("Override Blueprint Size", this.overrideBlueprintSize)) {
            this.overrideBlueprintSize = !this.overrideBlueprintSize;
            settingsChanged = true;
        }
        ImGuiHelper.tooltip("Manually set the slot size instead of auto-calculating from blueprints");

        if (this.overrideBlueprintSize) {
            ImGui.beginDisabled();
        }

        // Disabled under override because updateBlueprintsPreview applies odd rounding only in
        // auto mode.
        if (ImGui.checkbox("Force Single Block Center", this.forceSingleBlockCenter)) {
            this.forceSingleBlockCenter = !this.forceSingleBlockCenter;
            settingsChanged = true;
        }

        if (this.overrideBlueprintSize) {
            ImGui.endDisabled();

            ImGuiHelper.tooltip("Not available when overriding blueprint size");
        } else {
            ImGuiHelper.tooltip("Ensures slot width (X) and depth (Z) are odd numbers for a single center block");
        }

        // This setting only changes how the next origin is taken, so it does not trigger a
        // refresh.
        if (ImGui.checkbox("Use Relative Position", this.useRelativePosition)) {
            this.useRelativePosition = !this.useRelativePosition;
        }
        ImGuiHelper.tooltip("Places grid one block away from target in raycast direction");

        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), this.keepExisting)) {
            this.keepExisting = !this.keepExisting;
            settingsChanged = true;
        }

        if (ImGui.checkbox("Create Platform", this.createPlatform)) {
            this.createPlatform = !this.createPlatform;
            settingsChanged = true;
        }
        ImGuiHelper.tooltip("Creates a platform layer beneath each blueprint");

        // Each widget result is OR-ed in, so a change to either block refreshes the preview.
        if (this.createPlatform && ImGui.treeNodeEx("Platform Settings")) {
            settingsChanged |= this.displayBlockWidget("1", this.platformInnerBlock, "Inner Block", platformInnerBlockWidget);
            settingsChanged |= this.displayBlockWidget("2", this.platformOuterBlock, "Outer Block", platformOuterBlockWidget);
            ImGui.treePop();
        }

        DBToolsImGuiHelper.finishBorder();
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Blueprints");

        // Without import permission the button is drawn disabled and cannot open the browser.
        if (!AxiomClient.hasPermission(AxiomPermission.CAN_IMPORT_BLOCKS)) {
            ImGui.beginDisabled();
            ImGui.button("Add Blueprint");
            ImGui.endDisabled();
            // 512: hovered flag so the tooltip also shows on the disabled button
            ImGuiHelper.tooltip("The server has disallowed the use of blueprints", 512);
        } else {
            if (ImGui.button("Add Blueprint")) {
                // Each blueprint picked in the browser arrives through blueprintCallback.
                BlueprintBrowserWindow.open(this::blueprintCallback, true);
            }
        }

        ImGui.sameLine();

        if (ImGui.button("Clear")) {
            this.blueprints.clear();
            settingsChanged = true;
        }

        // A removal index below zero means nothing was removed this frame.
        DBToolsImGuiHelper.BlueprintListResult listResult = DBToolsImGuiHelper.expandableBlueprintListSimple(this.blueprints);
        if (listResult.removeIndex() >= 0) {
            this.blueprints.remove(listResult.removeIndex());
            settingsChanged = true;
        }
        settingsChanged |= listResult.changed();

        DBToolsImGuiHelper.finishBorder();

        if (settingsChanged) {
            this.updateBlueprintsPreview();
        }
    }

    /**
     * Adds a blueprint chosen in the browser only while this tool is the active tool; otherwise it
     * returns false and changes nothing.
     */
    private boolean blueprintCallback(Blueprint blueprint) {
        if (!ToolManager.isToolActive() || ToolManager.getCurrentTool() != this) {
            return false;
        }
        this.blueprints.add(new ClipboardObject.FromBlueprint(blueprint));
        this.updateBlueprintsPreview();
        return true;
    }

    /**
     * Draws one platform block picker with its translated name and identifier beside it; id
     * decides which field a new choice is written to.
     */
    private boolean displayBlockWidget(String id, CustomBlockState block, String text, BlockStateWidget widget) {
        ImGuiHelper.separatorWithText(text);

        widget.setBlockState(block);
        widget.renderBlockSwitcher(EditorUI.getBlockList(), id);

        ImGui.sameLine();
        ImGui.beginGroup();

        // 14: item spacing style var, tightened vertically for the two text lines
        ImGuiHelper.pushStyleVar(14, ImGui.getStyle().getItemSpacingX(), 1f);
        ImGui.text(AxiomI18n.get(block.getCustomBlock().axiom$translationKey()));
        ImGui.text(block.getCustomBlock().axiom$getIdentifier().toString());
        ImGuiHelper.popStyleVar();

        ImGui.endGroup();

        CustomBlockState newBlock = widget.getBlockState();
        // Reference comparison: any state the widget returns that is not the same object counts as
        // a change.
        if (newBlock != block) {
            if (id.equals("1")) {
                this.platformInnerBlock = newBlock;
            } else {
                this.platformOuterBlock = newBlock;
            }
            return true;
        }
        return false;
    }

    /**
     * Label offered for Escape only while a placement is pending, null otherwise; listenForEnter
     * follows the same rule for Enter.
     */
    public String listenForEsc() {
        return (this.originPos != null) ? "Cancel Grid Placement" : null;
    }

    public String listenForEnter() {
        return (this.originPos != null) ? "Confirm Grid Placement" : null;
    }

    public String name() {
        return "DBTools: Grid Place";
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
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
