// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Fluid: only named as the type of fluid tags.
package net.minecraft;

public class class_3611 {
}
