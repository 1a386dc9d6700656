// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.type;

/** A text a widget can change in place (the capacity is not enforced). */
public class ImString {
    private String value;

    public ImString() {
        this("");
    }

    public ImString(String value) {
        this.value = value == null ? "" : value;
    }

    public ImString(String value, int capacity) {
        this(value);
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value == null ? "" : value;
    }

    public void set(String value, boolean resize) {
        set(value);
    }

    public void clear() {
        value = "";
    }
}
