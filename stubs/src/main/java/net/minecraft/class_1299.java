// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// EntityType: only whether entities of the type are saved with a structure.
package net.minecraft;

public class class_1299 {
    private final boolean saveable;

    class_1299(boolean saveable) {
        this.saveable = saveable;
    }

    public boolean method_5893() {
        return saveable;
    }
}
