// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
package net.minecraft;

public enum class_1306 { field_6182, field_6183 }
