// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtSizeTracker: no limit is kept here.
package net.minecraft;

public class class_2505 {
    private class_2505() {
    }

    public static class_2505 method_53898() {
        return new class_2505();
    }
}
