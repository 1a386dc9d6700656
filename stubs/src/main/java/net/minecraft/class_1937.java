// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// World: blocks by position.
package net.minecraft;

public abstract class class_1937 implements class_1922 {
}
