// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// PositionedSoundInstance.
package net.minecraft;

public class class_1109 {
    private class_1109() {
    }

    public static class_1109 method_47978(class_3414 sound, float pitch) {
        return new class_1109();
    }
}
