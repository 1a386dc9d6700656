// Stand-in for Axiom (com.moulberry.axiom.render.AxiomWorldRenderContext): holds only what the mod calls.
// What a tool gets when the world is drawn: the pose stack, the camera position and the frame time.
package com.moulberry.axiom.render;

import net.minecraft.class_243;
import net.minecraft.class_4587;

public class AxiomWorldRenderContext {
    private final class_4587 poseStack;
    private final class_243 position;
    private final long nanos;

    public AxiomWorldRenderContext(class_4587 poseStack, class_243 position, long nanos) {
        this.poseStack = poseStack;
        this.position = position;
        this.nanos = nanos;
    }

    public class_4587 poseStack() { return this.poseStack; }

    /** The camera position. */
    public class_243 position() { return this.position; }

    public double x() { return this.position.field_1352; }

    public double y() { return this.position.field_1351; }

    public double z() { return this.position.field_1350; }

    /** Time of the frame, in nanoseconds. */
    public long nanos() { return this.nanos; }
}
