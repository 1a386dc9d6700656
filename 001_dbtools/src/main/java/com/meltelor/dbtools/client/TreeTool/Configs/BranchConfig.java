/*
 * Holds the editable branch settings, such as count per segment, length, radius, direction, bend
 * and falloff, together with the Branch records whose gizmos the user drags. Each frame, render
 * updates and draws every gizmo of every branch. callAction turns a left click into a selection
 * change, so that at most one gizmo keeps enableAxes set. select and deselect set that state
 * directly. Every method walks branches and then each branch's gizmos, in list order.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.meltelor.dbtools.client.TreeTool.Tree.Records.Branch;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.AxiomWorldRenderContext;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class BranchConfig {

    //Generation
    public int[] perSegment = new int[]{5};
    /**
     * Like every numeric setting in this class, the value sits in a one-element array so it can be
     * read and changed in place through the array reference.
     */
    public float[] length = new float[]{10.5f};
    public float[] lengthVariance = new float[]{0f};

    //Shaping
    public float[] radiusBegin = new float[]{0.65f};
    public float[] radiusEnd = new float[]{0f};
    public float[] yDirection = new float[]{0.4f};
    public int[] bendX = new int[]{0};
    public int[] bendY = new int[]{-1};
    public int[] bendZ = new int[]{0};

    public float[] climbRate = new float[]{0.055f};
    public float[] lengthFalloff = new float[]{0.8f};
    public float[] radiusFalloff = new float[]{0.8f};

    /**
     * Filled outside this class; each Branch supplies the gizmos that render and the selection
     * methods iterate.
     */
    public List<Branch> branches = new ArrayList<>();
    public List<CustomBlockState> blocks = new ArrayList<>();

    public BranchConfig() {
    }

    /**
     * For each gizmo, the order is update with the frame time and input state, then set the axis
     * directions, then draw, so the drawing reflects this frame's input.
     */
    public boolean render(class_243 oldInverseLookDirection, boolean leftMouseDown, boolean ctrlDown, boolean replaceWithLineAxis,
                          AxiomWorldRenderContext axiomWorldRenderContext, int index) {
        boolean updated = false;
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                gizmo.update(axiomWorldRenderContext.nanos(), oldInverseLookDirection, leftMouseDown, ctrlDown, replaceWithLineAxis);
                // Each flag is true when the render context position is greater than the gizmo's
                // target on the same coordinate, compared one axis at a time.
                gizmo.setAxisDirections(axiomWorldRenderContext.position().field_1352 > gizmo.getTargetPosition().method_10263(),
                        axiomWorldRenderContext.position().field_1351 > gizmo.getTargetPosition().method_10264(),
                        axiomWorldRenderContext.position().field_1350 > gizmo.getTargetPosition().method_10260());
                gizmo.render(axiomWorldRenderContext, ctrlDown);
            }
        }
        return updated;
    }

    /**
     * Only LEFT_MOUSE is handled; every other action returns NOT_HANDLED. A click that an active
     * gizmo reports returns USED_CONT and changes nothing. Otherwise, the first inactive gizmo
     * that reports the click becomes the only gizmo whose axes are not cleared, and the result is
     * USED_STOP. A click on no gizmo clears every gizmo's axes and returns USED_CONT.
     */
    public UserAction.ActionResult callAction(UserAction action, Object value) {
        switch (action) {
            case LEFT_MOUSE -> {
                // Checked before getNewSelected, so a click on the gizmo that is already active is
                // not handled as picking a new one.
                if (checkAlreadyActive()) return UserAction.ActionResult.USED_CONT;
                Gizmo gizmo = getNewSelected();
                if (gizmo != null) {
                    disableExcept(gizmo);
                    return UserAction.ActionResult.USED_STOP;
                }
                deselect();
                return UserAction.ActionResult.USED_CONT;
            }
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * Leaves the enableAxes of g itself untouched and switches off only the others.
     */
    private void disableExcept(Gizmo g) {
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                if (gizmo != g) {
                    gizmo.enableAxes = false;
                }
            }
        }
    }

    /**
     * Returns the first match, in branch order and then gizmo order, or null when no inactive
     * gizmo reports a left click.
     */
    private Gizmo getNewSelected() {
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                if (!gizmo.enableAxes && gizmo.leftClick()) {
                    return gizmo;
                }
            }
        }
        return null;
    }

    private boolean checkAlreadyActive() {
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                if (gizmo.enableAxes && gizmo.leftClick()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any gizmo of any branch is hovered; false when there are no branches.
     */
    public boolean isGizmoHovered() {
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                if (gizmo.isHovered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns without changes when there are no branches or the first branch has no gizmos.
     * Otherwise it leaves only the first gizmo of the first branch enabled; with two branches of
     * three gizmos each, five end disabled and one enabled.
     */
    public void select() {
        if (branches.isEmpty() || branches.get(0).gizmos().isEmpty()) return;
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                gizmo.enableAxes = false;
            }
        }
        branches.get(0).gizmos().get(0).enableAxes = true;
    }

    public void deselect() {
        for (Branch branch : branches) {
            for (Gizmo gizmo : branch.gizmos()) {
                gizmo.enableAxes = false;
            }
        }
    }
}
