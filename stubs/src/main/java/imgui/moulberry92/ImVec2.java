// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

/** A 2D vector. */
public class ImVec2 {
    public float x;
    public float y;

    public ImVec2() {
    }

    public ImVec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

}
