// Stand-in for Axiom (com.moulberry.axiom.world_modification.CompressedBlockEntity): holds only what
// the mod and the other stand-ins call. The data of one block entity (its NBT), kept beside a region.
package com.moulberry.axiom.world_modification;

import net.minecraft.class_2487;

public class CompressedBlockEntity {
    private final class_2487 tag;

    public CompressedBlockEntity(class_2487 tag) {
        this.tag = tag;
    }

    public static CompressedBlockEntity compress(class_2487 tag) {
        return new CompressedBlockEntity(tag.method_10553());
    }

    /** A copy of the block entity's NBT. */
    public class_2487 decompress() {
        return this.tag.method_10553();
    }
}
