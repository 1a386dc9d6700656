/*
 * Builds the prototype tool's default object, a house sized in blocks, from its theme: the theme's
 * wall and wall-edge patterns tiled around the outside (OuterWallObjectCalculation), the inner
 * floor pattern inside (InnerFloorCalculation), and a roof of one HouseRoofType with the floor and
 * ceiling layers (ObjectCalculation). size holds the wall box in blocks (x, height, z). As in Tower
 * and ModularHouse, calculateBlocks builds calculatedBlocks in local coordinates with the origin at
 * the house's lowest corner, and pasteInto shifts them by position into chunkedBlockRegion, so a
 * gizmo drag only re-pastes. A theme, roof or size edit and a drag each push one history entry
 * that rebuilds the house when it is replayed; Hollow, as in the siblings, pushes none.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.House;

import com.meltelor.dbtools.client.PrototypeTool.History.Entry.MoveObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PropertyChangeEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.ResizeObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.InnerFloorCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.ObjectCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.OuterWallObjectCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.HouseRoofType;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeConfig;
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;

/**
 * Selection state is the gizmo's enableAxes flag, as in the sibling objects.
 */
@Environment(EnvType.CLIENT)
public class House extends PrototypeObject {

    private HouseRoofType houseRoofType;
    /**
     * Used by STEPPED_GABLE only: 0 slabs, 1 stairs, 2 full blocks.
     */
    private int steppedGableType;
    /**
     * The axis the roof ridge runs along; rotate switches it between x and z.
     */
    private class_2350.class_2351 roofOrientation;

    public House(int[] position, float[] size, PrototypeTool protoTypeTool, ThemeType theme, HouseRoofType houseRoofType,
                 int steppedGableType, class_2350.class_2351 roofOrientation, boolean hollowRegion) {
        System.arraycopy(position, 0, this.position, 0, position.length);
        System.arraycopy(size, 0, this.size, 0, size.length);
        this.protoTypeTool = protoTypeTool;
        this.theme = theme;
        this.houseRoofType = houseRoofType;
        this.steppedGableType = steppedGableType;
        this.roofOrientation = roofOrientation;
        this.hollowRegion = hollowRegion;
        this.chunkedBlockRegion = new ChunkedBlockRegion();
        this.calculatedBlocks = new ChunkedBlockRegion();
        // Must come before calculateBlocks, which does nothing while mainMoveGizmo is null.
        setupGizmos();
        calculateBlocks();
    }

    /**
     * Defaults: the bricks theme, a 9 x 6 x 7 wall box, a gable roof with its ridge along x.
     */
    public House(int[] position, PrototypeTool protoTypeTool, boolean hollowRegion) {
        this(position, new float[]{9, 6, 7}, protoTypeTool, ThemeType.BRICKS, HouseRoofType.GABLE, 0,
                class_2350.class_2351.field_11048, hollowRegion);
    }

    public void setupGizmos() {
        mainMoveGizmo = new Gizmo(new class_243(position[0] + .5, position[1] + .5, position[2] + .5));
        mainMoveGizmo.enableAxes = true;
        mainMoveGizmo.enableScale = false;
    }

    /**
     * The roof types whose house keeps its floor and ceiling when hollow, as in ModularHouse.
     */
    private boolean isFlatRoof() {
        return houseRoofType == HouseRoofType.FLAT || houseRoofType == HouseRoofType.SLABBED || houseRoofType == HouseRoofType.TOWER
                || houseRoofType == HouseRoofType.WALL_PATTERN || houseRoofType == HouseRoofType.WALLED;
    }

    @Override
    public void calculateBlocks() {
        if (mainMoveGizmo == null) return;
        calculatedBlocks.clear();
        ThemeConfig config = theme.getConfig();
        int maxX = (int) size[0] - 1, maxY = (int) size[1] - 1, maxZ = (int) size[2] - 1;

        OuterWallObjectCalculation.outerWalls(calculatedBlocks, config.fullWallPattern(), config.fullWallEdgePattern(),
                new int[]{0, 0, 0}, new int[]{0, 0, 0}, 0, 0, 0, maxX, maxY, maxZ);

        ObjectCalculation.roof(calculatedBlocks, theme, steppedGableType, houseRoofType, roofOrientation, 0, 0, 0, maxX, maxY, maxZ);
        if (!hollowRegion || isFlatRoof()) {
            ObjectCalculation.calcFloorCeiling(calculatedBlocks, theme, 0, 0, 0, maxX, maxY, maxZ);
        }
        if (!hollowRegion) {
            InnerFloorCalculation.innerFloor(theme, calculatedBlocks, 1, 1, 1, maxX - 1, maxY - 1, maxZ - 1, new int[]{0, 0, 0}, new int[]{0, 0, 0});
        }

        pasteInto(calculatedBlocks, chunkedBlockRegion);
        markPrototypeToolDirty();
    }

