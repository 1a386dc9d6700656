// Stand-in for Axiom's SwitchHotbarScreen (Axiom). Holds only what the mod's SwitchHotbarScreenMixin
// shadows and targets. The screen Axiom opens to switch hotbars and set the fly speed; it keeps the
// element last clicked (type, time, mouse button) until the mouse is released.
package com.moulberry.axiom.screen;

import net.minecraft.class_332;
import net.minecraft.class_437;

public class SwitchHotbarScreen extends class_437 {
    private int clickedElementType = 0;
    private long clickedElementTime = 0;
    private int clickedButton = 0;

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        this.clickedElementType = 0;
        this.clickedElementTime = System.currentTimeMillis();
        this.clickedButton = button;
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        this.clickedElementType = 0;
        return false;
    }
}
