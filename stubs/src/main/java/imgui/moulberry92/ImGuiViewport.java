// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

/** The game window: 1920 x 1080 at the origin. */
public class ImGuiViewport {
    public float getPosX() {
        return 0.0f;
    }

    public float getPosY() {
        return 0.0f;
    }

    public ImVec2 getCenter() {
        return new ImVec2(960.0f, 540.0f);
    }
}
