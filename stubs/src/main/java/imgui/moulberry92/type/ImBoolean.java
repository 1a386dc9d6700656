// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.type;

/** A boolean a widget can change in place. */
public class ImBoolean {
    private boolean value;

    public ImBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
