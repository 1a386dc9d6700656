// Stand-in for Axiom (com.moulberry.axiom.render.ChunkRenderOverrider): holds only what the mod calls.
// Lets a tool hide world blocks while it previews; rendering does nothing.
package com.moulberry.axiom.render;

import com.moulberry.axiom.collections.PositionSet;
import net.minecraft.class_2338;

public class ChunkRenderOverrider {
    public static void acquire(String owner) {
    }

    public static void release(String owner) {
    }

    public static void cutoutBoolean(PositionSet positions, class_2338 offset) {
    }
}
