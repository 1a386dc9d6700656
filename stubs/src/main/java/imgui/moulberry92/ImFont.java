// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

/** A font: its debug name (the config's name) and the size it was added with. */
public class ImFont {
    private final String debugName;
    private final float legacySize;

    ImFont(String debugName, float legacySize) {
        this.debugName = debugName;
        this.legacySize = legacySize;
    }

    public String getDebugName() {
        return debugName;
    }

    public float getLegacySize() {
        return legacySize;
    }
}
