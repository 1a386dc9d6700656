// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// SoundEvents.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_15015 = new class_3414(class_2960.method_60654("ui.button.click"));
}
