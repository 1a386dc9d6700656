// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.flag;

public final class ImGuiCond {
    public static final int FirstUseEver = 4;
    public static final int Appearing = 8;

    private ImGuiCond() {
    }
}
