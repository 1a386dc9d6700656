/*
 * Builds a round tower prototype from walls, a floor and a ceiling layer, an overhang ring and one
 * of several roof shapes, and keeps it editable through a move gizmo and an ImGui panel.
 * calculateBlocks rasterizes every part into calculatedBlocks in object-local coordinates.
 * pasteInto then shifts that local shape by position into chunkedBlockRegion. A gizmo drag only
 * repeats that shift, while property edits rebuild the local shape. Each drag or slider edit
 * pushes one history entry, and the setters it names recompute the blocks when the entry is
 * replayed.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.Tower;

import com.meltelor.dbtools.client.PrototypeTool.History.Entry.MoveObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PropertyChangeEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.ResizeObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.TowerRoofType;
import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.meltelor.dbtools.client.PrototypeTool.Rasterization.HalfSphereRasterization;
import com.meltelor.dbtools.client.PrototypeTool.Rasterization.TowerRoofRasterization;
import com.meltelor.dbtools.client.Utils.Smoothing.DilatingBlockRegion;
import com.meltelor.dbtools.client.Utils.Smoothing.RegionSmoother;
import com.meltelor.dbtools.client.Utils.Smoothing.SmoothingConfig;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.block_maps.HDVoxelMap;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.rasterization.CylinderRasterization;
import com.moulberry.axiom.rasterization.TubeRasterization;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import imgui.moulberry92.ImGui;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2771;

import org.joml.Vector3d;

/**
 * Selection state is not stored in its own field. It is the gizmo's enableAxes flag, which select,
 * deselect, isSelected and callAction all read or write.
 */
@Environment(EnvType.CLIENT)
public class Tower extends PrototypeObject {
    /**
     * Set only by the constructor, passed on by copy and copySameId, and read back through
     * getRoofOffset.
     */
    private final int towerRoofOffset;
    private float roofCurvature;
    private float coneRounding;
    private int roofSizeY;
    /**
     * The three old* fields hold the value from before a slider drag began, so the whole drag
     * becomes a single PropertyChangeEntry instead of one entry per frame.
     */
    private float oldRoofCurvature;
    private float oldConeRounding;
    private int oldRoofSizeY;
    private TowerRoofType towerRoofType;
    /**
     * Switches the panel between a linked height slider and width slider, which keep X and Z
     * equal, and free editing of the whole size array.
     */
    private boolean unlockXZWidth;
    /**
     * Stepped down by rotate, wrapping from 0 to 3, so it always stays in the range 0 to 3.
     */
    private int rotation;
    /**
     * Applies only to CONE and HALF_SPHERE. When true, the roof is rasterized at doubled
     * dimensions and passed through RegionSmoother. When false, it is rasterized straight into
     * calculatedBlocks.
     */
    private boolean smoothRoof;
    /**
     * One flag shared by the roof height, curvature and rounding sliders. It is true from the
     * first frame of a drag until that widget reports deactivation.
     */
    private boolean sliderActive;
    /**
     * Chooses solid discs (false) or two-block-thick rings (true) for the floor and ceiling
     * layers.
     */
    private boolean hollowRegion;

    /**
     * Both arrays are copied into the inherited position and size arrays, so the arguments must
     * not be longer than those. setupGizmos has to run before calculateBlocks, because
     * calculateBlocks returns without doing anything while mainMoveGizmo is null.
     */
    public Tower(int[] position, float[] size, PrototypeTool protoTypeTool, ThemeType themeType, TowerRoofType towerRoofType, float roofCurvature, float coneRounding, int roofSizeY, int towerRoofOffset, boolean hollowRegion) {
        System.arraycopy(position, 0, this.position, 0, position.length);
        System.arraycopy(size, 0, this.size, 0, size.length);
        this.roofCurvature = roofCurvature;
        this.protoTypeTool = protoTypeTool;
        this.chunkedBlockRegion = new ChunkedBlockRegion();
        this.calculatedBlocks = new ChunkedBlockRegion();
        this.towerRoofType = towerRoofType;
        this.coneRounding = coneRounding;
        this.roofSizeY = roofSizeY;
        this.towerRoofOffset = towerRoofOffset;
        this.theme = themeType;
        this.smoothRoof = true;
        this.sliderActive = false;
        this.hollowRegion = hollowRegion;
        setupGizmos();
        calculateBlocks();
    }

