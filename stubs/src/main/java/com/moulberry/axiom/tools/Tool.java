// Stand-in for Axiom (com.moulberry.axiom.tools.Tool): holds only what the mod calls.
// A tool of the editor: its panel, its world preview and the actions routed to it, plus the
// static helpers tools use (raycast from the camera, look direction, active block, mouse state).
package com.moulberry.axiom.tools;

import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.restrictions.AxiomPermission;
import java.util.EnumSet;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;

public interface Tool {
    String name();

    char iconChar();

    default String keybindId() { return ""; }

    default EnumSet<AxiomPermission> requiredPermissions() { return EnumSet.of(AxiomPermission.TOOL); }

    default void reset() {}

    default void toolDeselected() {}

    default UserAction.ActionResult callAction(UserAction action, Object object) {
        return UserAction.ActionResult.NOT_HANDLED;
    }

    default void render(AxiomWorldRenderContext context) {}

    default void displayImguiOptions() {}

    default void writeSettings(class_2487 tag) {}

    default void loadSettings(class_2487 tag) {}

    default void writeSourceInfo(class_2487 tag, boolean server) {}

    /** Label of what Escape does now, or null. */
    default String listenForEsc() { return null; }

    /** Label of what Enter does now, or null. */
    default String listenForEnter() { return null; }

    default boolean handleScroll(int scrollX, int scrollY) { return false; }

    default void afterBlockBufferUndo() {}

    default void afterBlockBufferRedo() {}

    default boolean initiateAdjustment() { return false; }

    default class_241 renderAdjustment(float mouseX, float mouseY, class_241 mouseDelta) { return mouseDelta; }

    default boolean showToolSmoothing() { return false; }

    // Static helpers

    /** The block under the crosshair: solid blocks only, fluids as the camera allows. */
    static RayCaster.RaycastResult raycastBlock() {
        return raycastBlock(false, false, defaultIncludeFluids());
    }

    static RayCaster.RaycastResult raycastBlock(boolean ignoreSelection, boolean includeNonSolid, boolean includeFluids) {
        class_1297 camera = class_310.method_1551().method_1560();
        class_243 look = getLookDirection();
        if (camera == null || look == null || class_310.method_1551().field_1687 == null) return null;
        return RayCaster.raycast(class_310.method_1551().field_1687, camera.method_5836(1.0f), look, includeNonSolid, includeFluids);
    }

    /** Fluids stop the ray unless the camera is inside water or lava. */
    static boolean defaultIncludeFluids() {
        class_1297 camera = class_310.method_1551().method_1560();
        return camera == null || (!camera.method_5799() && !camera.method_5771());
    }

    /** The unit vector the camera looks along, or null without a camera. */
    static class_243 getLookDirection() {
        class_1297 camera = class_310.method_1551().method_1560();
        return camera == null ? null : camera.method_5720();
    }

    static class_2680 getActiveBlock() {
        return ToolManager.activeBlock();
    }

    /** Whether mouse button 0 (left), 1 (right) or 2 (middle) is held. */
    static boolean isMouseDown(int button) {
        return ToolManager.mouseDown(button);
    }

    /** Whether the user cancelled the ongoing use (Escape while a mouse button is held). */
    static boolean cancelUsing() {
        return false;
    }

    static void renderRaycastOverlay(AxiomWorldRenderContext context, RayCaster.RaycastResult result) {}

    static void renderRaycastOverlay(AxiomWorldRenderContext context, class_2338 pos) {}
}
