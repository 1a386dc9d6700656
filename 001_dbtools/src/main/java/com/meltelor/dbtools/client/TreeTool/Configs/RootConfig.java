/*
 * Holds the editable root settings, namely count, length and its variance, begin and end radius,
 * bend and direction, together with the Root records whose gizmos the user drags. Each frame,
 * render updates and draws every gizmo of every root. callAction routes a left click so that at
 * most one gizmo keeps enableAxes set, and select and deselect set that state directly. All
 * methods walk roots and then each root's gizmos, in list order.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.meltelor.dbtools.client.TreeTool.Tree.Records.Root;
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
public class RootConfig {

    /**
     * Each numeric setting here is a one-element array, so it can be read and changed in place by
     * whoever holds the array reference.
     */
    public int[] numberOfRoots = new int[]{3};

    public float[] length = new float[]{12.0f};

    public float[] lengthVariance = new float[]{5.0f};

    public float[] radiusBegin = new float[]{1.1f};
    public float[] radiusEnd = new float[]{0f};
    public int[] bendX = new int[]{0};
    public int[] bendY = new int[]{3};
    public int[] bendZ = new int[]{-3};
    public float[] yDirection = new float[]{-2};

    /**
     * Filled outside this class; each Root provides the gizmos that render and the selection
     * methods walk.
     */
    public List<Root> roots = new ArrayList<>();
    public List<CustomBlockState> blocks = new ArrayList<>();

    public RootConfig() {
    }

    /**
     * Every gizmo is updated with the frame time and the mouse and ctrl state before its axis
     * directions are set and it is drawn, so the drawing shows this frame's input.
     */
    public boolean render(class_243 oldInverseLookDirection, boolean leftMouseDown, boolean ctrlDown, boolean replaceWithLineAxis,
                          AxiomWorldRenderContext axiomWorldRenderContext, int index) {
        boolean updated = false;
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                gizmo.update(axiomWorldRenderContext.nanos(), oldInverseLookDirection, leftMouseDown, ctrlDown, replaceWithLineAxis);
                // An axis flag is true when the render context position exceeds the gizmo target
                // on that same coordinate.
                gizmo.setAxisDirections(axiomWorldRenderContext.position().field_1352 > gizmo.getTargetPosition().method_10263(),
                        axiomWorldRenderContext.position().field_1351 > gizmo.getTargetPosition().method_10264(),
                        axiomWorldRenderContext.position().field_1350 > gizmo.getTargetPosition().method_10260());
                gizmo.render(axiomWorldRenderContext, ctrlDown);
            }
        }
        return updated;
    }

    /**
     * Only LEFT_MOUSE is handled; any other action gives NOT_HANDLED. A click that an already
     * active gizmo reports yields USED_CONT with no change. Otherwise, the first inactive gizmo
     * that reports it is kept, every other gizmo's axes are cleared, and USED_STOP is returned. A
     * click on nothing clears all axes and yields USED_CONT.
     */
    public UserAction.ActionResult callAction(UserAction action, Object value) {
        switch (action) {
            case LEFT_MOUSE -> {
                // Must run before getNewSelected, so a click on the active gizmo is not treated as
                // choosing a new one.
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
     * Does not touch g's own enableAxes; only the other gizmos are switched off.
     */
    private void disableExcept(Gizmo g) {
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                if (gizmo != g) {
                    gizmo.enableAxes = false;
                }
            }
        }
    }

    /**
     * Returns the first inactive gizmo that reports a left click, scanning roots and then gizmos
     * in order, or null when there is none.
     */
    private Gizmo getNewSelected() {
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                if (!gizmo.enableAxes && gizmo.leftClick()) {
                    return gizmo;
                }
            }
        }
        return null;
    }

    private boolean checkAlreadyActive() {
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                if (gizmo.enableAxes && gizmo.leftClick()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true at the first hovered gizmo and false when roots is empty or nothing is hovered.
     */
    public boolean isGizmoHovered() {
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                if (gizmo.isHovered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns without changes when there are no roots or the first root has no gizmos. Otherwise
     * only the first gizmo of the first root ends enabled; with three roots of two gizmos each,
     * that is one enabled and five disabled.
     */
    public void select() {
        if (roots.isEmpty() || roots.get(0).gizmos().isEmpty()) return;
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                gizmo.enableAxes = false;
            }
        }
        roots.get(0).gizmos().get(0).enableAxes = true;
    }

    public void deselect() {
        for (Root root : roots) {
            for (Gizmo gizmo : root.gizmos()) {
                gizmo.enableAxes = false;
            }
        }
    }
}
