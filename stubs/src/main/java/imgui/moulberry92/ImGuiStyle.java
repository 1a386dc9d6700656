// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

/** ImGui's default style sizes. */
public class ImGuiStyle {
    public float getFramePaddingX() {
        return 4.0f;
    }

    public float getFramePaddingY() {
        return 3.0f;
    }

    public float getItemSpacingX() {
        return 8.0f;
    }

    public float getItemSpacingY() {
        return 4.0f;
    }

    public float getItemInnerSpacingX() {
        return 4.0f;
    }

    public float getWindowPaddingX() {
        return 8.0f;
    }

    public float getWindowPaddingY() {
        return 8.0f;
    }
}
