// Stand-in for Axiom (com.moulberry.axiom.custom_blocks.CustomBlockState): holds only what the mod calls.
// A block state as Axiom sees it; vanilla states (class_2680) are custom states, so the mod casts
// between the two.
package com.moulberry.axiom.custom_blocks;

import com.moulberry.axiom.editor.palette.CustomBlockStateOrTombstone;
import java.util.Collection;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

public interface CustomBlockState extends CustomBlockStateOrTombstone {
    default class_2680 getVanillaState() {
        return (class_2680) this;
    }

    default Collection<class_2769<?>> getProperties() {
        return this.getVanillaState().method_28501();
    }

    default CustomBlock getCustomBlock() {
        return (CustomBlock) this.getVanillaState().method_26204();
    }
}
