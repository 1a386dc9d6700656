// Stand-in for Axiom (com.moulberry.axiom.gizmo.Gizmo): holds only what the mod calls.
// A movable handle at a block position (plus a sub-block offset). The stand-in has no mouse
// cursor: the crosshair (the camera's look ray) hovers the handle's centre, a left click selects
// it. Holding the left button down on the hovered handle of a shown gizmo grabs it: until release it
// keeps its place relative to the camera, so moving the view drags it (by whole blocks). Positions
// also move through moveTo and scrolling. The rotation ring of the gizmo shown last is turned by
// standinTurnRing (the session's `ring`): held (peek) for one update, released (pop, once) at the
// next, snapped to rotationSnapRadians. Rendering does nothing.
package com.moulberry.axiom.gizmo;

import com.moulberry.axiom.utils.PositionUtils;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;

public class Gizmo {
    /** How close the look ray must pass to the handle's centre to hover it, in blocks. */
    private static final double HOVER_RADIUS = 0.5;

    public boolean enableAxes = true;
    public boolean enableRotation = false;
    public boolean enableScale = true;
    public boolean yAxisRotationOnly = false;
    public float rotationSnapRadians = (float) (Math.PI / 2);

    private class_2338 targetPosition;
    private class_243 offset;
    private boolean wasLeftDown = false;
    /** While grabbed: the target and the camera's eye at the grab; null otherwise. */
    private class_2338 grabTarget = null;
    private class_243 grabEye = null;
    /** The gizmo with a rotation ring updated last, which standinTurnRing turns. */
    private static Gizmo standinShown;
    /** A ring turn asked, the one being dragged, and the finished one not yet taken. */
    private GizmoRotation ringAsked, ringHeld, ringDone;

    /** A finished or ongoing turn of the rotation ring: the axis and the angle. */
    public record GizmoRotation(class_2350.class_2351 axis, float radians) {}

    public Gizmo(class_2338 position) {
        this(position, new class_243(0, 0, 0));
    }

    public Gizmo(class_2338 position, class_243 offset) {
        this.targetPosition = position;
        this.offset = offset;
    }

    /** A handle at a point: the block holding it, the rest as offset from that block's centre. */
    public Gizmo(class_243 position) {
        this(class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350),
                new class_243(position.field_1352 - Math.floor(position.field_1352) - 0.5,
                        position.field_1351 - Math.floor(position.field_1351) - 0.5,
                        position.field_1350 - Math.floor(position.field_1350) - 0.5));
    }

    public class_2338 getTargetPosition() {
        return this.targetPosition;
    }

    /** Where the handle is drawn: the block's centre plus the offset. */
    public class_243 getInterpPosition() {
        return new class_243(this.targetPosition.method_10263() + 0.5 + this.offset.field_1352,
                this.targetPosition.method_10264() + 0.5 + this.offset.field_1351,
                this.targetPosition.method_10260() + 0.5 + this.offset.field_1350);
    }

    public class_243 getOffset() {
        return this.offset;
    }

    public void setOffset(class_243 offset) {
        this.offset = offset;
    }

    public void moveTo(class_2338 position) {
        this.targetPosition = position;
    }

    /** Which way each axis arrow is drawn (true = positive); drawing does nothing here. */
    public void setAxisDirections(boolean positiveX, boolean positiveY, boolean positiveZ) {
    }

    /** Per-frame update with the look direction and mouse state: grabs, drags and releases. */
    public void update(long nanos, class_243 lookDirection, boolean leftMouseDown, boolean ctrlDown, boolean showGizmo) {
        class_1297 camera = class_310.method_1551().method_1560();
        if (!leftMouseDown || camera == null) {
            this.grabTarget = null;
        } else if (!this.wasLeftDown && this.enableAxes && this.isHovered()) {
            this.grabTarget = this.targetPosition;
            this.grabEye = camera.method_5836(1.0f);
        }
        this.wasLeftDown = leftMouseDown;
        if (showGizmo && this.enableRotation) standinShown = this;
        this.ringDone = this.ringHeld != null ? this.snap(this.ringHeld) : this.ringDone;
        this.ringHeld = this.ringAsked;
        this.ringAsked = null;
        if (this.grabTarget != null) {
            class_243 moved = camera.method_5836(1.0f).method_1020(this.grabEye);
            this.targetPosition = this.grabTarget.method_10069((int) Math.round(moved.field_1352),
                    (int) Math.round(moved.field_1351), (int) Math.round(moved.field_1350));
        }
    }

    public void render(AxiomWorldRenderContext context, boolean ctrlDown) {
    }

    /** Whether the camera's look ray passes through the handle's centre. */
    public boolean isHovered() {
        class_1297 camera = class_310.method_1551().method_1560();
        if (camera == null) return false;
        class_243 eye = camera.method_5836(1.0f);
        class_243 look = camera.method_5720().method_1029();
        class_243 toCentre = this.getInterpPosition().method_1020(eye);
        double along = toCentre.method_1026(look);
        if (along < 0) return false;
        return toCentre.method_1020(look.method_1021(along)).method_1033() <= HOVER_RADIUS;
    }

    /** A left click: selects (shows the axes of) the handle when it is hovered; answers whether it was. */
    public boolean leftClick() {
        if (!this.isHovered()) return false;
        this.enableAxes = true;
        return true;
    }

    public boolean isGrabbed() {
        return this.grabTarget != null;
    }

    /** Scrolling moves the handle along the axis nearest the look direction. */
    public void handleScroll(int scrollX, int scrollY, boolean ctrlDown, class_243 lookDirection) {
        class_2350 direction = PositionUtils.orderedByNearest(lookDirection)[0];
        this.targetPosition = this.targetPosition.method_10079(direction, scrollY);
    }

    /** The turn of the rotation ring being dragged, or null. */
    public GizmoRotation peekGizmoRotation() {
        return this.ringHeld == null ? null : this.snap(this.ringHeld);
    }

    /** The finished turn of the rotation ring, taken once, or null. */
    public GizmoRotation popRotation() {
        GizmoRotation done = this.ringDone;
        this.ringDone = null;
        return done;
    }

    private GizmoRotation snap(GizmoRotation r) {
        float step = this.rotationSnapRadians;
        return step <= 0 ? r : new GizmoRotation(r.axis(), Math.round(r.radians() / step) * step);
    }

    /** Drags the ring about axis ("x", "y" or "z") by that many degrees; a Y-only gizmo turns only about y. */
    public static void standinTurnRing(String axis, float degrees) {
        class_2350.class_2351 a = class_2350.class_2351.valueOf(switch (axis) {
            case "x" -> "field_11048";
            case "y" -> "field_11052";
            case "z" -> "field_11051";
            default -> throw new IllegalArgumentException("no axis " + axis);
        });
        if (standinShown == null || (standinShown.yAxisRotationOnly && a != class_2350.class_2351.field_11052)) {
            throw new IllegalStateException("no rotation ring about " + axis + " shown");
        }
        standinShown.ringAsked = new GizmoRotation(a, (float) Math.toRadians(degrees));
    }
}
