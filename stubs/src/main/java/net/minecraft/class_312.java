// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Mouse: the cursor in window pixels (where the session put the ImGui mouse).
package net.minecraft;

public class class_312 {
    public double method_1603() {
        return standin.Ui.mouseX();
    }

    public double method_1604() {
        return standin.Ui.mouseY();
    }
}
