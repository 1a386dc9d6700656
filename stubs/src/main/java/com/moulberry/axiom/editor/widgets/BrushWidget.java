// Stand-in for Axiom's BrushWidget (Axiom). Holds only what the mod calls.
// The brush settings of a brush tool: its radius (the stand-in's brush is a ball), the brush it
// makes, and those settings saved to and loaded from NBT. Previews draw nothing.
package com.moulberry.axiom.editor.widgets;

import com.moulberry.axiom.brush_shapes.BrushShape;
import com.moulberry.axiom.render.AxiomWorldRenderContext;

import imgui.moulberry92.ImGui;

import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public class BrushWidget {
    private final float[] radius = {3f};

    public void displayImgui() {
        ImGui.sliderFloat("Brush Radius", this.radius, 0f, 32f);
    }

    public BrushShape getBrushShape() {
        return new BrushShape(this.radius[0]);
    }

    public void renderPreview(AxiomWorldRenderContext context, class_243 position, int colour) {
    }

    // Resizing the brush by dragging the mouse: the stand-in has no such drag.
    public boolean initiateAdjustment() {
        return false;
    }

    public class_241 renderAdjustment(float mouseX, float mouseY, class_241 mouseDelta) {
        return mouseDelta;
    }

    public void writeSettings(class_2487 tag) {
        tag.method_10548("BrushRadius", this.radius[0]);
    }

    public void loadSettings(class_2487 tag) {
        if (tag.method_10545("BrushRadius")) {
            this.radius[0] = tag.method_10583("BrushRadius");
        }
    }
}
