// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Vec2f: two floats.
package net.minecraft;

public class class_241 {
    public final float field_1343, field_1342;

    public class_241(float x, float y) {
        this.field_1343 = x;
        this.field_1342 = y;
    }
}
