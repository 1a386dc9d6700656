// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.callback;

public abstract class ImListClipperCallback {
    public abstract void accept(int index);
}
