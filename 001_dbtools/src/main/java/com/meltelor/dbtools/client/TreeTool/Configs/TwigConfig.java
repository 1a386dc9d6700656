/*
 * Holds the twig settings and the gizmos of each Twig, and passes per-frame rendering and left
 * clicks on to those gizmos. Each setting is a one-element array. LoadSettings overwrites element
 * 0 in place, so any code holding the array object sees the loaded value. Every gizmo method walks
 * all gizmos of every Twig in twigs. render updates and draws them, callAction decides on a left
 * click which gizmo keeps its axes, and select and deselect switch the axes of all of them.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.meltelor.dbtools.client.TreeTool.Tree.Records.Twig;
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
public class TwigConfig {
    /**
     * These initial values equal the fallbacks in LoadSettings.loadTwigConfig, so change the two
     * together.
     */
    public int[] perBranch = {3};
    public float[] length = {3.0f};
    public float[] lengthVariance = {0.0f};
    public float[] radiusBegin = {0.3f};
    public float[] radiusEnd = {0.0f};
    public float[] yDirection = {0.2f};
    public int[] bendX = {0};
    public int[] bendY = {0};
    public int[] bendZ = {0};

    public List<Twig> twigs = new ArrayList<>();
    /**
     * The loader replaces this whole list only when a saved list resolves to at least one block;
     * otherwise these entries stay.
     */
    public List<CustomBlockState> blocks = new ArrayList<>();

    public boolean render(class_243 lookDirection, boolean isLeftDown, boolean isCtrlDown, boolean showGizmo, AxiomWorldRenderContext rc, int currentlySelected) {
        boolean recalculate = false;

        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                gizmo.update(rc.nanos(), lookDirection, isLeftDown, isCtrlDown, showGizmo);
                // Each axis flag is true when the context position is greater than the gizmo's
                // target on that coordinate, so the flags flip as the viewer crosses the target.
                gizmo.setAxisDirections(rc.position().field_1352 > gizmo.getTargetPosition().method_10263(), rc.position().field_1351 > gizmo.getTargetPosition().method_10264(), rc.position().field_1350 > gizmo.getTargetPosition().method_10260());
                gizmo.render(rc, isCtrlDown);
            }
        }

        return recalculate;
    }

    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return switch (action) {
            case LEFT_MOUSE -> {
                // A click on a gizmo whose axes are already on is left to that gizmo and the
                // action continues. This check has to come before the search for a new selection.
                if (checkAlreadyActive()) {
                    yield UserAction.ActionResult.USED_CONT;
                }

                Gizmo selectedGizmo = getNewSelected();
                if (selectedGizmo != null) {
                    // Only the other gizmos are switched off; nothing here sets enableAxes on the
                    // chosen one.
                    disableExcept(selectedGizmo);
                    yield UserAction.ActionResult.USED_STOP;
                } else {
                    // A click that hits no gizmo clears every selection but still lets the action
                    // continue.
                    deselect();
                }

                yield UserAction.ActionResult.USED_CONT;
            }
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    private void disableExcept(Gizmo selectedGizmo) {
        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                if (gizmo != selectedGizmo) {
                    gizmo.enableAxes = false;
                }
            }
        }
    }

    private Gizmo getNewSelected() {
        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                if (!gizmo.enableAxes && gizmo.leftClick()) {
                    return gizmo;
                }
            }
        }
        return null;
    }

    private boolean checkAlreadyActive() {
        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                if (gizmo.enableAxes && gizmo.leftClick()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGizmoHovered() {
        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                if (gizmo.isHovered()) return true;
            }
        }
        return false;
    }

    public void select() {
        // Returns early when there is no twig or the first twig has no gizmos, since get(0) below
        // would otherwise throw.
        if (this.twigs.isEmpty() || this.twigs.get(0).gizmos().isEmpty()) return;

        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                gizmo.enableAxes = false;
            }
        }

        this.twigs.get(0).gizmos().get(0).enableAxes = true;
    }

    public void deselect() {
        for (Twig twig : this.twigs) {
            for (Gizmo gizmo : twig.gizmos()) {
                gizmo.enableAxes = false;
            }
        }
    }
}
