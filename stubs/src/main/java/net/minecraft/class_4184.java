// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Camera: at the player's eye, looking where the player looks.
package net.minecraft;

public class class_4184 {
    public class_243 method_19326() {
        class_1297 e = class_310.method_1551().method_1560();
        return e.method_5836(1f);
    }
}
