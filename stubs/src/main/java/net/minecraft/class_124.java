// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Formatting.
package net.minecraft;

public enum class_124 {
    field_1061
}
