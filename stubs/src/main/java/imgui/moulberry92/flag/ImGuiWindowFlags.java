// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.flag;

public final class ImGuiWindowFlags {
    public static final int AlwaysAutoResize = 1 << 6;

    private ImGuiWindowFlags() {
    }
}
