/*
 * Lets the user mark cells of a fixed 3D grid as filled and renders a tile module in each offset
 * cell those filled cells touch. Every frame, render first raycasts to set hoveredCell, then draws
 * outlines, the preview of the selected blueprint and all placed modules. Mouse actions read that
 * same hoveredCell, fill or clear the main cell, then recompute each affected offset cell's corner
 * configuration and ask the asset registry for a matching module. The blueprint selection, its
 * transformed regions and the rotation and flip state are set together in onBlueprintSelected and
 * reset together in clearSelection. The ImGui panel reads and edits the same fields.
 */
package com.meltelor.dbtools.client.PolyTool;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.LineRenderUtil;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.core_rendering.AxiomRenderPipelines;
import com.moulberry.axiom.core_rendering.AxiomRenderer;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.render.AxiomVertexData;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import imgui.moulberry92.ImGui;

import java.util.EnumSet;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
public class PolyTool implements Tool {

    /**
     * Stored at construction and returned unchanged by iconChar().
     */
    private final char iconChar;

    /**
     * Static, so every PolyTool shares one line buffer; renderOccupiedCells rebuilds and uploads
     * it on each pass, so nothing carries over between frames.
     */
    private static final AxiomVertexData overlayVertexData = new AxiomVertexData();

    // colors
    private static final int GRID_COLOR = 0x4000FF00; // semi-transparent green
    /**
     * Colours are packed as 0xAARRGGBB, the layout drawLine unpacks, so the top byte is alpha.
     */
    private static final int GRID_COLOR_HIGHLIGHT = 0x8000FF00; // green highlight for hovered cell
    private static final int FILLED_CELL_COLOR = 0x80FF8800; // semi-transparent orange for filled cells
    private static final int CELL_OUTLINE_COLOR = 0xFFFFFFFF; // white outline

    /**
     * Owns all filled main cells and offset cells; reset and the Clear All Cells button empty it,
     * and getGrid hands out this same instance.
     */
    private final PolyGrid grid;
    private final PolyAssetRegistry assetRegistry;

    /**
     * Single-element arrays let ImGui widgets write the new value back through the reference;
     * opacity[0] is used directly for placed modules and halved for the preview.
     */
    private final float[] opacity = new float[] { 0.7f };
    /**
     * Array that the Grid Size input writes into.
     */
    private final int[] gridDebugSize = new int[] { 0, 0, 0 };

    // currently selected module definition for placement
    private PolyModuleDefinition selectedModuleDefinition;
    /**
     * These three are assigned together in onBlueprintSelected and nulled together in
     * clearSelection; the preview needs both selectedBlueprint and selectedTransformedRegions to
     * be non-null.
     */
    private Blueprint selectedBlueprint;
    private ClipboardObject selectedClipboardObject;
    private TransformedBlockRegions selectedTransformedRegions;

    // placement transformation state
    private int placementRotation = 0; // 0, 1, 2, 3 = 0, 90, 180, 270 degrees
    /**
     * Toggled by the UI buttons or flipAction, and passed with placementRotation to getBlocks when
     * the preview is built.
     */
    private boolean placementFlipX = false;
    private boolean placementFlipZ = false;

    // preview rendering
    private final ChunkedBlockRegion previewBlockRegion;

    // currently hovered cell (for preview)
    private int[] hoveredCell = null;

    // toggle for showing cell outlines
    private boolean showCellOutlines = true;
    /**
     * Only takes effect while showCellOutlines is true, because render skips renderOccupiedCells
     * entirely otherwise.
     */
    private boolean showFilledCells = true;

    /**
     * Fields are assigned before assetRegistry.initialize() runs, and the grid starts with cell
     * size 9 at origin class_2338.field_10980.
     */
    public PolyTool(char iconChar) {
        this.iconChar = iconChar;

        // initialize grid with origin at zero and cell size of 9
        this.grid = new PolyGrid(class_2338.field_10980, 9);

        // initialize asset registry
        this.assetRegistry = new PolyAssetRegistry();

        // initialize preview region
        this.previewBlockRegion = new ChunkedBlockRegion();

        // load asset definitions
        assetRegistry.initialize();
    }

