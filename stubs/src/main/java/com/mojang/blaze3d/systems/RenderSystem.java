// Stand-in for Minecraft's RenderSystem (not obfuscated): holds only what the mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    /** The stand-in game runs everything on one thread, the render thread. */
    public static boolean isOnRenderThread() {
        return true;
    }
}
