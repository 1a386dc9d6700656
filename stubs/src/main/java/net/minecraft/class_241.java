// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Vec2f: only named as the mouse delta a brush adjustment passes on.
package net.minecraft;

public class class_241 {
}
