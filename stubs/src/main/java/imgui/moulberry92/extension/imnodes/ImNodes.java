// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.extension.imnodes;

/** No imnodes editor is drawn, so nothing is ever selected. */
public final class ImNodes {
    private ImNodes() {
    }

    public static int numSelectedNodes() {
        return 0;
    }

    public static void getSelectedNodes(int[] nodeIds) {
    }
}
