// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// InputUtil: only the kind of a key.
package net.minecraft;

public class class_3675 {
    /** InputUtil.Type. */
    public enum class_307 {
        field_1668
    }
}