    /**
     * Clears grid contents, preview blocks and hover state, but keeps the selected blueprint and
     * its rotation and flip settings.
     */
    @Override
    public void reset() {
        this.grid.clear();
        this.previewBlockRegion.clear();
        this.hoveredCell = null;
    }

    /**
     * updateHoveredCell runs first so the outlines and preview drawn this frame, and any action
     * handled before the next frame, use the same cell.
     */
    @Override
    public void render(AxiomWorldRenderContext renderContext) {
        // update hovered cell based on ray trace
        updateHoveredCell();

        // render cell outlines and filled cells
        if (showCellOutlines) {
            renderOccupiedCells(renderContext);
        }

        // render module placement preview
        if (hoveredCell != null && selectedBlueprint != null) {
            // renderPlacementPreview also requires selectedTransformedRegions, so a selection is
            // only previewed once its regions exist.
            renderPlacementPreview(renderContext);
        }

        // render all placed modules
        renderPlacedModules(renderContext);
    }

    /**
     * Updates hoveredCell based on which cell the raycast is hitting
     */
    private void updateHoveredCell() {
        // Null when there is no level, no camera entity, no look direction, or the ray hits
        // nothing.
        RayCaster.RaycastResult result = getHitResult();
        if (result != null) {
            // use the block adjacent to the hit face
            class_2338 hitPos = result.blockPos().method_10093(result.direction());

            // convert world position to cell coordinates
            this.hoveredCell = this.grid.worldToCell(hitPos);
        } else {
            // Clearing the cell makes placeModule and removeModule return NOT_HANDLED instead of
            // acting on a stale position.
            this.hoveredCell = null;
        }
    }

    /**
     * Renders cell outlines for occupied and hovered cells
     */
    private void renderOccupiedCells(AxiomWorldRenderContext renderContext) {
        // The callback fills the buffer; the push here and the pop at the end must stay balanced
        // or later rendering inherits the translation.
        LineRenderUtil.updateLineBuffer(overlayVertexData, buffer -> {
            class_4587 poseStack = renderContext.poseStack();
            poseStack.method_22903();
            class_243 camPos = renderContext.position();
            // Translating by the negative camera position lets cell corners be passed in world
            // coordinates while the vertices end up relative to the camera.
            poseStack.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);

            int cellSize = this.grid.getCellSize();

            // render filled main cells
            if (showFilledCells) {
                // Each key packs a cell's three coordinates, which cellKeyX, cellKeyY and cellKeyZ
                // decode.
                for (long key : grid.getFilledMainCells()) {
                    int cellX = PolyGrid.cellKeyX(key);
                    int cellY = PolyGrid.cellKeyY(key);
                    int cellZ = PolyGrid.cellKeyZ(key);

                    class_2338 min = grid.getCellMin(cellX, cellY, cellZ);
                    renderCellOutline(buffer, poseStack, min, cellSize, FILLED_CELL_COLOR);
                }
            }

            // render hovered cell highlight
            if (hoveredCell != null) {
                // The hovered cell is outlined whether or not it is filled, so the user sees where
                // a click will land.
                class_2338 min = grid.getCellMin(hoveredCell[0], hoveredCell[1], hoveredCell[2]);
                renderCellOutline(buffer, poseStack, min, cellSize, GRID_COLOR_HIGHLIGHT);
            }

            poseStack.method_22909();
        });

