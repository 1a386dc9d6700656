/*
 * Holds the trunk shape settings, such as length, radii, end offsets, bends, shape, lobe count and
 * twist, together with one Trunk record whose gizmos the user drags. render updates and draws
 * those gizmos each frame and reports whether any of them moved. callAction routes a left click so
 * that at most one gizmo keeps enableAxes set, and select and deselect set that state directly.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.meltelor.dbtools.client.TreeTool.Tree.Records.Trunk;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.AxiomWorldRenderContext;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class TrunkConfig {

    //shape.
    public float[] length = new float[]{18.5f};

    public float[] radiusBegin = new float[]{1.1f};

    public float[] radiusEnd = new float[]{0f};

    public int[] endXOffset = new int[]{1};

    public int[] endZOffset = new int[]{4};

    public int[] bendX = new int[]{6};

    public int[] bendY = new int[]{0};

    public int[] bendZ = new int[]{6};

    public int[] shape = new int[]{0};

    public int[] lobeCount = new int[]{4};

    public float[] twistRotations = new float[]{0f};

    //gizmos.
    public Trunk record;

    /**
     * Block states for the trunk, stored as a fresh empty list per instance.
     */
    public List<CustomBlockState> blocks = new ArrayList<>();

    public TrunkConfig() {
    }

    /**
     * record must be assigned before this or any selection method is called, because each of them
     * reads its gizmos directly.
     */
    public boolean render(class_243 oldInverseLookDirection, boolean leftMouseDown, boolean ctrlDown, boolean replaceWithLineAxis,
                          AxiomWorldRenderContext axiomWorldRenderContext, int index) {
        // Becomes true if at least one gizmo's target changed this frame; every remaining gizmo is
        // still updated and drawn after the first change.
        boolean updated = false;
        for (Gizmo gizmo : record.gizmos()) {
            // Captured before update so that a drag during this frame shows up as a difference
            // afterwards.
            class_2338 oldPosition = gizmo.getTargetPosition();
            gizmo.update(axiomWorldRenderContext.nanos(), oldInverseLookDirection, leftMouseDown, ctrlDown, replaceWithLineAxis);
            gizmo.setAxisDirections(axiomWorldRenderContext.position().field_1352 > gizmo.getTargetPosition().method_10263(),
                    axiomWorldRenderContext.position().field_1351 > gizmo.getTargetPosition().method_10264(),
                    axiomWorldRenderContext.position().field_1350 > gizmo.getTargetPosition().method_10260());
            gizmo.render(axiomWorldRenderContext, ctrlDown);
            // a moved gizmo means the trunk must be recalculated
            if (!gizmo.getTargetPosition().equals(oldPosition)) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Only LEFT_MOUSE is handled, and other actions return NOT_HANDLED. A click on the active
     * gizmo gives USED_CONT with no change. A click on an inactive gizmo clears all other gizmos
     * and gives USED_STOP. A click on none clears every gizmo and gives USED_CONT.
     */
    public UserAction.ActionResult callAction(UserAction action, Object value) {
        switch (action) {
            case LEFT_MOUSE -> {
                // Runs before getNewSelected, so clicking the gizmo that is already active is not
                // handled as a new selection.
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
     * g's own enableAxes keeps its current value; only the others are cleared.
     */
    private void disableExcept(Gizmo g) {
        for (Gizmo gizmo : record.gizmos()) {
            if (gizmo != g) {
                gizmo.enableAxes = false;
            }
        }
    }

    /**
     * Returns the first inactive gizmo, in list order, that reports a left click, or null.
     */
    private Gizmo getNewSelected() {
        for (Gizmo gizmo : record.gizmos()) {
            if (!gizmo.enableAxes && gizmo.leftClick()) {
                return gizmo;
            }
        }
        return null;
    }

    private boolean checkAlreadyActive() {
        for (Gizmo gizmo : record.gizmos()) {
            if (gizmo.enableAxes && gizmo.leftClick()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the branch and root versions, this has no empty-list guard: it requires record to
     * hold at least one gizmo and then leaves only the first one enabled.
     */
    public void select() {
        for (Gizmo gizmo : record.gizmos()) {
            gizmo.enableAxes = false;
        }
        record.gizmos().get(0).enableAxes = true;
    }

    public void deselect() {
        for (Gizmo gizmo : record.gizmos()) {
            gizmo.enableAxes = false;
        }
    }
}
