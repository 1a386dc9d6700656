// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.type;

/** A long a query can fill in place. */
public class ImLong {
    private long value;

    public ImLong() {
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
