// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// World: blocks by position.
package net.minecraft;

public abstract class class_1937 implements class_1922 {
    /** Sets a block; flags (neighbour updates, client sync) do nothing here. */
    public abstract boolean method_8652(class_2338 pos, class_2680 state, int flags);
}
