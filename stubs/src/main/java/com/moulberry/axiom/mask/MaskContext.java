// Stand-in for Axiom (com.moulberry.axiom.mask.MaskContext): holds only what the mod calls.
// The position a mask is tested at, and the blocks (world or chunk provider) it reads.
package com.moulberry.axiom.mask;

import com.moulberry.axiom.AsyncChunkProvider;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class MaskContext {
    private final AsyncChunkProvider chunkProvider;
    private int x, y, z;

    public MaskContext(class_1937 level) {
        this(new AsyncChunkProvider(level));
    }

    public MaskContext(AsyncChunkProvider chunkProvider) {
        this.chunkProvider = chunkProvider;
    }

    public void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block at the tested position. */
    public class_2680 getBlockState() {
        return this.chunkProvider.getBlockState(new class_2338(this.x, this.y, this.z));
    }
}
