// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

import imgui.moulberry92.callback.ImListClipperCallback;

/** Every row counts as visible. */
public class ImGuiListClipper {
    public static void forEach(int itemsCount, int itemsHeight, ImListClipperCallback callback) {
        for (int i = 0; i < itemsCount; i++) {
            callback.accept(i);
        }
    }
}
