// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Screen: a game screen with a title; the frame renders the open one.
package net.minecraft;

public class class_437 {
    protected final class_2561 field_22785;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }
}