        // A white shader colour leaves the per-vertex colours from drawLine unchanged.
        AxiomRenderer.setShaderColour(1.0f, 1.0f, 1.0f, 1.0f);
        // The whole outline batch is uploaded and drawn with one pipeline call per frame.
        AxiomRenderer.renderPipeline(AxiomRenderPipelines.LINES_IGNORE_DEPTH, null, overlayVertexData.upload());
    }

    /**
     * Renders a single cell outline
     */
    private void renderCellOutline(class_4588 buffer, class_4587 poseStack, class_2338 min, int size, int color) {
        // The box spans from min to min plus size on each axis; with cellSize 9 and min (0,0,0)
        // the corners are (0,0,0) and (9,9,9), enclosing blocks 0 through 8.
        float x1 = min.method_10263();
        float y1 = min.method_10264();
        float z1 = min.method_10260();
        float x2 = x1 + size;
        float y2 = y1 + size;
        float z2 = z1 + size;

        // bottom face
        drawLine(buffer, poseStack, x1, y1, z1, x2, y1, z1, color);
        drawLine(buffer, poseStack, x2, y1, z1, x2, y1, z2, color);
        drawLine(buffer, poseStack, x2, y1, z2, x1, y1, z2, color);
        drawLine(buffer, poseStack, x1, y1, z2, x1, y1, z1, color);

        // top face
        drawLine(buffer, poseStack, x1, y2, z1, x2, y2, z1, color);
        drawLine(buffer, poseStack, x2, y2, z1, x2, y2, z2, color);
        drawLine(buffer, poseStack, x2, y2, z2, x1, y2, z2, color);
        drawLine(buffer, poseStack, x1, y2, z2, x1, y2, z1, color);

        // vertical edges
        drawLine(buffer, poseStack, x1, y1, z1, x1, y2, z1, color);
        drawLine(buffer, poseStack, x2, y1, z1, x2, y2, z1, color);
        drawLine(buffer, poseStack, x2, y1, z2, x2, y2, z2, color);
        drawLine(buffer, poseStack, x1, y1, z2, x1, y2, z2, color);
    }

    /**
     * Draws a single line with color
     */
    private void drawLine(class_4588 buffer, class_4587 poseStack, float x1, float y1, float z1,
                         float x2, float y2, float z2, int color) {
        // extract rgba from int
        float r = ((color >> 16) & 0xFF) / 255.0f;
        // For FILLED_CELL_COLOR 0x80FF8800 this yields r = 1.0, g = 136/255 ≈ 0.53, b = 0, and a =
        // 128/255 ≈ 0.5.
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = ((color >> 24) & 0xFF) / 255.0f;

        LineRenderUtil.addLine(buffer, poseStack.method_23760(), x1, y1, z1, x2, y2, z2, r, g, b, a);
    }

    /**
     * Renders transparent preview of module placement
     */
    private void renderPlacementPreview(AxiomWorldRenderContext renderContext) {
        // Returns early when the regions are missing, so the preview region keeps whatever blocks
        // it held before.
        if (this.selectedTransformedRegions == null || this.hoveredCell == null) {
            return;
        }

        // clear previous preview
        this.previewBlockRegion.clear();

        // calculate world position for the hovered cell
        class_2338 cellWorldPos = grid.cellToWorld(hoveredCell[0], hoveredCell[1], hoveredCell[2]);

        // get transformed block regions with current rotation/flip settings
        ChunkedBlockRegion sourceRegion = this.selectedTransformedRegions.getBlocks(
            this.placementRotation, this.placementFlipX, this.placementFlipZ
        );

        // When getBlocks returns null, the preview region stays empty after the clear above and
        // renders nothing.
        if (sourceRegion != null) {
            // copy blocks from source region to preview region, offset to cell position
            sourceRegion.forEachEntry((x, y, z, block) -> {
                // Local blueprint coordinates are shifted by the cell's world position; a block at
                // (1,0,2) in a cell at world (18,0,9) lands at (19,0,11).
                this.previewBlockRegion.addBlock(x + cellWorldPos.method_10263(), y + cellWorldPos.method_10264(), z + cellWorldPos.method_10260(), block);
            });
        }

        // The preview draws at half the slider opacity, so the default 0.7 gives 0.35.
        this.previewBlockRegion.render(renderContext, class_243.field_1353, this.opacity[0] * 0.5f, 0.0f);
    }

    /**
     * Renders all placed modules (combining their block regions)
     */
    private void renderPlacedModules(AxiomWorldRenderContext renderContext) {
        // create a combined region for all modules
        ChunkedBlockRegion combinedRegion = new ChunkedBlockRegion();

        // iterate through all offset cells (tiles) and render their modules
        for (Map.Entry<Long, PolyCell> entry : this.grid.getOffsetCells().entrySet()) {
            // Only offset cells carry modules; main cells just record filled or empty.
            PolyCell cell = entry.getValue();
            PolyModule module = cell.getModule();

            // Cells without a module or blueprint are skipped, and so are modules whose
            // getBlockRegion returns null.
            if (module != null && module.hasBlueprint()) {
                ChunkedBlockRegion moduleRegion = module.getBlockRegion();

                if (moduleRegion != null) {
                    // calculate world position for this offset cell (tile)
                    class_2338 cellWorldPos = this.grid.offsetCellToWorld(cell.getCellX(), cell.getCellY(), cell.getCellZ());

                    // apply placement offset from module definition
                    int[] offset = module.getPlacementOffset();

                    // copy blocks from module region to combined region
                    moduleRegion.forEachEntry((x, y, z, block) -> {
                        // Each block is shifted first by the module's placement offset and then by
                        // the offset cell's world position; local (0,0,0) with offset (1,0,1) in a
                        // cell at (4,0,4) lands at (5,0,5).
                        combinedRegion.addBlock(
                            x + offset[0] + cellWorldPos.method_10263(),
                            y + offset[1] + cellWorldPos.method_10264(),
                            z + offset[2] + cellWorldPos.method_10260(),
                            block
                        );
                    });
                }
            }
        }

        // render the combined region
        if (!combinedRegion.isEmpty()) {
            // The combined region is rebuilt from scratch every frame and drawn at full slider
            // opacity, unlike the halved preview.
            combinedRegion.render(renderContext, class_243.field_1353, this.opacity[0], 0.0f);
        }
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("dbtools: Poly Tool");

        DBToolsImGuiHelper.setupBorder();
        // Writes the dragged value straight into opacity[0].
        ImGui.sliderFloat("Render Opacity", this.opacity, 0.0f, 1.0f);
        // The checkbox is given the current value and returns true when clicked, so the field is
        // flipped here by hand.
        if (ImGui.checkbox("Show Cell Outlines", this.showCellOutlines)) {
            this.showCellOutlines = !this.showCellOutlines;
        }
        if (ImGui.checkbox("Show Filled Cells", this.showFilledCells)) {
            this.showFilledCells = !this.showFilledCells;
        }
        DBToolsImGuiHelper.finishBorder();

        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Debug Grid Size");
        // The entered value is written into gridDebugSize.
        ImGuiHelper.inputInt("Grid Size", this.gridDebugSize);
        DBToolsImGuiHelper.finishBorder();

        // module selection UI
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Module Selection");

        if (this.selectedBlueprint == null) {
            if (ImGui.button("Select Blueprint", ImGui.calcItemWidth(), 0.0f)) {
                // Selection is asynchronous: the browser later calls onBlueprintSelected, which
                // may reject the blueprint.
                BlueprintBrowserWindow.open(this::onBlueprintSelected, false);
            }
        } else {
            ImGui.text("Selected: " + this.selectedBlueprint.header().name());

            if (ImGui.button("Clear Selection", ImGui.calcItemWidth(), 0.0f)) {
                clearSelection();
            }

            ImGui.separator();

            // rotation controls
            if (ImGui.button("Rotate (R)")) {
                // Wraps from 3 back to 0, the same step rotateAction takes.
                this.placementRotation = (this.placementRotation + 1) % 4;
            }
            ImGui.sameLine();
            ImGui.text("Rotation: " + (this.placementRotation * 90) + " deg");

            // flip controls
            if (ImGui.button("Flip X")) {
                this.placementFlipX = !this.placementFlipX;
            }
            ImGui.sameLine();
            if (ImGui.button("Flip Z")) {
                this.placementFlipZ = !this.placementFlipZ;
            }
        }
        DBToolsImGuiHelper.finishBorder();

        // display current module configuration if selected
        if (this.selectedModuleDefinition != null) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Socket Configuration");

            // Lists the socket string for every face of the definition created at selection time.
            for (PolyCellFace face : PolyCellFace.values()) {
                String socket = this.selectedModuleDefinition.getSocket(face);
                ImGui.text(face.name() + ": " + socket);
            }
            DBToolsImGuiHelper.finishBorder();
        }

        // grid information
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Grid Info");
        ImGui.text("Cell Size: " + this.grid.getCellSize() + " blocks");
        // Fixed text, not read from the grid.
        ImGui.text("Offset Amount: 4 blocks");
        ImGui.text("Origin: " + grid.getOrigin().method_23854());
        ImGui.text("Filled Main Cells: " + this.grid.getFilledMainCellCount());
        ImGui.text("Offset Cells (tiles): " + this.grid.getOffsetCells().size());

        if (this.hoveredCell != null) {
            ImGui.text("Hovered Cell: " + this.hoveredCell[0] + ", " + this.hoveredCell[1] + ", " + this.hoveredCell[2]);
            // Reports the main-cell state only; offset cells are not shown here.
            boolean isFilled = this.grid.isMainCellFilled(this.hoveredCell[0], this.hoveredCell[1], this.hoveredCell[2]);
            ImGui.text("Cell State: " + (isFilled ? "FILLED" : "EMPTY"));
        }

        // Empties the grid but leaves the blueprint selection and transforms in place.
        if (ImGui.button("Clear All Cells", ImGui.calcItemWidth(), 0.0f)) {
            this.grid.clear();
        }
        DBToolsImGuiHelper.finishBorder();

        // asset registry info
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Asset Registry");
        // Shows how many definitions the registry holds and whether initialize() completed.
        ImGui.text("Loaded Assets: " + this.assetRegistry.getDefinitions().size());
        ImGui.text("Status: " + (this.assetRegistry.isInitialized() ? "Ready" : "Not Initialized"));
        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Called when a blueprint is selected from the browser
     *
     * @param blueprint The selected blueprint
     * @return true if the blueprint was accepted
     */
    private boolean onBlueprintSelected(Blueprint blueprint) {
        // only accept if poly tool is currently active
        if (!ToolManager.isToolActive() || !(ToolManager.getCurrentTool() instanceof PolyTool)) {
            // Returning false rejects the choice when another tool, or no tool, is active by the
            // time the browser calls back.
            return false;
        }

        this.selectedBlueprint = blueprint;
        // The transformed regions are built from the clipboard object's block region and block
        // entities, and getBlocks later applies rotation and flip to them.
        this.selectedClipboardObject = new ClipboardObject.FromBlueprint(blueprint);
        this.selectedTransformedRegions = new TransformedBlockRegions(
            this.selectedClipboardObject.blockRegion(),
            this.selectedClipboardObject.blockEntities()
        );

        // create a module definition from the blueprint
        this.selectedModuleDefinition = PolyModuleDefinition.createDefault(blueprint.header().name());
        // A fresh default definition is made on every selection, named after the blueprint header.
        this.selectedModuleDefinition.setBlueprint(blueprint);

        // True tells the browser the blueprint was accepted.
        return true;
    }

    /**
     * Clears the current module selection
     */
    private void clearSelection() {
        // Rotation and flips are reset as well, so the next blueprint starts untransformed.
        this.selectedBlueprint = null;
        this.selectedClipboardObject = null;
        this.selectedTransformedRegions = null;
        this.selectedModuleDefinition = null;
        this.placementRotation = 0;
        this.placementFlipX = false;
        this.placementFlipZ = false;
        this.previewBlockRegion.clear();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object metadata) {
        // Unlisted actions return NOT_HANDLED so other handlers can process them.
        return switch (action) {
            case RIGHT_MOUSE -> placeModule();
            case LEFT_MOUSE -> removeModule();
            case ROTATE_PLACEMENT -> rotateAction();
            case FLIP_PLACEMENT -> flipAction();
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    /**
     * Places a module at the hovered cell position
     *
     * @return ActionResult indicating success/failure
     */
    private UserAction.ActionResult placeModule() {
        // Without a hovered cell the click is passed on rather than consumed.
        if (hoveredCell == null) {
            return UserAction.ActionResult.NOT_HANDLED;
        }

        // Filling an already filled cell is still consumed and still recomputes its neighbours.
        grid.setMainCellFilled(hoveredCell[0], hoveredCell[1], hoveredCell[2], true);
        // Must run after the fill so the corner configurations see the new state.
        updateAffectedOffsetCells(hoveredCell[0], hoveredCell[1], hoveredCell[2]);

        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Removes a module at the hovered cell position
     *
     * @return ActionResult indicating success/failure
     */
    private UserAction.ActionResult removeModule() {
        if (hoveredCell == null) {
            return UserAction.ActionResult.NOT_HANDLED;
        }

        // toggle the cell off
        if (grid.isMainCellFilled(hoveredCell[0], hoveredCell[1], hoveredCell[2])) {
            // The cell is emptied before its neighbours are recomputed, so their configurations
            // drop this corner.
            grid.setMainCellFilled(hoveredCell[0], hoveredCell[1], hoveredCell[2], false);
            updateAffectedOffsetCells(hoveredCell[0], hoveredCell[1], hoveredCell[2]);
        } else {
            // Clicking an empty cell is not consumed.
            return UserAction.ActionResult.NOT_HANDLED;
        }

        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Updates all offset cells affected by a main cell change
     *
     * @param mainCellX the main cell x coordinate that changed
     * @param mainCellY the main cell y coordinate that changed
     * @param mainCellZ the main cell z coordinate that changed
     */
    private void updateAffectedOffsetCells(int mainCellX, int mainCellY, int mainCellZ) {
        // getAffectedOffsetCells returns coordinate triples, each read as x, y, z below.
        int[][] affectedCells = this.grid.getAffectedOffsetCells(mainCellX, mainCellY, mainCellZ);

        for (int[] offsetCell : affectedCells) {
            int ox = offsetCell[0];
            int oy = offsetCell[1];
            int oz = offsetCell[2];

            // calculate corner configuration
            int cornerConfig = this.grid.calculateCornerConfig(ox, oy, oz);

            // Zero means none of the offset cell's corners are filled, so the tile is dropped.
            if (cornerConfig == 0) {
                // no corners filled, remove if exists
                this.grid.removeOffsetCell(ox, oy, oz);
            } else {
                // create module for this configuration
                PolyModule module = this.assetRegistry.createModuleForConfiguration(cornerConfig);
                // If the registry has no module for this configuration, any existing offset cell
                // at that spot keeps its old module.
                if (module != null) {
                    this.grid.setOffsetCell(ox, oy, oz, module);
                }
            }
        }
    }

    /**
     * Rotates the current placement preview
     *
     * @return ActionResult indicating success
     */
    private UserAction.ActionResult rotateAction() {
        // Same step as the Rotate button: 0, 1, 2, 3, then back to 0.
        this.placementRotation = (this.placementRotation + 1) % 4;
        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Flips the current placement preview
     *
     * @return ActionResult indicating success
     */
    private UserAction.ActionResult flipAction() {
        // The axis with the larger horizontal look component is flipped; a look of (0.8, y, 0.3)
        // flips X, and equal magnitudes flip Z. With no look direction nothing changes, but the
        // action is still consumed.
        class_243 lookDirection = Tool.getLookDirection();
        if (lookDirection != null) {
            if (Math.abs(lookDirection.field_1352) > Math.abs(lookDirection.field_1350)) {
                this.placementFlipX = !this.placementFlipX;
            } else {
                this.placementFlipZ = !this.placementFlipZ;
            }
        }
        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Performs a raycast to find the block the player is looking at
     *
     * @return RaycastResult or null if no block is hit
     */
    private RayCaster.RaycastResult getHitResult() {
        // Any missing piece of context makes the raycast return null, which clears hoveredCell.
        class_1937 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }

        class_1297 camera = class_310.method_1551().method_1560();
        if (camera == null) {
            return null;
        }

        class_243 view = Tool.getLookDirection();
        if (view == null) {
            return null;
        }

        class_243 start = camera.method_5836(1.0f);
        // Fluids are included only when both method_5799 and method_5771 return false for the
        // camera entity.
        boolean includeFluids = !camera.method_5799() && !camera.method_5771();

        // The ray starts at the camera entity's method_5836(1.0f) position and follows the look
        // direction.
        return RayCaster.raycast(level, start, view, false, includeFluids);
    }

    @Override
    public String name() {
        // Matches the header text drawn at the top of the options panel.
        return "dbtools: Poly Tool";
    }

    /**
     * Empty, so no options or grid contents are saved with the tool settings.
     */
    @Override
    public void writeSettings(class_2487 compoundTag) {
    }

    /**
     * Empty, so the fields keep their constructor defaults.
     */
    @Override
    public void loadSettings(class_2487 compoundTag) {
    }

    @Override
    public String keybindId() {
        // An empty id is returned, not null.
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        // Both permissions are required together.
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }

    @Override
    public char iconChar() {
        return this.iconChar;
    }

    /**
     * Gets the internal grid for external access
     *
     * @return the PolyGrid instance
     */
    public PolyGrid getGrid() {
        // Returns the live grid, so changes made through it show up in the next render and in
        // later corner calculations.
        return this.grid;
    }
}
