/*
 * Builds a modular house prototype in the editor from a theme's wall pattern tiles and keeps its
 * block preview, move gizmo, settings panel and undo history in step. calculateBlocks works out
 * the house's dimensions from tile counts times the tile sizes read from the theme. It then lays
 * an optional foundation, the outer walls, any per-tile wall overrides, the roof, the floor and
 * ceiling, and the interior into calculatedBlocks, all in local coordinates. pasteInto shifts that
 * result by the current position into chunkedBlockRegion, so moving the house only re-pastes and
 * never rebuilds. detectWallTileHit maps a world block back to a wall tile key, and
 * setWallPatternOverride stores which theme pattern replaces that tile, which feeds the next
 * rebuild.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse;

import com.meltelor.dbtools.client.PrototypeTool.History.Entry.MoveObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PropertyChangeEntry;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.InnerFloorCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.ObjectCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.OuterWallObjectCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.HouseRoofType;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.PatternRegion;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImInt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public class ModularHouse extends PrototypeObject {

    /**
     * Number of pattern tiles along each axis. The setters and sliders clamp these to at least 1,
     * so every dimension spans at least one tile.
     */
    private int wallCountX, wallCountY, wallCountZ;
    private boolean hasFoundation;
    private int foundationCountY;
    /**
     * The roof type decides three things: whether rotate has any effect, whether a hollow house
     * still gets its floor and ceiling, and which hollow shell calculateHollow uses.
     */
    private HouseRoofType houseRoofType;
    private int steppedGableType;
    private class_2350.class_2351 roofOrientation;
    /**
     * Maps a wall tile key to an index into the theme's wallPatterns list. An absent key means the
     * base pattern, and applyWallTileOverrides skips index 0 and out-of-range indices.
     */
    private Map<WallTileKey, Integer> wallPatternOverrides;

    /**
     * Set while a slider is being dragged, so that the value before the drag is captured only once
     * and a whole drag becomes a single undo entry.
     */
    private boolean sliderXActive = false, sliderYActive = false, sliderZActive = false;
    private boolean sliderFoundationActive = false;
    /**
     * Values held from the start of the current slider drag. They become the "old" side of the
     * history entry pushed on release.
     */
    private int oldWallCountX, oldWallCountY, oldWallCountZ, oldFoundationCountY;

    public ModularHouse(int[] position, PrototypeTool protoTypeTool, ThemeType theme,
                        int wallCountX, int wallCountY, int wallCountZ,
                        HouseRoofType houseRoofType, int steppedGableType,
                        class_2350.class_2351 roofOrientation,
                        boolean hasFoundation, int foundationCountY,
                        boolean hollowRegion,
                        java.util.Map<WallTileKey, Integer> wallPatternOverrides) {
        // Copies the values into the inherited position array rather than keeping the caller's
        // array, so later edits by the caller do not move the house.
        System.arraycopy(position, 0, this.position, 0, position.length);
        this.protoTypeTool = protoTypeTool;
        this.theme = theme;
        this.wallCountX = wallCountX;
        this.wallCountY = wallCountY;
        this.wallCountZ = wallCountZ;
        this.houseRoofType = houseRoofType;
        this.steppedGableType = steppedGableType;
        this.roofOrientation = roofOrientation;
        this.hasFoundation = hasFoundation;
        this.foundationCountY = foundationCountY;
        this.hollowRegion = hollowRegion;
        this.wallPatternOverrides = wallPatternOverrides;
        // chunkedBlockRegion holds the world-space preview and calculatedBlocks holds the
        // local-space result. Both must exist before calculateBlocks runs.
        this.chunkedBlockRegion = new ChunkedBlockRegion();
        this.calculatedBlocks = new ChunkedBlockRegion();

        // Must come before calculateBlocks, which returns early while mainMoveGizmo is null and
        // would otherwise leave the regions empty.
        setupGizmos();
        calculateBlocks();
    }

    public ModularHouse(int[] position, PrototypeTool protoTypeTool, boolean hollowRegion) {
        // Defaults are a bricks theme, a 4×4×4 tile house, a stepped gable roof with stepped type
        // 0, no foundation (one layer if enabled later) and no wall overrides.
        this(position, protoTypeTool, ThemeType.BRICKS, 4, 4, 4, HouseRoofType.STEPPED_GABLE, 0,
                class_2350.class_2351.field_11048, false, 1, hollowRegion, new HashMap<>());
    }

    public void setupGizmos() {
        // The gizmo sits at the centre of the origin block, hence the half-block offset on each
        // axis. Scaling is off because size comes only from the tile counts.
        mainMoveGizmo = new Gizmo(new class_243(position[0] + .5, position[1] + .5, position[2] + .5));
        mainMoveGizmo.enableAxes = true;
        mainMoveGizmo.enableScale = false;
    }

    /**
     * Returns {sizeX, sizeY, sizeZ} for one wall tile. X and Y come from the front variant (index
     * 0) and Z from the mirrored side variant (index 1). A missing pattern or empty variant falls
     * back to 4 on every axis.
     */
    private int[] getWallPatternTileSizes() {
        PatternRegion wallPattern = theme.getConfig().fullWallPattern();
        if (wallPattern == null) return new int[]{4, 4, 4};
        ChunkedBlockRegion frontRegion = wallPattern.transformedBlockRegions().getBlocks(0, false, false);
        ChunkedBlockRegion sideRegion = wallPattern.transformedBlockRegions().getBlocks(1, true, false);
        if (frontRegion.min() == null || frontRegion.max() == null || sideRegion.min() == null || sideRegion.max() == null) {
            return new int[]{4, 4, 4};
        }
        // Bounds are inclusive, so the extent is max minus min plus one. For example, min 0 and
        // max 3 gives 4.
        int sizeX = frontRegion.max().method_10263() - frontRegion.min().method_10263() + 1;
        int sizeY = frontRegion.max().method_10264() - frontRegion.min().method_10264() + 1;
        int sizeZ = sideRegion.max().method_10260() - sideRegion.min().method_10260() + 1;
        return new int[]{sizeX, sizeY, sizeZ};
    }

    @Override
    public void calculateBlocks() {
        // Guards against a call before setupGizmos, which can happen through setters reached
        // during construction.
        if (mainMoveGizmo == null) {
            return;
        }
        // Cleared before every rebuild, so blocks from a larger previous size or another roof do
        // not linger.
        calculatedBlocks.clear();

        int[] tileSizes = getWallPatternTileSizes();
        int patternSizeX = tileSizes[0];
        int patternSizeY = tileSizes[1];
        int patternSizeZ = tileSizes[2];

        // Example with 4×4×4 tiles, 4 wall tiles on each axis and one foundation layer: totalX 16,
        // houseH 16, totalZ 16, foundH 4, houseBase 4, houseTop 19, and size becomes {16, 20, 16}.
        int totalX = wallCountX * patternSizeX;
        int houseH = wallCountY * patternSizeY;
        int totalZ = wallCountZ * patternSizeZ;
        // A disabled foundation adds no height, even if foundationCountY is still set from
        // earlier.
        int foundH = hasFoundation ? foundationCountY * patternSizeY : 0;

        int houseBase = foundH;
        int houseTop = houseBase + houseH - 1;

        // size is written here and read later by calculateHollow and detectWallTileHit, so both
        // rely on a rebuild having happened after the last change to the counts.
        size[0] = totalX;
        size[1] = foundH + houseH;
        size[2] = totalZ;

        // The foundation is a ring of the same wall patterns that occupies local y from 0 to
        // foundH - 1, directly below houseBase.
        if (hasFoundation && foundH > 0) {
            OuterWallObjectCalculation.outerWalls(calculatedBlocks, theme.getConfig().fullWallPattern(), theme.getConfig().fullWallEdgePattern(),
                    new int[]{0, 0, 0}, new int[]{0, 0, 0}, 0, 0, 0, totalX - 1, foundH - 1, totalZ - 1
            );
        }

        OuterWallObjectCalculation.outerWalls(calculatedBlocks, theme.getConfig().fullWallPattern(), theme.getConfig().fullWallEdgePattern(),
                new int[]{0, 0, 0}, new int[]{0, 0, 0}, 0, houseBase, 0, totalX - 1, houseTop, totalZ - 1
        );

        // Overrides are applied after the base walls and before the roof. They carve into and
        // repaint the finished wall tiles, and the roof can still overwrite the top of the walls
        // afterwards.
        applyWallTileOverrides(calculatedBlocks, houseBase, totalX, totalZ);

        ObjectCalculation.roof(calculatedBlocks, theme, steppedGableType, houseRoofType, roofOrientation, 0, houseBase, 0, totalX - 1, houseTop, totalZ - 1);
        // A solid house always gets its floor and ceiling. A hollow house keeps them only for the
        // flat-topped or walled roof types, matching the shorter hollow shell that calculateHollow
        // uses for those same types.
        if (!hollowRegion || houseRoofType == HouseRoofType.FLAT || houseRoofType == HouseRoofType.SLABBED || houseRoofType == HouseRoofType.TOWER || houseRoofType == HouseRoofType.WALL_PATTERN || houseRoofType == HouseRoofType.WALLED) {
            ObjectCalculation.calcFloorCeiling(calculatedBlocks, theme, 0, houseBase, 0, totalX - 1, houseTop, totalZ - 1);
        }

        // The interior is inset by one block on each side and one layer at top and bottom, so the
        // outer shell stays intact.
        if (!hollowRegion) {
            InnerFloorCalculation.innerFloor(theme, calculatedBlocks, 1, houseBase + 1, 1, totalX - 2, houseTop - 1, totalZ - 2, new int[]{0, 0, 0}, new int[]{0, 0, 0});
        }

        // Refreshes the world-space copy at the current position and flags the tool to redraw.
        pasteInto(calculatedBlocks, chunkedBlockRegion);
        markPrototypeToolDirty();
    }

    @Override
    protected void pasteInto(ChunkedBlockRegion source, ChunkedBlockRegion target) {
        // The target is always emptied first. If the source is empty, the target stays empty
        // rather than keeping old blocks.
        target.clear();
        if (source.min() == null) return;
        source.forEachEntry((x, y, z, state) -> {
            target.addBlock(x + position[0], y + position[1], z + position[2], (class_2680) state);
        });
    }

    /**
     * Builds, in world coordinates, the blocks this house would occupy when treated as hollow. The
     * result combines a hollow box for the walls, a hollow roof and, if present, a hollow
     * foundation box. It uses the size computed by the last calculateBlocks together with the
     * current tile height.
     */
    public ChunkedBlockRegion calculateHollow() {
        ChunkedBlockRegion hollowResult = new ChunkedBlockRegion();

        int totalX = (int) size[0];
        int totalZ = (int) size[2];
        int[] tileSizes = getWallPatternTileSizes();
        int patternSizeY = tileSizes[1];
        int houseH = wallCountY * patternSizeY;
        int foundH = hasFoundation ? foundationCountY * patternSizeY : 0;
        int houseBase = foundH;
        int houseTop = houseBase + houseH - 1;

        ChunkedBlockRegion tempRect = new ChunkedBlockRegion();
        // For the flat-topped or walled roof types, the wall box spans from just above the floor at
        // houseBase to just under the ceiling at houseTop; otherwise it runs from houseBase into the roof.
        if (houseRoofType == HouseRoofType.FLAT || houseRoofType == HouseRoofType.SLABBED || houseRoofType == HouseRoofType.TOWER || houseRoofType == HouseRoofType.WALL_PATTERN || houseRoofType == HouseRoofType.WALLED) {
            ObjectCalculation.hollowRectangle(tempRect, 0, houseBase + 1, 0, totalX - 1, houseTop - 1, totalZ - 1);
        } else {
            ObjectCalculation.hollowRectangle(tempRect, 0, houseBase, 0, totalX - 1, houseBase + houseH, totalZ - 1);
        }
        // Each part is built in its own local region and then shifted by position, the same
        // translation that pasteInto applies.
        tempRect.forEachEntry((x, y, z, state) -> { hollowResult.addBlock(x + position[0], y + position[1], z + position[2], (class_2680) state); });

        ChunkedBlockRegion tempRoof = new ChunkedBlockRegion();
        ObjectCalculation.hollowRoof(tempRoof, theme, houseRoofType, roofOrientation, 0, houseBase, 0, totalX - 1, houseTop, totalZ - 1);
        tempRoof.forEachEntry((x, y, z, state) -> { hollowResult.addBlock(x + position[0], y + position[1], z + position[2], (class_2680) state); });

        // The foundation box spans local y from 0 to foundH - 1, mirroring the foundation walls
        // drawn by calculateBlocks.
        if (hasFoundation && foundH > 0) {
            ChunkedBlockRegion tempFound = new ChunkedBlockRegion();
            ObjectCalculation.hollowRectangle(tempFound, 0, 0, 0, totalX - 1, foundH - 1, totalZ - 1);
            tempFound.forEachEntry((x, y, z, state) -> { hollowResult.addBlock(x + position[0], y + position[1], z + position[2], (class_2680) state); });
        }

        return hollowResult;
    }

    /**
     * Copies the gizmo's dragged target block into position. The caller then re-pastes the blocks.
     */
    @Override
    protected void updateGizmoState() {
        position[0] = mainMoveGizmo.getTargetPosition().method_10263();
        position[1] = mainMoveGizmo.getTargetPosition().method_10264();
        position[2] = mainMoveGizmo.getTargetPosition().method_10260();
    }

    /**
     * Used when position changes from outside, for example an undo. The gizmo is moved to the new
     * position and the blocks are rebuilt there.
     */
    @Override
    protected void updateGizmosFromPositionSize() {
        mainMoveGizmo.moveTo(new class_2338(position[0], position[1], position[2]));
        calculateBlocks();
    }

    /**
     * On a left click, a grabbed axis keeps the interaction going. Clicking the gizmo while its
     * axes are hidden re-enables them and consumes the click. Any other click hides the axes,
     * which also marks the house as unselected through isSelected.
     */
    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        switch (action) {
            case LEFT_MOUSE:
                if (mainMoveGizmo.enableAxes && mainMoveGizmo.leftClick()) return UserAction.ActionResult.USED_CONT;
                if (!mainMoveGizmo.enableAxes && mainMoveGizmo.leftClick()) { mainMoveGizmo.enableAxes = true; return UserAction.ActionResult.USED_STOP; }
                mainMoveGizmo.enableAxes = false;
                break;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * Drag handling: the position is recorded when the mouse is pressed, the house follows the
     * gizmo each frame, and a single move entry is pushed to history when the mouse is released.
     */
    @Override
    public void renderSelected(class_243 lookDirection, boolean isLeftDown, boolean isCtrlDown, boolean showGizmo, AxiomWorldRenderContext rc) {
        // The target is captured before update, so any change made during this frame can be
        // detected by comparing against it.
        class_2338 oldPos = mainMoveGizmo.getTargetPosition();

        // The position is only snapshotted while no drag is in progress. This keeps the pre-drag
        // position for the history entry instead of overwriting it every frame the button is held.
        if (isLeftDown && !changingPosition) System.arraycopy(getPosition(), 0, oldPosition, 0, oldPosition.length);

        mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, isCtrlDown, showGizmo);
        // For each axis, flags whether the render context's position lies beyond the gizmo target
        // on that axis.
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(), rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(), rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());

        // A move only re-pastes the existing local blocks at the new offset. It does not
        // recalculate the house, which keeps dragging cheap.
        if (!mainMoveGizmo.getTargetPosition().equals(oldPos)) {
            changingPosition = true;
            updateGizmoState();
            pasteInto(calculatedBlocks, chunkedBlockRegion);
            markPrototypeToolDirty();
        }
        // Releasing after a drag records one undo step from oldPosition to position. Clicking
        // without moving pushes nothing because changingPosition was never set.
        if (!isLeftDown && changingPosition) {
            protoTypeTool.history.pushEntry(new MoveObjectEntry(this, oldPosition, position));
            changingPosition = false;
        }

        // The gizmo stays drawn while grabbed, even if showGizmo turns false mid-drag.
        if (showGizmo || mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, isCtrlDown);
    }

    /**
     * Keeps the gizmo's interaction state updated while the house is not selected, but draws it
     * only while it is grabbed.
     */
    @Override
    public void renderDeselected(class_243 lookDirection, boolean isLeftDown, boolean isCtrlDown, boolean showGizmo, AxiomWorldRenderContext rc) {
        mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, isCtrlDown, showGizmo);
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(), rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(), rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());
        if (mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, isCtrlDown);
    }

    @Override public boolean isGizmoHovered() { return mainMoveGizmo.isHovered(); }

    @Override public void select() { mainMoveGizmo.enableAxes = true; }
    /**
     * Hides the axes and, if the tool currently has this house selected, clears the tool's
     * selection as well.
     */
    @Override public void deselect() {
        mainMoveGizmo.enableAxes = false;
        if(protoTypeTool.currentlySelected == this) {
            protoTypeTool.deselect();
        }
    }
    /**
     * Selection has no separate flag. It is read from whether the gizmo's axes are enabled, so
     * select, deselect and callAction all change it through enableAxes.
     */
    @Override public boolean isSelected() { return mainMoveGizmo.enableAxes; }

    @Override
    public void rotate() {
        // Only the gable-style and angled roofs have a direction. For these, rotate swaps
        // roofOrientation between the two values and rebuilds. Any other roof type ignores rotate.
        if (houseRoofType == HouseRoofType.STEPPED_GABLE || houseRoofType == HouseRoofType.GABLE || houseRoofType == HouseRoofType.THICK_GABLE || houseRoofType == HouseRoofType.LOW_ANGLE || houseRoofType == HouseRoofType.HIGH_ANGLE) {
            roofOrientation = roofOrientation == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051 : class_2350.class_2351.field_11048;
            calculateBlocks();
        }
    }

    @Override public void flip(class_2350.class_2351 axis) { }

    @Override
    public ModularHouse copy() {
        // Clones position and the override map so that edits to the copy do not reach the
        // original. The copy gets a new id unless copySameId overwrites it.
        return new ModularHouse(position.clone(), protoTypeTool, theme, wallCountX, wallCountY, wallCountZ, houseRoofType, steppedGableType, roofOrientation, hasFoundation, foundationCountY, hollowRegion, new java.util.HashMap<>(wallPatternOverrides));
    }

    @Override
    public ModularHouse copySameId() {
        ModularHouse copy = copy();
        copy.id = this.id;
        return copy;
    }

    @Override
    public void displayImguiOptions() {
        // The ID scope keeps this panel's widget labels from clashing with other objects' panels.
        ImGui.pushID("ModularHouse");
        // Collects every edit made this frame so the house is rebuilt at most once, at the end of
        // the panel.
        boolean changed = false;

        int[] houseType = {getHouseTypeInt()};
        int[] roofTypeInt = {getRoofTypeInt()};
        ImInt steppedGableTypeImInt = new ImInt(steppedGableType);

        // The history entry is pushed before the setter runs, so its old value is still the
        // current theme.
        if (ImGuiHelper.combo("Theme", houseType, ThemeType.getDisplayNames())) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, getHouseTypeInt(), houseType[0], this::setHouseTypeInt));
            setHouseTypeInt(houseType[0]); changed = true;
        }
        if (ImGuiHelper.combo("Roof Type", roofTypeInt, HouseRoofType.getDisplayNames())) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, getRoofTypeInt(), roofTypeInt[0], this::setRoofTypeInt));
            setRoofTypeInt(roofTypeInt[0]); changed = true;
        }

        // Reads the freshly chosen roof index, so the stepped options appear in the same frame the
        // roof type is switched to STEPPED_GABLE.
        if (HouseRoofType.values()[roofTypeInt[0]] == HouseRoofType.STEPPED_GABLE) {
            DBToolsImGuiHelper.setupBorder();
            ImGui.text("Stepped Roof Types");
            // Each radio button records the change from the current steppedGableType to the
            // selected value 0, 1 or 2 and then applies it.
            if (ImGui.radioButton("Slabs", steppedGableTypeImInt, 0)) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, steppedGableType, steppedGableTypeImInt.get(), this::setSteppedGableType)); setSteppedGableType(steppedGableTypeImInt.get()); changed = true; }
            if (ImGui.radioButton("Stairs", steppedGableTypeImInt, 1)) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, steppedGableType, steppedGableTypeImInt.get(), this::setSteppedGableType)); setSteppedGableType(steppedGableTypeImInt.get()); changed = true; }
            if (ImGui.radioButton("Full", steppedGableTypeImInt, 2)) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, steppedGableType, steppedGableTypeImInt.get(), this::setSteppedGableType)); setSteppedGableType(steppedGableTypeImInt.get()); changed = true; }
            DBToolsImGuiHelper.finishBorder();
        }

        ImGuiHelper.separatorWithText("Wall Settings");

        int[] wallCountXArr = {wallCountX};
        // During a drag the field is written directly, without the setter, so no history entry is
        // pushed per frame. The value before the drag is stored once on the first change.
        if (ImGui.sliderInt("Patterns (X)", wallCountXArr, 1, 20)) { if (!sliderXActive) { oldWallCountX = wallCountX; sliderXActive = true; } wallCountX = Math.max(1, wallCountXArr[0]); changed = true; }
        // When the slider is released after an edit, a single entry from the pre-drag count to the
        // final count is pushed. The same pattern repeats for the Y, Z and foundation sliders
        // below.
        if (ImGui.isItemDeactivatedAfterEdit() && sliderXActive) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldWallCountX, wallCountX, this::setWallCountX)); sliderXActive = false; }

        int[] wallCountYArr = {wallCountY};
        if (ImGui.sliderInt(AxiomI18n.get("axiom.tool.shape.height") + " (Y)", wallCountYArr, 1, 20)) { if (!sliderYActive) { oldWallCountY = wallCountY; sliderYActive = true; } wallCountY = Math.max(1, wallCountYArr[0]); changed = true; }
        if (ImGui.isItemDeactivatedAfterEdit() && sliderYActive) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldWallCountY, wallCountY, this::setWallCountY)); sliderYActive = false; }

        int[] wallCountZArr = {wallCountZ};
        if (ImGui.sliderInt("Patterns (Z)", wallCountZArr, 1, 20)) { if (!sliderZActive) { oldWallCountZ = wallCountZ; sliderZActive = true; } wallCountZ = Math.max(1, wallCountZArr[0]); changed = true; }
        if (ImGui.isItemDeactivatedAfterEdit() && sliderZActive) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldWallCountZ, wallCountZ, this::setWallCountZ)); sliderZActive = false; }

        ImGuiHelper.separatorWithText("Foundation");

        // The foundation checkbox toggles the field directly and triggers a rebuild. Its slider
        // only appears while the foundation is enabled.
        if (ImGui.checkbox("Has Foundation", hasFoundation)) { hasFoundation = !hasFoundation; changed = true; }
        if (hasFoundation) {
            int[] foundCountArr = {foundationCountY};
            if (ImGui.sliderInt("Foundation Layers (Y)", foundCountArr, 1, 10)) { if (!sliderFoundationActive) { oldFoundationCountY = foundationCountY; sliderFoundationActive = true; } foundationCountY = Math.max(1, foundCountArr[0]); changed = true; }
            if (ImGui.isItemDeactivatedAfterEdit() && sliderFoundationActive) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldFoundationCountY, foundationCountY, this::setFoundationCountY)); sliderFoundationActive = false; }
        }

        if (ImGui.checkbox("Hollow", hollowRegion)) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, hollowRegion, !hollowRegion, this::setHollowRegion)); hollowRegion = !hollowRegion; changed = true; }

        // A single rebuild covers all the changes made in this frame.
        if (changed) calculateBlocks();

        ImGui.popID();
    }

    /**
     * Replaces individual wall tiles with other patterns from the theme. Tile and depth sizes are
     * measured from the first entry of wallPatterns, the front variant for X, Y and the
     * north–south depth, and the side variant for Z and the east–west depth. If either variant is
     * empty, nothing is applied.
     */
    private void applyWallTileOverrides(ChunkedBlockRegion region, int houseBase, int totalX, int totalZ) {
        if (wallPatternOverrides == null || wallPatternOverrides.isEmpty()) return;
        List<PatternRegion> patterns = theme.getConfig().wallPatterns();
        // Index 0 is treated as the base wall. Overrides name other indices in the same list.
        PatternRegion baseWall = patterns.get(0);
        ChunkedBlockRegion baseV0 = baseWall.transformedBlockRegions().getBlocks(0, false, false);
        ChunkedBlockRegion baseV1 = baseWall.transformedBlockRegions().getBlocks(1, true, false);
        if (baseV0.min() == null || baseV0.max() == null || baseV1.min() == null || baseV1.max() == null) return;
        int tileSizeX = baseV0.max().method_10263() - baseV0.min().method_10263() + 1;
        int tileSizeY = baseV0.max().method_10264() - baseV0.min().method_10264() + 1;
        int tileSizeZ = baseV1.max().method_10260() - baseV1.min().method_10260() + 1;
        // These depths are the thickness of the base front and side walls. They define how deep to
        // clear and which end columns count as corners.
        int baseDepthNS = baseV0.max().method_10260() - baseV0.min().method_10260() + 1;
        int baseDepthEW = baseV1.max().method_10263() - baseV1.min().method_10263() + 1;
        for (var entry : wallPatternOverrides.entrySet()) {
            int idx = entry.getValue();
            // Index 0 means the base pattern, and indices beyond the list are skipped without
            // error.
            if (idx <= 0 || idx >= patterns.size()) continue;
            applyWallTileOverride(region, entry.getKey(), patterns.get(idx), tileSizeX, tileSizeY, tileSizeZ, baseDepthNS, baseDepthEW, houseBase, totalX, totalZ);
        }
    }

    /**
     * For one tile, clears the wall to the deeper of the base and override thicknesses, then
     * writes the override's non-empty blocks. Which variant and mirroring to use depends on the
     * face: NORTH uses variant 0, SOUTH variant 2 mirrored, EAST variant 1 mirrored, WEST variant
     * 3.
     */
    private void applyWallTileOverride(ChunkedBlockRegion region, WallTileKey key, PatternRegion overrideWall,
                                       int tileSizeX, int tileSizeY, int tileSizeZ, int baseDepthNS, int baseDepthEW,
                                       int houseBase, int totalX, int totalZ) {
        WallFace face = key.face();
        int tileAlong = key.tileAlong();
        // Example with tile height 4 and houseBase 4: tileY 1 spans y from 8 to 11.
        int yMin = houseBase + key.tileY() * tileSizeY;
        int yMax = yMin + tileSizeY - 1;
        if (face == WallFace.NORTH || face == WallFace.SOUTH) {
            boolean mirror = (face == WallFace.SOUTH);
            int variantIdx = (face == WallFace.NORTH) ? 0 : 2;
            ChunkedBlockRegion alt = overrideWall.transformedBlockRegions().getBlocks(variantIdx, mirror, false);
            if (alt.min() == null || alt.max() == null) return;
            int altDepth = alt.max().method_10260() - alt.min().method_10260() + 1;
            // Clearing to the larger depth removes base blocks that a thinner override would
            // otherwise leave sticking out.
            int clearDepth = Math.max(baseDepthNS, altDepth);
            // The NORTH face starts at z 0. The SOUTH face is aligned to the far edge, so with
            // totalZ 16 and a depth of 2, clearing starts at z 14.
            int zClear = (face == WallFace.NORTH) ? 0 : totalZ - clearDepth;
            int zAlt = (face == WallFace.NORTH) ? 0 : totalZ - altDepth;
            // Example with tileSizeX 4: tileAlong 2 covers x from 8 to 11.
            int xMin = tileAlong * tileSizeX;
            int xMax = xMin + tileSizeX - 1;
            for (int x = xMin; x <= xMax; x++) {
                // Columns that fall within the side walls' thickness at either end are skipped, so
                // corners keep the base pattern.
                if (x < baseDepthEW || x >= totalX - baseDepthEW) continue;
                for (int y = yMin; y <= yMax; y++) {
                    int ly = y - yMin;
                    int lx = x - xMin;
                    // Each column is cleared first, so that blocks the override leaves empty end
                    // up empty in the wall as well.
                    for (int i = 0; i < clearDepth; i++)
                        region.addBlock(x, y, zClear + i, class_2246.field_10124.method_9564());
                    // lx and ly index into the override tile relative to its own minimum corner,
                    // so the pattern does not have to start at the origin.
                    for (int i = 0; i < altDepth; i++) {
                        class_2680 state = alt.getBlockStateOrAir(alt.min().method_10263() + lx, alt.min().method_10264() + ly, alt.min().method_10260() + i);
                        // Empty cells of the override are not written, which leaves the cleared
                        // blocks from the step above in place.
                        if (!state.method_26215()) region.addBlock(x, y, zAlt + i, state);
                    }
                }
            }
        } else {
            // The same steps as the north–south branch, run along z with depth taken along x.
            boolean mirror = (face == WallFace.EAST);
            int variantIdx = (face == WallFace.EAST) ? 1 : 3;
            ChunkedBlockRegion alt = overrideWall.transformedBlockRegions().getBlocks(variantIdx, mirror, false);
            if (alt.min() == null || alt.max() == null) return;
            int altDepth = alt.max().method_10263() - alt.min().method_10263() + 1;
            int clearDepth = Math.max(baseDepthEW, altDepth);
            // The EAST face starts at x 0, and the WEST face is aligned to the far edge at totalX
            // minus the depth.
            int xClear = (face == WallFace.EAST) ? 0 : totalX - clearDepth;
            int xAlt = (face == WallFace.EAST) ? 0 : totalX - altDepth;
            int zMin = tileAlong * tileSizeZ;
            int zMax = zMin + tileSizeZ - 1;
            for (int z = zMin; z <= zMax; z++) {
                // Here the skipped rows are those within the front and back walls' thickness, so
                // corners again keep the base pattern.
                if (z < baseDepthNS || z >= totalZ - baseDepthNS) continue;
                for (int y = yMin; y <= yMax; y++) {
                    int ly = y - yMin;
                    int lz = z - zMin;
                    for (int i = 0; i < clearDepth; i++)
                        region.addBlock(xClear + i, y, z, class_2246.field_10124.method_9564());
                    for (int i = 0; i < altDepth; i++) {
                        class_2680 state = alt.getBlockStateOrAir(alt.min().method_10263() + i, alt.min().method_10264() + ly, alt.min().method_10260() + lz);
                        if (!state.method_26215()) region.addBlock(xAlt + i, y, z, state);
                    }
                }
            }
        }
    }

    /**
     * Converts a world block into the wall tile key that contains it, or null if the block lies
     * outside the walls, in the foundation or roof, or in a corner. Tile sizes come from the
     * theme's full wall pattern and the house footprint from size.
     */
    public WallTileKey detectWallTileHit(class_2338 worldHitPos) {
        PatternRegion wallPattern = theme.getConfig().fullWallPattern();
        // Without a wall pattern, no tile sizes are known, so no tile can be hit.
        if (wallPattern == null) return null;
        ChunkedBlockRegion frontRegion = wallPattern.transformedBlockRegions().getBlocks(0, false, false);
        ChunkedBlockRegion sideRegion = wallPattern.transformedBlockRegions().getBlocks(1, true, false);
        if (frontRegion.min() == null || frontRegion.max() == null || sideRegion.min() == null || sideRegion.max() == null) return null;
        int tileSizeX = frontRegion.max().method_10263() - frontRegion.min().method_10263() + 1;
        int tileSizeY = frontRegion.max().method_10264() - frontRegion.min().method_10264() + 1;
        int tileSizeZ = sideRegion.max().method_10260() - sideRegion.min().method_10260() + 1;
        int depthNS = frontRegion.max().method_10260() - frontRegion.min().method_10260() + 1;
        int depthEW = sideRegion.max().method_10263() - sideRegion.min().method_10263() + 1;
        int totalX = (int) size[0];
        int totalZ = (int) size[2];
        int foundH = hasFoundation ? foundationCountY * tileSizeY : 0;
        int houseBase = foundH;
        int houseTop = houseBase + wallCountY * tileSizeY - 1;
        // The hit is moved into local coordinates, relative to the house origin.
        int lx = worldHitPos.method_10263() - position[0];
        int ly = worldHitPos.method_10264() - position[1];
        int lz = worldHitPos.method_10260() - position[2];
        // Blocks in the foundation below houseBase or in the roof above houseTop are not wall
        // tiles.
        if (ly < houseBase || ly > houseTop) return null;
        // Example with houseBase 4 and tile height 4: ly 11 gives (11 - 4) / 4 = 1.
        int tileY = (ly - houseBase) / tileSizeY;
        // A face zone is the wall's thickness measured inward from that side of the footprint.
        boolean inNorthZone = lz >= 0 && lz < depthNS;
        boolean inSouthZone = lz >= totalZ - depthNS && lz < totalZ;
        boolean inEastZone = lx >= 0 && lx < depthEW;
        boolean inWestZone = lx >= totalX - depthEW && lx < totalX;
        // Corner blocks belong to two faces and are not assigned to either
        if ((inNorthZone || inSouthZone) && (inEastZone || inWestZone)) return null;
        if (inNorthZone) {
            // Example with tileSizeX 4: lx 9 gives tile 2. The result is clamped to the range 0 to
            // wallCountX - 1, so a hit at the far edge still maps to a valid tile.
            int tileAlong = Math.max(0, Math.min(wallCountX - 1, lx / tileSizeX));
            return new WallTileKey(WallFace.NORTH, tileAlong, tileY);
        }
        if (inSouthZone) {
            int tileAlong = Math.max(0, Math.min(wallCountX - 1, lx / tileSizeX));
            return new WallTileKey(WallFace.SOUTH, tileAlong, tileY);
        }
        if (inEastZone) {
            int tileAlong = Math.max(0, Math.min(wallCountZ - 1, lz / tileSizeZ));
            return new WallTileKey(WallFace.EAST, tileAlong, tileY);
        }
        if (inWestZone) {
            int tileAlong = Math.max(0, Math.min(wallCountZ - 1, lz / tileSizeZ));
            return new WallTileKey(WallFace.WEST, tileAlong, tileY);
        }
        return null;
    }

    /**
     * Returns the roof type's ordinal. The setter indexes values() with this same ordinal, so an
     * index outside that range throws.
     */
    public int getRoofTypeInt() { return HouseRoofType.valueOf(houseRoofType.name()).ordinal(); }
    public void setRoofTypeInt(int type) { this.houseRoofType = HouseRoofType.values()[type]; calculateBlocks(); }

    public int getSteppedGableType() { return steppedGableType; }
    public void setSteppedGableType(int steppedGableType) { this.steppedGableType = steppedGableType; calculateBlocks(); }

    public int getWallCountX() { return wallCountX; }
    /**
     * Clamps to at least 1, so an undo or caller can never produce a zero-width house. The same
     * applies to the other count setters.
     */
    public void setWallCountX(int wallCountX) { this.wallCountX = Math.max(1, wallCountX); calculateBlocks(); }
    public int getWallCountY() { return wallCountY; }
    public void setWallCountY(int wallCountY) { this.wallCountY = Math.max(1, wallCountY); calculateBlocks(); }
    public int getWallCountZ() { return wallCountZ; }
    public void setWallCountZ(int wallCountZ) { this.wallCountZ = Math.max(1, wallCountZ); calculateBlocks(); }

    public int getFoundationCountY() { return foundationCountY; }
    public void setFoundationCountY(int foundationCountY) { this.foundationCountY = Math.max(1, foundationCountY); calculateBlocks(); }

    public boolean isHasFoundation() { return hasFoundation; }

    public HouseRoofType getRoofType() { return houseRoofType; }

    public class_2350.class_2351 getRoofOrientation() { return roofOrientation; }

    /**
     * Returns a copy, so history entries and callers hold snapshots that later edits cannot
     * change.
     */
    public Map<WallTileKey, Integer> getWallPatternOverrides() { return new HashMap<>(wallPatternOverrides); }
    /**
     * Stores a copy of the given map, so the caller's map and this house's map stay independent,
     * and then rebuilds.
     */
    public void setWallPatternOverrides(Map<WallTileKey, Integer> overrides) { this.wallPatternOverrides = new HashMap<>(overrides); calculateBlocks(); }
    /**
     * Setting index 0 removes the key, which is the same as showing the base pattern. Any other
     * index is stored. The undo entry is built from copies taken before and after the change.
     */
    public void setWallPatternOverride(WallTileKey key, int patternIndex) {
        Map<WallTileKey, Integer> oldOverrides = getWallPatternOverrides();
        // The map is mutated in place. oldOverrides was copied beforehand, so it still holds the
        // previous state.
        if (patternIndex == 0) { wallPatternOverrides.remove(key); } else { wallPatternOverrides.put(key, patternIndex); }
        protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldOverrides, getWallPatternOverrides(), this::setWallPatternOverrides));
        calculateBlocks();
    }
}
