// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// SplashOverlay: the resource loading overlay; never shown here.
package net.minecraft;

public class class_425 extends class_4071 {
}
