// Stand-in for Axiom (com.moulberry.axiom.custom_blocks.CustomBlock): holds only what the mod calls.
// A block as Axiom sees it; vanilla blocks (class_2248) are custom blocks.
package com.moulberry.axiom.custom_blocks;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public interface CustomBlock {
    default class_2960 axiom$getIdentifier() {
        return class_7923.field_41175.method_10221((class_2248) this);
    }

    default String axiom$translationKey() {
        class_2960 id = this.axiom$getIdentifier();
        return "block." + id.method_12836() + "." + id.method_12832();
    }
}
