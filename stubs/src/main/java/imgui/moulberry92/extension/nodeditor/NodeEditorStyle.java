// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.extension.nodeditor;

/** The node editor's default style sizes. */
public class NodeEditorStyle {
    public float getNodePaddingX() {
        return 8.0f;
    }

    public float getNodePaddingY() {
        return 8.0f;
    }

    public float getNodePaddingZ() {
        return 8.0f;
    }

    public float getNodePaddingW() {
        return 8.0f;
    }

    public float getNodeRounding() {
        return 12.0f;
    }
}