    @Override
    protected void pasteInto(ChunkedBlockRegion source, ChunkedBlockRegion target) {
        target.clear();
        if (source.min() == null) return;
        source.forEachEntry((x, y, z, state) -> target.addBlock(x + position[0], y + position[1], z + position[2], state));
    }

    /**
     * The interior as air, in world coordinates: inside the walls between floor and ceiling when
     * the house keeps them, otherwise from the ground layer to the wall top, plus the roof's cavity.
     */
    public ChunkedBlockRegion calculateHollow() {
        int maxX = (int) size[0] - 1, maxY = (int) size[1] - 1, maxZ = (int) size[2] - 1;
        ChunkedBlockRegion local = new ChunkedBlockRegion();
        if (isFlatRoof()) {
            ObjectCalculation.hollowRectangle(local, 0, 1, 0, maxX, maxY - 1, maxZ);
        } else {
            ObjectCalculation.hollowRectangle(local, 0, 0, 0, maxX, maxY, maxZ);
        }
        ObjectCalculation.hollowRoof(local, theme, houseRoofType, roofOrientation, 0, 0, 0, maxX, maxY, maxZ);

        ChunkedBlockRegion hollowResult = new ChunkedBlockRegion();
        local.forEachEntry((x, y, z, state) -> hollowResult.addBlock(x + position[0], y + position[1], z + position[2], state));
        return hollowResult;
    }

    @Override
    protected void updateGizmoState() {
        position[0] = mainMoveGizmo.getTargetPosition().method_10263();
        position[1] = mainMoveGizmo.getTargetPosition().method_10264();
        position[2] = mainMoveGizmo.getTargetPosition().method_10260();
    }

    @Override
    protected void updateGizmosFromPositionSize() {
        mainMoveGizmo.moveTo(new class_2338(position[0], position[1], position[2]));
        calculateBlocks();
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        if (action == UserAction.LEFT_MOUSE) {
            if (mainMoveGizmo.enableAxes && mainMoveGizmo.leftClick()) return UserAction.ActionResult.USED_CONT;
            if (!mainMoveGizmo.enableAxes && mainMoveGizmo.leftClick()) {
                mainMoveGizmo.enableAxes = true;
                return UserAction.ActionResult.USED_STOP;
            }
            mainMoveGizmo.enableAxes = false;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * The house follows the gizmo each frame; one move entry covers the whole drag.
     */
    @Override
    public void renderSelected(class_243 lookDirection, boolean isLeftDown, boolean isCtrlDown, boolean showGizmo, AxiomWorldRenderContext rc) {
        class_2338 oldPos = mainMoveGizmo.getTargetPosition();
        if (isLeftDown && !changingPosition) System.arraycopy(getPosition(), 0, oldPosition, 0, oldPosition.length);

        mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, isCtrlDown, showGizmo);
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(), rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(), rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());

        if (!mainMoveGizmo.getTargetPosition().equals(oldPos)) {
            changingPosition = true;
            updateGizmoState();
            pasteInto(calculatedBlocks, chunkedBlockRegion);
            markPrototypeToolDirty();
        }
        if (!isLeftDown && changingPosition) {
            protoTypeTool.history.pushEntry(new MoveObjectEntry(this, oldPosition, position));
            changingPosition = false;
        }

        if (showGizmo || mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, isCtrlDown);
    }