    public Tower(int[] position, float[] size, PrototypeTool protoTypeTool, boolean hollowRegion) {
        // Defaults are the BRICKS theme, a CONE roof with no curvature or rounding, a roof height
        // of 10 and a roof offset of 0.
        this(position, size, protoTypeTool, ThemeType.BRICKS, TowerRoofType.CONE, 0, 0, 10, 0, hollowRegion);
    }

    public Tower(int[] position, PrototypeTool protoTypeTool, boolean hollowRegion) {
        // The default size is 7 wide on X and Z and 11 tall. size[1] is the height everywhere in
        // this class.
        this(position, new float[]{7, 11, 7}, protoTypeTool, hollowRegion);
    }

    public void setupGizmos() {
        // The gizmo sits at the centre of the block at position (each coordinate plus 0.5).
        // Scaling is disabled, so the gizmo can only translate the tower.
        mainMoveGizmo = new Gizmo(new class_243(this.position[0] + 0.5, this.position[1] + 0.5, this.position[2] + 0.5));
        mainMoveGizmo.enableAxes = true;
        mainMoveGizmo.enableScale = false;
    }

    @Override
    public Tower copy() {
        // Passes clones of position and size, so moving the copy never changes this tower's
        // arrays. The protoTypeTool reference is shared.
        Tower copy = new Tower(this.position.clone(), this.size.clone(), this.protoTypeTool, this.theme, this.towerRoofType,
                this.roofCurvature, this.coneRounding, this.roofSizeY, this.towerRoofOffset, this.hollowRegion);
        copy.setSmoothRoof(this.smoothRoof);
        return copy;
    }

    @Override
    public PrototypeObject copySameId() {
        Tower copy = new Tower(this.position.clone(), this.size.clone(), this.protoTypeTool, this.theme, this.towerRoofType,
                this.roofCurvature, this.coneRounding, this.roofSizeY, this.towerRoofOffset, this.hollowRegion);
        // The id is overwritten after construction, so the copy carries this object's id rather
        // than whatever id the base class gives a new object.
        copy.id = this.id;
        copy.setSmoothRoof(this.smoothRoof);
        return copy;
    }

    @Override
    public void select() {
        mainMoveGizmo.enableAxes = true;
    }

    @Override
    public void deselect() {
        mainMoveGizmo.enableAxes = false;
        // The tool's selection is cleared only when this tower is the tool's current selection.
        // Deselecting a tower that is not selected leaves the tool's choice alone.
        if (protoTypeTool.currentlySelected == this) {
            protoTypeTool.deselect();
        }
    }

    @Override
    public boolean isSelected() {
        return mainMoveGizmo.enableAxes;
    }

    @Override
    public void calculateBlocks() {
        // Guards calls that arrive before setupGizmos has created the gizmo.
        if (mainMoveGizmo == null) return;
        // The parts are drawn in the order walls, roof, floor and ceiling, and then the finished
        // local shape is shifted into chunkedBlockRegion. markPrototypeToolDirty runs last, so the
        // tool sees the complete result.
        calculatedBlocks.clear();
        calcWalls();
        calcRoof();
        calcFloorCeiling();
        pasteInto(calculatedBlocks, chunkedBlockRegion);
        markPrototypeToolDirty();
    }

    @Override
    protected void pasteInto(ChunkedBlockRegion source, ChunkedBlockRegion target) {
        // The target is cleared before the check. An empty source, signalled by min() returning
        // null, therefore leaves the target empty rather than stale.
        target.clear();
        if (source.min() == null) return;
        source.forEachEntry((int x, int y, int z, net.minecraft.class_2680 blockState) -> {
            target.addBlock(x + this.position[0], y + this.position[1], z + this.position[2], blockState);
        });
    }

