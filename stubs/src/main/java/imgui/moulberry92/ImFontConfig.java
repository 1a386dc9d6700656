// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

public class ImFontConfig {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** No glyph is rasterized, so merging into the previous font changes nothing here. */
    public void setMergeMode(boolean mergeMode) {
    }
}
