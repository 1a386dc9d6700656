/*
 * Places a blueprint as a movable prototype object: the clipboard copy of the blueprint is rotated
 * and mirrored, pasted through the destination mask into a local region, then shifted by the
 * object's position into the region it exposes. A single move gizmo drives selection and position,
 * and every change to position, rotation, flips or the chosen blueprint ends in calculateBlocks().
 * Rotations, flips and completed drags are pushed to the tool's history so they can be undone.
 * setupGizmos() must run before calculateBlocks(), which does nothing without a gizmo.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.BuildAsset;

import com.meltelor.dbtools.client.PrototypeTool.History.Entry.MoveObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PropertyChangeEntry;
import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class BuildAsset extends PrototypeObject {
    /**
     * The blueprint currently chosen; copy() and copySameId() rebuild from this, not from
     * buildAsset.
     */
    private Blueprint blueprint;
    /**
     * The content actually pasted; setBlueprintCallback replaces it together with blueprint.
     */
    private ClipboardObject buildAsset;
    /**
     * Quarter-turn index; rotate() keeps it in 0..3, while the constructor stores any value as
     * given.
     */
    private int rotation;
    private boolean flipX;
    private boolean flipZ;


    public BuildAsset(PrototypeTool protoTypeTool, int[] position, Blueprint blueprint, int rotation, boolean flipX, boolean flipZ)
    {
        System.arraycopy(position, 0, this.position, 0, position.length);
        this.buildAsset = new ClipboardObject.FromBlueprint(blueprint);
        this.blueprint = blueprint;
        this.rotation = rotation;
        this.flipX = flipX;
        this.flipZ = flipZ;
        this.protoTypeTool = protoTypeTool;
        this.chunkedBlockRegion = new ChunkedBlockRegion();
        this.calculatedBlocks = new ChunkedBlockRegion();

        // Must precede calculateBlocks(), which returns early while mainMoveGizmo is null.
        setupGizmos();
        calculateBlocks();
    }

    public void setupGizmos() {
        // Centres the gizmo in the block at position; axes start off, so the object starts
        // deselected.
        this.mainMoveGizmo = new Gizmo(new class_243(position[0]+0.5,position[1]+0.5,position[2]+0.5));
        this.mainMoveGizmo.enableAxes = false;
    }

    @Override
    public void updateGizmoState() {
        // Copies the gizmo's target block coordinates back into position, the reverse of
        // updateGizmosFromPositionSize().
        position[0] = mainMoveGizmo.getTargetPosition().method_10263();
        position[1] = mainMoveGizmo.getTargetPosition().method_10264();
        position[2] = mainMoveGizmo.getTargetPosition().method_10260();
    }

    @Override
    public void calculateBlocks() {

        if (buildAsset == null || mainMoveGizmo == null)
            return;

        // Rebuilds the transform from buildAsset on every call, so a replaced blueprint is picked
        // up.
        var transformedBlockRegions = new TransformedBlockRegions(buildAsset.blockRegion(), buildAsset.blockEntities());


        var stampPlacement = new StampPlacement(transformedBlockRegions.getBlocks(rotation, flipX, flipZ), transformedBlockRegions.getBlockEntities(rotation, flipX, flipZ),
                transformedBlockRegions, 0, false, false, 0, 0, 0, 0, 0, 0);
        // Cleared first so blocks from the previous rotation or flip do not linger.
        calculatedBlocks.clear();
        MaskElement dstMask = MaskManager.getDestMask();
        var maskContext = new MaskContext(class_310.method_1551().field_1687);
        // Block entities go into a throwaway map and are not kept; only block states reach
        // calculatedBlocks.
        stampPlacement.pasteInto(calculatedBlocks, new Long2ObjectOpenHashMap<>(), maskContext, dstMask,false);

        // pasteInto adds position to every entry, so only chunkedBlockRegion follows the object's
        // location.
        pasteInto(calculatedBlocks, chunkedBlockRegion);
        this.markPrototypeToolDirty();
    }


    @Override
    public UserAction.ActionResult callAction(UserAction action, Object info) {
        switch (action) {
            case LEFT_MOUSE -> {
                // The && short-circuits, so leftClick() runs exactly once per click whichever
                // branch is taken.
                if(mainMoveGizmo.enableAxes && this.mainMoveGizmo.leftClick()) {
                    return UserAction.ActionResult.USED_CONT;
                } else if (!mainMoveGizmo.enableAxes && this.mainMoveGizmo.leftClick()) {
                    // A hit on an unselected object selects it and stops the action from reaching
                    // anything else.
                    mainMoveGizmo.enableAxes = true;
                    return UserAction.ActionResult.USED_STOP;
                }
                // A click that misses the gizmo deselects the object and leaves the click
                // unhandled.
                mainMoveGizmo.enableAxes = false;
                return UserAction.ActionResult.NOT_HANDLED;
            }
            default -> {
                return UserAction.ActionResult.NOT_HANDLED;
            }
        }
    }


    @Override
    public void renderSelected(class_243 lookDirection, boolean isLeftDown, boolean gizmoRaycastEnabled, boolean anyGizmoSelected, AxiomWorldRenderContext rc) {

        // Captured before update() so a move made this frame can be detected below.
        class_2338 oldCenterPos = this.mainMoveGizmo.getTargetPosition();
        // Snapshots the start position on every held frame until the first move, so oldPosition is
        // where the drag began.
        if (isLeftDown && !changingPosition)
            System.arraycopy(getPosition(), 0, oldPosition, 0, oldPosition.length);

        this.mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, gizmoRaycastEnabled, anyGizmoSelected);

        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > this.mainMoveGizmo.getTargetPosition().method_10263(), // Whether to render X axis towards positive X
                rc.position().field_1351 > this.mainMoveGizmo.getTargetPosition().method_10264(), // Whether to render Y axis towards positive Y
                rc.position().field_1350 > this.mainMoveGizmo.getTargetPosition().method_10260()); // Whether to render Z axis towards positive Z
        // Each moved frame copies the gizmo position and recalculates, so the preview follows the
        // drag live.
        if (!this.mainMoveGizmo.getTargetPosition().equals(oldCenterPos) ) {
            changingPosition = true;
            updateGizmoState();
            this.calculateBlocks();
        }

        if(anyGizmoSelected || this.mainMoveGizmo.isGrabbed()) {
            this.mainMoveGizmo.render(rc, gizmoRaycastEnabled);
        }

        // On release, one MoveObjectEntry covers the whole drag, making it a single undo step
        // rather than one per frame.
        if (!isLeftDown && changingPosition) {
            this.protoTypeTool.history.pushEntry(new MoveObjectEntry(this,oldPosition,position));
            changingPosition = false;
        }
    }

    @Override
    public void renderDeselected(class_243 lookDirection, boolean isLeftDown, boolean gizmoRaycastEnabled, boolean anyGizmoSelected, AxiomWorldRenderContext rc) {

        this.mainMoveGizmo.update(rc.nanos(), lookDirection, isLeftDown, gizmoRaycastEnabled, anyGizmoSelected);
        mainMoveGizmo.setAxisDirections(rc.position().field_1352 > this.mainMoveGizmo.getTargetPosition().method_10263(), // Whether to render X axis towards positive X
                rc.position().field_1351 > this.mainMoveGizmo.getTargetPosition().method_10264(), // Whether to render Y axis towards positive Y
                rc.position().field_1350 > this.mainMoveGizmo.getTargetPosition().method_10260());
        // A deselected object shows its gizmo only while grabbed.
        if(this.mainMoveGizmo.isGrabbed())
            this.mainMoveGizmo.render(rc, gizmoRaycastEnabled);
    }

    @Override
    public boolean isGizmoHovered() {
        return this.mainMoveGizmo.isHovered();
    }


    @Override
    public void select() {
        this.mainMoveGizmo.enableAxes = true;
    }

    @Override
    public void deselect() {
        this.mainMoveGizmo.enableAxes = false;
    }

    @Override
    public boolean isSelected() {
        return this.mainMoveGizmo.enableAxes;
    }

    @Override
    public void updateGizmosFromPositionSize() {
        // Returns when x, y and z are all zero, leaving the gizmo and blocks untouched; (0,5,0)
        // breaks at i = 1 and moves on.
        for (int i = 0; i < 4; i++) {
            if(i == 3)
                return;
            if (position[i] != 0) {
                break;
            }
        }
        this.mainMoveGizmo.moveTo(new class_2338(position[0], position[1], position[2]));
        calculateBlocks();
    }

    @Override
    public void displayImguiOptions() {
        boolean openBlueprintBrowser = false;

        if (this.buildAsset != null) {
            var blueprint = this.buildAsset;

            // The thumbnail itself is the button that opens the blueprint browser.
            openBlueprintBrowser = ImGui.imageButton("##OpenAsset", this.buildAsset.thumbnailTextureId(), 64, 64, 0, 1, 1, 0);

            ImGui.sameLine();

            ImGui.beginGroup();

            var name = blueprint.name();
            // Falls back to the localized unnamed label when the name is blank.
            if (name.isBlank()) {
                name = AxiomI18n.get("axiom.editorui.window.blueprint_browser.unnamed_blueprint");
            }
            // Formats the count in the default locale, e.g. 12345 shows as 12,345 in an English
            // locale.
            String nBlocks = NumberFormat.getNumberInstance().format(blueprint.blockRegion().count());
            String nBlocksStr = AxiomI18n.get("axiom.editorui.window.clipboard.n_blocks", nBlocks);

            ImGui.text(name + " (" + nBlocksStr + ")");

            ImGui.endGroup();
        }

        if (openBlueprintBrowser) {
            BlueprintBrowserWindow.open(this::setBlueprintCallback, false);
        }

    }

    private boolean setBlueprintCallback(Blueprint partialBlueprint) {
        // Accepts the pick only while a PrototypeTool is the active tool; the return value reports
        // whether it was taken.
        if (ToolManager.isToolActive() && ToolManager.getCurrentTool() instanceof PrototypeTool) {
            // No history entry is pushed, so this swap cannot be undone from the history.
            this.buildAsset = new ClipboardObject.FromBlueprint(partialBlueprint);
            this.blueprint = partialBlueprint;
            calculateBlocks();
            return true;
        }
        return false;
    }

    @Override
    public void rotate() {
        var newRotation = this.rotation;

        // Steps one quarter turn backwards and wraps: 0 becomes 3, 2 becomes 1.
        if (newRotation == 0) {
            newRotation = 3;
        } else {
            newRotation--;
        }

        // Records old and new values with setRotation as the setter, so undo and redo also
        // recalculate the blocks.
        this.protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, this.rotation, newRotation, this::setRotation));
        this.rotation = newRotation;
        this.calculateBlocks();
    }


    private void setRotation(int rotation) {
        this.rotation = rotation;
        this.calculateBlocks();
    }

    @Override
    public void flip(class_2350.class_2351 axis)
    {
        switch (axis) {
            case field_11048 -> {
                // With an odd rotation the asset's own X and Z run along world Z and X, so a world
                // X flip toggles flipZ.
                if(rotation == 1 || rotation == 3) {//if rotated 90 or 270
                    this.protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, flipZ, !flipZ,this::setFlipZ));
                    this.flipZ = !this.flipZ;
                }else {
                    this.protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, flipX, !flipX, this::setFlipX));
                    this.flipX = !this.flipX;
                }

              }
            // Same swap for a world Z flip: at rotation 1 or 3 it toggles flipX.
            case field_11051 -> {
                if(rotation == 1 || rotation == 3) {
                    this.protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, flipX, !flipX, this::setFlipX));
                    this.flipX = !this.flipX;
                } else {
                    this.protoTypeTool.history.pushEntry(new PropertyChangeEntry<>(this, flipZ, !flipZ, this::setFlipZ));
                    this.flipZ = !this.flipZ;
                }

            }
            // Any other axis, such as Y, changes nothing but still recalculates.
            default -> {
            }
        }

        this.calculateBlocks();
    }



    private void setFlipX(boolean flipX)
    {
        this.flipX = flipX;
        this.calculateBlocks();
    }
    private void setFlipZ(boolean flipZ)
    {
        this.flipZ = flipZ;
        this.calculateBlocks();
    }

    @Override
    protected void pasteInto(ChunkedBlockRegion blocks, ChunkedBlockRegion target) {
        target.clear();
        // An empty source leaves the destination cleared.
        if(blocks.min() == null)
            return;

        // Shifts each block by position, e.g. (1,0,2) at position (10,64,-5) lands at (11,64,-3).
        blocks.forEachEntry((x, y, z, state) -> {
            target.addBlock(x + position[0], y + position[1], z + position[2], state);
        });
    }

    @Override
    public BuildAsset copy() {
        // The position array is cloned so the copy moves independently of this object.
        return new BuildAsset(this.protoTypeTool, this.position.clone(), this.blueprint, this.rotation, this.flipX, this.flipZ);
    }

    @Override
    public PrototypeObject copySameId() {
        var copy = new BuildAsset(this.protoTypeTool, this.position.clone(), this.blueprint, this.rotation, this.flipX, this.flipZ);
        // Unlike copy(), this overwrites the new object's id with this one's.
        copy.id = this.id;
        return copy;
    }
}