    @Override
    public UserAction.ActionResult callAction (UserAction action, Object context) {
        // requireNonNull makes a null action throw. Only LEFT_MOUSE is handled, and every other
        // action returns NOT_HANDLED.
        if (Objects.requireNonNull(action) == UserAction.LEFT_MOUSE) {
            // When the axes are already shown, a click that hits the gizmo keeps the event going
            // (USED_CONT). When they are hidden, a hit shows them and consumes the click
            // (USED_STOP). A click that misses falls through and hides the axes, which deselects
            // the tower.
            if (mainMoveGizmo.enableAxes) {
                if (mainMoveGizmo.leftClick()) {
                    return UserAction.ActionResult.USED_CONT;
                }
            }
            else {
                if (mainMoveGizmo.leftClick()) {
                    mainMoveGizmo.enableAxes = true;
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            mainMoveGizmo.enableAxes = false;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void renderSelected(class_243 lookDirection, boolean leftMouse, boolean ctrlDown, boolean mouseMoved, AxiomWorldRenderContext rc) {
        // The gizmo target is saved before update so that a move in this frame can be detected by
        // comparing the two.
        class_2338 oldCenterPos = mainMoveGizmo.getTargetPosition();

        if (leftMouse) {
            // The start position is saved only while no move is in progress. A drag that spans
            // many frames therefore keeps the position from its first frame.
            if (!changingPosition) System.arraycopy(this.getPosition(), 0, this.oldPosition, 0, this.oldPosition.length);
        }

        mainMoveGizmo.update(rc.nanos(), lookDirection, leftMouse, ctrlDown, mouseMoved);
        // Recomputed every frame from three comparisons between rc.position() fields and the gizmo
        // target's coordinates, because the camera can move independently of the gizmo.
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(),
                rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(),
                rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());

        // A move copies the new target into position and shifts the already computed local shape.
        // Nothing is rasterized again, since a translation does not change the shape.
        if (!mainMoveGizmo.getTargetPosition().equals(oldCenterPos)) {
            changingPosition = true;
            updateGizmoState();
            pasteInto(calculatedBlocks, chunkedBlockRegion);
            markPrototypeToolDirty();
        }

        // On release after a move, exactly one MoveObjectEntry is pushed, covering the whole drag
        // from oldPosition to position.
        if (!leftMouse) {
            if (changingPosition) {
                protoTypeTool.history.pushEntry(new MoveObjectEntry(Tower.this, oldPosition, position));
                changingPosition = false;
            }
        }

        // Drawn only when the mouse moved or the gizmo is held, which skips redundant renders in
        // idle frames.
        if (mouseMoved || mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, ctrlDown);
    }

    @Override
    public void renderDeselected(class_243 lookDirection, boolean leftMouse, boolean ctrlDown, boolean mouseMoved, AxiomWorldRenderContext rc) {
        // The gizmo is still updated while the tower is deselected, so it can react to input. It
        // is drawn only while grabbed.
        mainMoveGizmo.update(rc.nanos(), lookDirection, leftMouse, ctrlDown, mouseMoved);
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > mainMoveGizmo.getTargetPosition().method_10263(),
                rc.position().field_1351 > mainMoveGizmo.getTargetPosition().method_10264(),
                rc.position().field_1350 > mainMoveGizmo.getTargetPosition().method_10260());

        if (mainMoveGizmo.isGrabbed()) mainMoveGizmo.render(rc, ctrlDown);
    }

    @Override
    public boolean isGizmoHovered() {
        return mainMoveGizmo.isHovered();
    }

    @Override
    public void updateGizmoState() {
        // During a drag the gizmo target is the source of truth, and position follows it.
        position[0] = mainMoveGizmo.getTargetPosition().method_10263();
        position[1] = mainMoveGizmo.getTargetPosition().method_10264();
        position[2] = mainMoveGizmo.getTargetPosition().method_10260();
    }

    @Override
    public void updateGizmosFromPositionSize() {
        // The reverse of updateGizmoState: position drives the gizmo, and the blocks are rebuilt.
        // This suits changes made to position directly, such as history replays.
        mainMoveGizmo.moveTo(new class_2338(position[0], position[1], position[2]));
        calculateBlocks();
    }


    @Override
    public void displayImguiOptions() {
        // Pushing the ID scope keeps the widget IDs here separate from those of other objects'
        // panels.
        ImGui.pushID("Tower");

        boolean update = false;

        // ImGui widgets edit values through one-element arrays, so each field is copied into a
        // temporary array and written back only through setters or when a widget reports a change.
        int[] towerRootTypeInt = new int[] {TowerRoofType.valueOf(this.towerRoofType.name()).ordinal()};
        int[] themeTypeInt = new int[] {ThemeType.valueOf(this.getTheme().name()).ordinal()};

        float[] coneRounding = new float[] {this.coneRounding};
        float[] roofCurvature = new float[] {this.roofCurvature};
        int[] roofSizeY = new int[] {this.roofSizeY};
        // Height is truncated to an int for the integer slider. Width uses a single value taken
        // from size[0], because the locked mode keeps X and Z equal.
        int[] height = new int[] { (int) size[1]};
        float[] width = new float[] { size[0]};


        if (ImGuiHelper.combo("Theme", themeTypeInt, ThemeType.getDisplayNames())) {
            // The entry records the old and new theme index together with the setter, so replaying
            // it restores either value.
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, this.getHouseTypeInt(), themeTypeInt[0], this::setHouseTypeInt));
            this.setHouseTypeInt(themeTypeInt[0]);
            update = true;
        }

        if (ImGuiHelper.combo("Roof Type", towerRootTypeInt, TowerRoofType.getDisplayNames())) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, this.getRoofTypeInt(), towerRootTypeInt[0], this::setRoofTypeInt));
            this.setRoofTypeInt(towerRootTypeInt[0]);
            update = true;
        }
        // This local variable shadows the field and is read from the combo index. The roof
        // sections below therefore follow a roof type picked in this same frame.
        TowerRoofType towerRoofType = TowerRoofType.values()[towerRootTypeInt[0]];
        ImGuiHelper.separatorWithText("General Settings");
        if (!unlockXZWidth) {
            if (ImGui.sliderInt(AxiomI18n.get("axiom.tool.shape.height") + "##TowerHeight", height, 1, 64)) {
                // oldSize is captured only on the first frame of a resize, so the
                // ResizeObjectEntry spans the whole drag.
                if (!changingSize) System.arraycopy(this.getSize(), 0, this.oldSize, 0, this.oldSize.length);
                changingSize = true;
                if (height[0] < 1) height[0] = 1;
                setHeight(height[0]);
                update = true;
            }
            // Checked directly after the height slider, because isItemDeactivatedAfterEdit refers
            // to the most recent widget.
            if (ImGui.isItemDeactivatedAfterEdit() && changingSize) {
                protoTypeTool.history.pushEntry(new ResizeObjectEntry(Tower.this, oldSize, size));
                changingSize = false;
            }

            // 32 = logarithmic slider flag
            if (ImGui.sliderFloat(AxiomI18n.get("axiom.tool.shape.width") + "##TowerWidth", width, 1, 64, "%.2f", 32)) {
                if (!changingSize) System.arraycopy(this.getSize(), 0, this.oldSize, 0, this.oldSize.length);
                changingSize = true;
                if (width[0] < 1) width[0] = 1;
                // Writing the same value to size[0] and size[2] keeps the footprint circular. For
                // example, dragging to 9.5 gives a 9.5 by 9.5 base.
                size[0] = width[0];
                size[2] = width[0];
                update = true;
            }
        } else {
            if (ImGuiHelper.inputFloat("Tower Size", size)) {
                if (!changingSize) System.arraycopy(this.getSize(), 0, this.oldSize, 0, this.oldSize.length);
                changingSize = true;
                // Every size component is clamped to at least 1 here.
                for (int i = 0; i < 3; i++) if (size[i] < 1) size[i] = 1;
                update = true;
            }
        }
        // Refers to whichever widget was drawn last, which is the width slider in locked mode or
        // the size input in unlocked mode.
        if (ImGui.isItemDeactivatedAfterEdit() && changingSize) {
            protoTypeTool.history.pushEntry(new ResizeObjectEntry(Tower.this, oldSize, size));
            changingSize = false;
        }


        // The checkbox reports a click, and the field is flipped by hand because the widget
        // receives the boolean by value.
        if (ImGui.checkbox("Hollow", hollowRegion)) {
            protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, this.hollowRegion, !this.hollowRegion, this::setHollowRegion));
            hollowRegion = !hollowRegion;
            update = true;
        }
        if (ImGui.checkbox("Unlock Width", unlockXZWidth)) {
            unlockXZWidth = !unlockXZWidth;
        }

        if (towerRoofType == TowerRoofType.HALF_SPHERE || towerRoofType == TowerRoofType.CONE) {
            if (ImGui.checkbox("Smooth Roof", this.smoothRoof)) {
                // The entry is pushed before the field flips, with setSmoothRoof as its setter.
                protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, this.smoothRoof, !this.smoothRoof, this::setSmoothRoof));
                this.smoothRoof = !smoothRoof;
                update = true;
            }
            ImGuiHelper.separatorWithText("Roof Settings");
            if (ImGui.sliderInt(AxiomI18n.get("axiom.tool.shape.height") + "##SizeY", roofSizeY, 1, 64)) {
                // oldRoofSizeY is captured only when no roof slider drag is active, so it holds
                // the value from before the drag.
                if (!sliderActive) oldRoofSizeY = this.roofSizeY;
                this.setRoofSizeY(roofSizeY[0]);
                sliderActive = true;
                update = true;
            }
            if (ImGui.isItemDeactivatedAfterEdit() && sliderActive) {
                // On release, a single entry records the change from the pre-drag height to the
                // final slider value.
                protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldRoofSizeY, roofSizeY[0], this::setRoofSizeY));
                sliderActive = false;
            }
        }

        if (towerRoofType == TowerRoofType.CONE) {
            // Curvature runs from -1 to 5 and rounding from 0 to 1. Both feed only into the CONE
            // rasterization.
            if (ImGui.sliderFloat("Roof Curvature", roofCurvature, -1f, 5f)) {
                if (!sliderActive) oldRoofCurvature = this.roofCurvature;
                this.setRoofCurvature(roofCurvature[0]);
                sliderActive = true;
                update = true;
            }
            if (ImGui.isItemDeactivatedAfterEdit() && sliderActive) {
                protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldRoofCurvature, roofCurvature[0], this::setRoofCurvature));
                sliderActive = false;
            }

            if (ImGui.sliderFloat(AxiomI18n.get("axiom.tool.shape.cone.rounding"), coneRounding, 0f, 1f)) {
                if (!sliderActive) oldConeRounding = this.coneRounding;
                this.setConeRounding(coneRounding[0]);
                sliderActive = true;
                update = true;
            }
            if (ImGui.isItemDeactivatedAfterEdit() && sliderActive) {
                protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, oldConeRounding, coneRounding[0], this::setConeRounding));
                sliderActive = false;
            }
        }

        // The blocks are rebuilt at most once per frame, however many widgets changed.
        if (update) calculateBlocks();
        ImGui.popID();
    }

    public void setSmoothRoof(boolean smoothRoof) {
        this.smoothRoof = smoothRoof;
        // This setter and the others that follow recompute the blocks immediately, which lets them
        // serve directly as history replay callbacks.
        calculateBlocks();
    }

    public int getRoofTypeInt() {
        return TowerRoofType.valueOf(towerRoofType.name()).ordinal();
    }

    public void setRoofTypeInt(int type) {
        // The index goes straight into values(), so an out-of-range int throws
        // ArrayIndexOutOfBoundsException.
        towerRoofType = TowerRoofType.values()[type];
        calculateBlocks();
    }

    private static SmoothingConfig roofSmoothingConfig(HDVoxelMap.HDVoxelBaseBlocks roofBlocks) {
        // The smoother may use the roof material's full, stair and slab states, plus the single
        // state taken from class_2246.field_37567 for its walls list.
        return SmoothingConfig.builder(List.of(roofBlocks.full().method_9564()))
                .stairs(List.of(roofBlocks.stair().method_9564()))
                .slabs(List.of(roofBlocks.slab().method_9564()))
                .walls(List.of(class_2246.field_37567.method_9564()))
                .build();
    }

    private void calcRoof() {
        // The roof material comes from the theme's fullRoof block via HDVoxelMap, so changing the
        // theme also changes the roof's stairs and slabs.
        HDVoxelMap.HDVoxelBaseBlocks roofBlocks = HDVoxelMap.getAssociatedBlocks(theme.getConfig().fullRoof().method_26204());
        class_2680 full = roofBlocks.full().method_9564();
        class_2680 slab = roofBlocks.slab().method_9564();

        switch (towerRoofType) {
            case CONE -> {
                if (smoothRoof) {
                    // Every dimension is doubled before rasterizing. With width 7, height 11 and
                    // roofSizeY 10, this gives diameter 7*2+2=16 and height 20. The pivot y is
                    // floor(19/2)+0.5+2+22, which is 33.5.
                    ChunkedBlockRegion sourceRegion = new DilatingBlockRegion();
                    float scaledDiameterX = size[0] * 2 + 2;
                    float scaledDiameterZ = size[2] * 2 + 2;
                    float scaledHeight = roofSizeY * 2;

                    TowerRoofRasterization.cone(sourceRegion, full, calculateScaledRoofPivot(scaledHeight),
                            scaledDiameterX, scaledHeight, scaledDiameterZ,
                            true, false, coneRounding, roofCurvature, null);

                    RegionSmoother.smooth(sourceRegion, calculatedBlocks, roofSmoothingConfig(roofBlocks));
                } else {
                    // The unsmoothed cone is one block wider than the walls (7 becomes 8). With
                    // height 11 and roofSizeY 10, its pivot y is floor(9/2)+0.5+1+11, which is
                    // 16.5.
                    TowerRoofRasterization.cone(calculatedBlocks, full, calculateRoofPivot(roofSizeY), size[0] + 1, roofSizeY, size[2] + 1,
                            true, false, coneRounding, roofCurvature, null);
                }
            }
            case HALF_SPHERE -> {
                if (smoothRoof) {
                    ChunkedBlockRegion sourceRegion = new DilatingBlockRegion();
                    // Unlike the cone, the doubled half sphere gets no +2 widening. Its base y is
                    // 2*size[1]+1, which is 23 for height 11.
                    float scaledDiameterX = size[0] * 2;
                    float scaledDiameterZ = size[2] * 2;
                    float scaledHeight = roofSizeY * 2;

                    HalfSphereRasterization.sphere(sourceRegion, full, new class_2338(0, (int) (size[1] * 2) + 1, 0),
                            scaledDiameterX, scaledHeight, scaledDiameterZ,
                            true, false, 0, null);

                    RegionSmoother.smooth(sourceRegion, calculatedBlocks, roofSmoothingConfig(roofBlocks));
                } else {
                    // The unsmoothed half sphere starts one layer above the ceiling layer at y =
                    // size[1]. With height 11, that is y 12.
                    HalfSphereRasterization.sphere(calculatedBlocks, full, new class_2338(0, (int)(size[1] + 1), 0), size[0], roofSizeY, size[2],
                            true, false, 0, null);
                }
            }
            case SLABBED -> {
                // A one-layer ring of slabs of thickness 1. Its pivot comes from
                // calculateRoofPivot(1), which gives y = 1.5 + size[1], or 12.5 for height 11.
                TubeRasterization.tube(calculatedBlocks, slab, calculateRoofPivot(1), size[0], 1, size[2],
                        false, false, 1, null);
            }
        }
    }

    private void calcWalls() {
        // The walls form a hollow tube with thickness 1, made from the theme's fullWall state and
        // rising to size[1] layers.
        TubeRasterization.tube(calculatedBlocks, theme.getConfig().fullWall(), calculatePivot(size[1]), size[0], size[1], size[2],
                false, false, 1, null);
    }

    private net.minecraft.class_2338 calculatePivot(float height) {
        // The pivot y is floor((h-1)/2)+0.5. For height 11 this is 5.5, the middle of layers 0 to
        // 10.
        Vector3d vector = new Vector3d(0, Math.floor((height - 1) / 2f), 0);
        return net.minecraft.class_2338.method_49637(vector.x + 0.5, vector.y + 0.5, vector.z + 0.5);
    }

    private net.minecraft.class_2338 calculateRoofPivot(float height) {
        Vector3d vector = new Vector3d(0, Math.floor((height - 1) / 2f), 0);
        // Uses the same centring formula as calculatePivot, lifted by size[1]+1. For roofSizeY 10
        // and height 11, the result is 4+0.5+1+11 = 16.5.
        return net.minecraft.class_2338.method_49637(vector.x + 0.5, vector.y + 1.5 + size[1], vector.z + 0.5);
    }

    private net.minecraft.class_2338 calculateScaledRoofPivot(float scaledHeight) {
        Vector3d vector = new Vector3d(0, Math.floor((scaledHeight - 1) / 2f), 0);
        // The doubled counterpart, lifted by 2*size[1]+2. For scaledHeight 20 and height 11, the
        // result is 9+0.5+2+22 = 33.5.
        return net.minecraft.class_2338.method_49637(vector.x + 0.5, vector.y + 2.0 + size[1] * 2, vector.z + 0.5);
    }

    private void calcFloorCeiling() {
        if (!hollowRegion) {
            // eine kreisförmige Oberfläche aus gefülltem Boden auf der Basisfläche des Turms
            CylinderRasterization.cylinder(calculatedBlocks, theme.getConfig().fullEdge(), new class_2338(0, 0, 0),
                    size[0], 1, size[2], false, false, null);
            // The second layer sits at y = size[1]. The roof pivots are derived from size[1] as
            // well, so changing the height moves the roof and this layer together.
            CylinderRasterization.cylinder(calculatedBlocks, theme.getConfig().fullEdge(), new class_2338(0, (int)size[1], 0),
                    size[0], 1, size[2], false, false, null);
        }
        else {
            // In hollow mode the floor and ceiling become rings two blocks thick instead of solid
            // discs.
            TubeRasterization.tube(calculatedBlocks, theme.getConfig().fullEdge(), new class_2338(0, 0, 0),
                    size[0], 1, size[2], false, false, 2, null);
            TubeRasterization.tube(calculatedBlocks, theme.getConfig().fullEdge(), new class_2338(0, (int)size[1], 0),
                    size[0], 1, size[2], false, false, 2, null);

        }
        if (towerRoofType == TowerRoofType.CONE || towerRoofType == TowerRoofType.HALF_SPHERE) {
            // This adds a slab ring two blocks wider than the walls at ceiling level, for dome
            // roofs only, with the slab state's class_2741.field_12485 property set to
            // class_2771.field_12679. SLABBED roofs get no such ring.
            TubeRasterization.tube(calculatedBlocks, theme.getConfig().slabRoof().method_11657(net.minecraft.class_2741.field_12485, class_2771.field_12679),
                    new class_2338(0, (int)size[1], 0),
                    size[0] + 2, 1, size[2] + 2,
                    false, false, 1, null);
        }
    }

    @Override
    public void rotate() {
        // Counts down and wraps from 0 to 3, so four calls return rotation to its starting value.
        if (this.rotation == 0) {
            this.rotation = 3;
        }
        else this.rotation--;
    }

    @Override
    public void flip(class_2350.class_2351 axis) {

    }

    public TowerRoofType getRoofType() {
        return towerRoofType;
    }

    public float getConeRounding() {
        return coneRounding;
    }

    public void setConeRounding(float coneRounding) {
        this.coneRounding = coneRounding;
        calculateBlocks();
    }

    public float getRoofCurvature() {
        return roofCurvature;
    }

    public void setRoofCurvature(float roofCurvature) {
        this.roofCurvature = roofCurvature;
        calculateBlocks();
    }

    public int getRoofSizeY() {
        return roofSizeY;
    }

    public void setRoofSizeY(int roofSizeY) {
        this.roofSizeY = roofSizeY;
        calculateBlocks();
    }

    public int getRoofOffset() {
        return towerRoofOffset;
    }

    @Override
    public boolean isHollowRegion() {
        return hollowRegion;
    }

    @Override
    public void setHollowRegion(boolean hollowRegion) {
        this.hollowRegion = hollowRegion;
        calculateBlocks();
    }

    /**
     * Berechnet hohle Region mit minimaler Wandtiefe (ca. 1 Block)
     */
    public ChunkedBlockRegion calculateHollow() {
        // Builds a new region in world coordinates on each call. It never writes to
        // calculatedBlocks or chunkedBlockRegion. Every shape here uses the class_2246.field_10124
        // state.
        ChunkedBlockRegion hollowRegion = new ChunkedBlockRegion();
        ChunkedBlockRegion tempRegion = new ChunkedBlockRegion();

        // Berechne innere Abmessungen
        float innerDiameter = Math.max(1, size[0] - 2);
        float innerDiameterZ = Math.max(1, size[2] - 2);

        // 1) Innere Wände des Turms (entferne alles im Inneren)
        CylinderRasterization.cylinder(tempRegion, class_2246.field_10124.method_9564(),
                calculatePivot(size[1]),
                innerDiameter, size[1], innerDiameterZ, false, false, null);

        // 2) Innere Dachhöhle basierend auf Dachtyp
        switch (towerRoofType) {
            case CONE -> {
                // All inner sizes are clamped to at least 1. Width 7 becomes 5, while width 2
                // would be clamped from 0 up to 1.
                float innerRoofDiameterX = Math.max(1, size[0] - 2);
                float innerRoofDiameterZ = Math.max(1, size[2] - 2);
                int innerRoofHeight = Math.max(1, roofSizeY - 2);

                TowerRoofRasterization.cone(tempRegion, class_2246.field_10124.method_9564(),
                        calculateRoofPivot(innerRoofHeight),
                        innerRoofDiameterX, innerRoofHeight, innerRoofDiameterZ,
                        false, false, coneRounding, roofCurvature, null);
            }
            case HALF_SPHERE -> {
                float innerRoofDiameterX = Math.max(1, size[0] - 2);
                float innerRoofDiameterZ = Math.max(1, size[2] - 2);
                // The half sphere's inner height is reduced by 3, compared with 2 for the cone.
                // With roofSizeY 10 it is 7. With roofSizeY 3 or less it is clamped to 1.
                int innerRoofHeight = Math.max(1, roofSizeY - 3);

                HalfSphereRasterization.sphere(tempRegion, class_2246.field_10124.method_9564(),
                        new class_2338(0, (int)(size[1] + 1), 0),
                        innerRoofDiameterX, innerRoofHeight, innerRoofDiameterZ,
                        false, false, 0, null);
            }
            // Für SLABBED Dach keine zusätzliche Höhle nötig
        }

        // 3) Innere Böden entfernen (innere Bodenplatte)
        CylinderRasterization.cylinder(tempRegion, class_2246.field_10124.method_9564(),
                new class_2338(0, 0, 0),
                size[0] - 2, 1, size[2] - 2, false, false, null);

        // 4) Innere Decke entfernen (zwischen Wänden und Dach)
        CylinderRasterization.cylinder(tempRegion, class_2246.field_10124.method_9564(),
                new class_2338(0, (int)size[1], 0),
                size[0] - 2, 1, size[2] - 2, false, false, null);

        // In Hohlraum-Region kopieren
        int offsetX = position[0], offsetY = position[1], offsetZ = position[2];
        // This is the same translation by position that pasteInto performs, but it writes into the
        // fresh region instead of clearing and filling an existing one.
        tempRegion.forEachEntry((int x, int y, int z, class_2680 blockState) -> {
            hollowRegion.addBlock(x + offsetX, y + offsetY, z + offsetZ, blockState);
        });

        return hollowRegion;
    }
}
