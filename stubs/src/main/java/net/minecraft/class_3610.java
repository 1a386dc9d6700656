// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// FluidState: water, lava or none.
package net.minecraft;

public class class_3610 {
    private final class_6862<class_3611> tag;

    class_3610(class_6862<class_3611> tag) {
        this.tag = tag;
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        return this.tag == tag;
    }

    public boolean method_15769() {
        return tag == null;
    }
}
