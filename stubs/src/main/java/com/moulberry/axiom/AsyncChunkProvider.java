// Stand-in for Axiom (com.moulberry.axiom.AsyncChunkProvider): holds only what the mod calls.
// Reads blocks of a level for work off the main thread; subclasses may serve other blocks.
package com.moulberry.axiom;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class AsyncChunkProvider {
    private final class_1937 level;

    public AsyncChunkProvider(class_1937 level) {
        this.level = level;
    }

    public class_2680 getBlockState(class_2338 pos) {
        return this.level.method_8320(pos);
    }
}
