// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

public class ImFontConfig {
    private String name = "";
    private boolean mergeMode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMergeMode(boolean mergeMode) {
        this.mergeMode = mergeMode;
    }
}
