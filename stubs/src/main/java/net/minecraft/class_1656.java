// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// PlayerAbilities: the fly speed (0.05 by default).
package net.minecraft;

public class class_1656 {
    private float flySpeed = 0.05f;

    public float method_7252() {
        return flySpeed;
    }

    public void method_7248(float speed) {
        this.flySpeed = speed;
    }
}
