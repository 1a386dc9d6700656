// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.flag;

public final class ImGuiInputTextFlags {
    public static final int ReadOnly = 1 << 14;

    private ImGuiInputTextFlags() {
    }
}
