// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Overlay (the loading overlay is one).
package net.minecraft;

public abstract class class_4071 {
}
