// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

import standin.Ui;

/** Draws nothing; text drawn through it is written to the screen text. */
public class ImDrawList {
    public void addText(float x, float y, int color, String text) {
        Ui.line("text", text);
    }

    public void addLine(float x1, float y1, float x2, float y2, int color) {
    }

    public void addLine(float x1, float y1, float x2, float y2, int color, float thickness) {
    }

    public void addRect(float x1, float y1, float x2, float y2, int color) {
    }

    public void addRect(float x1, float y1, float x2, float y2, int color, float rounding, int flags, float thickness) {
    }

    public void addRectFilled(float x1, float y1, float x2, float y2, int color) {
    }

    public void addRectFilled(float x1, float y1, float x2, float y2, int color, float rounding) {
    }

    public void addTriangleFilled(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
    }

    public void addCircle(float x, float y, float radius, int color) {
    }

    public void addCircleFilled(float x, float y, float radius, int color) {
    }

    public void addImage(long textureId, float x1, float y1, float x2, float y2, float uv0x, float uv0y, float uv1x, float uv1y) {
    }
}