    @Override
    public void renderDeselected(class_243 lookDirection, boolean isLeftDown, boolean isCtrlDown, boolean showGizmo, AxiomWorldRenderContext rc) {
        mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, isCtrlDown, showGizmo);
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(), rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(), rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());
        if (mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, isCtrlDown);
    }

    @Override public boolean isGizmoHovered() { return mainMoveGizmo.isHovered(); }

    @Override public void select() { mainMoveGizmo.enableAxes = true; }

    @Override public void deselect() {
        mainMoveGizmo.enableAxes = false;
        if (protoTypeTool.currentlySelected == this) {
            protoTypeTool.deselect();
        }
    }

    @Override public boolean isSelected() { return mainMoveGizmo.enableAxes; }

    /**
     * Turns the ridge of the gable-like roofs by a quarter; other roof types have no direction.
     */
    @Override
    public void rotate() {
        if (houseRoofType == HouseRoofType.STEPPED_GABLE || houseRoofType == HouseRoofType.GABLE || houseRoofType == HouseRoofType.THICK_GABLE
                || houseRoofType == HouseRoofType.LOW_ANGLE || houseRoofType == HouseRoofType.HIGH_ANGLE) {
            roofOrientation = roofOrientation == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051 : class_2350.class_2351.field_11048;
            calculateBlocks();
        }
    }

    @Override public void flip(class_2350.class_2351 axis) { }

    @Override
    public House copy() {
        return new House(position.clone(), size.clone(), protoTypeTool, theme, houseRoofType, steppedGableType, roofOrientation, hollowRegion);
    }

    @Override
    public House copySameId() {
        House copy = copy();
        copy.id = this.id;
        return copy;
    }

    @Override
    public void displayImguiOptions() {
        ImGui.pushID("House");
        boolean changed = false;

        int[] houseType = {getHouseTypeInt()};
        int[] roofTypeInt = {getRoofTypeInt()};
        ImInt steppedGableTypeImInt = new ImInt(steppedGableType);

        if (ImGuiHelper.combo("Theme", houseType, ThemeType.getDisplayNames())) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, getHouseTypeInt(), houseType[0], this::setHouseTypeInt));
            setHouseTypeInt(houseType[0]);
        }
        if (ImGuiHelper.combo("Roof Type", roofTypeInt, HouseRoofType.getDisplayNames())) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, getRoofTypeInt(), roofTypeInt[0], this::setRoofTypeInt));
            setRoofTypeInt(roofTypeInt[0]);
        }

        if (HouseRoofType.values()[roofTypeInt[0]] == HouseRoofType.STEPPED_GABLE) {
            DBToolsImGuiHelper.setupBorder();
            ImGui.text("Stepped Roof Types");
            String[] labels = {"Slabs", "Stairs", "Full"};
            for (int i = 0; i < labels.length; i++) {
                if (ImGui.radioButton(labels[i], steppedGableTypeImInt, i)) {
                    protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, steppedGableType, steppedGableTypeImInt.get(), this::setSteppedGableType));
                    setSteppedGableType(steppedGableTypeImInt.get());
                }
            }
            DBToolsImGuiHelper.finishBorder();
        }

        ImGuiHelper.separatorWithText("General Settings");

        // Each slider writes size directly while dragged; the size from before the drag is kept
        // once and a single resize entry is pushed on release.
        String[] labels = {"Size (X)", AxiomI18n.get("axiom.tool.shape.height") + " (Y)", "Size (Z)"};
        for (int i = 0; i < 3; i++) {
            int[] value = {(int) size[i]};
            if (ImGui.sliderInt(labels[i], value, 3, 64)) {
                if (!changingSize) System.arraycopy(getSize(), 0, oldSize, 0, oldSize.length);
                changingSize = true;
                size[i] = Math.max(3, value[0]);
                changed = true;
            }
            if (ImGui.isItemDeactivatedAfterEdit() && changingSize) {
                protoTypeTool.history.pushEntry(new ResizeObjectEntry(this, oldSize, size));
                changingSize = false;
            }
        }

        if (ImGui.checkbox("Hollow", hollowRegion)) { protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, hollowRegion, !hollowRegion, this::setHollowRegion)); hollowRegion = !hollowRegion; changed = true; }

        if (changed) calculateBlocks();
        ImGui.popID();
    }

    public int getRoofTypeInt() { return houseRoofType.ordinal(); }
    public void setRoofTypeInt(int type) { this.houseRoofType = HouseRoofType.values()[type]; calculateBlocks(); }

    public void setSteppedGableType(int steppedGableType) { this.steppedGableType = steppedGableType; calculateBlocks(); }
}
