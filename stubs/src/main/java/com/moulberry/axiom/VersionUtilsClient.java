// Stand-in for Axiom (com.moulberry.axiom.VersionUtilsClient): holds only what the mod calls.
package com.moulberry.axiom;

import net.minecraft.class_2960;
import net.minecraft.class_332;

public class VersionUtilsClient {
    /** Draws part (u, v, width, height) of a 256x256 texture at (x, y); rendering does nothing. */
    public static void blit256(class_332 graphics, class_2960 texture, int x, int y, int u, int v, int width, int height) {
    }
}
