// Stand-in for Axiom (com.moulberry.axiom.gizmo.ExtrudedGizmo): holds only what the mod calls.
// Extrudes a new point from a handle along one of its axes: the axis line the player's look ray
// passes closest to, at the point of that line nearest the ray. Rendering does nothing.
package com.moulberry.axiom.gizmo;

import com.moulberry.axiom.render.AxiomWorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public class ExtrudedGizmo {
    private final class_1297 player;
    private final Gizmo gizmo;

    public ExtrudedGizmo(class_1297 player, Gizmo gizmo) {
        this.player = player;
        this.gizmo = gizmo;
    }

    /** The block on the chosen axis line nearest the look ray, or null when no axis fits. */
    public class_2338 getBlockPos(class_243 lookDirection) {
        if (lookDirection == null) return null;
        class_243 eye = this.player.method_5836(1.0f);
        class_243 d = lookDirection.method_1029();
        class_243 centre = this.gizmo.getInterpPosition();
        class_243[] axes = {new class_243(1, 0, 0), new class_243(0, 1, 0), new class_243(0, 0, 1)};
        double bestDistance = Double.MAX_VALUE;
        class_2338 best = null;
        for (class_243 axis : axes) {
            double b = axis.method_1026(d);
            double denominator = 1 - b * b;
            if (denominator < 1.0E-4) continue; // looking along this axis
            class_243 w = centre.method_1020(eye);
            double dw = d.method_1026(w), aw = axis.method_1026(w);
            double t = (b * dw - aw) / denominator; // along the axis line
            double s = (dw - b * aw) / denominator; // along the look ray
            if (s < 0) continue;
            class_243 onAxis = centre.method_1019(axis.method_1021(t));
            double distance = onAxis.method_1020(eye.method_1019(d.method_1021(s))).method_1033();
            if (distance < bestDistance) {
                bestDistance = distance;
                long steps = Math.round(t);
                best = this.gizmo.getTargetPosition().method_10069((int) (axis.field_1352 * steps), (int) (axis.field_1351 * steps), (int) (axis.field_1350 * steps));
            }
        }
        return best;
    }

    public void render(AxiomWorldRenderContext context, class_243 lookDirection) {
    }
}
