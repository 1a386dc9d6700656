// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Screen: a game screen; the frame renders the open one.
package net.minecraft;

public class class_437 {
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }
}
