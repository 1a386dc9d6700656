// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// SoundManager: plays nothing.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1109 sound) {
    }
}
