// Stand-in for Axiom: holds only what the mod calls.
// Material families (full block, stairs, slab: HDVoxelMap's table) and the swap of a state's
// material that keeps its shape properties.
package com.moulberry.axiom.block_maps;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

public class FamilyMap {
    public record AxiomBlockFamily(class_2248 base, class_2248 stair, class_2248 slab) {}

    /** The family whose full block is base, or null. */
    public static AxiomBlockFamily getFamilyForBase(class_2248 base) {
        HDVoxelMap.HDVoxelBaseBlocks blocks = HDVoxelMap.families().get(base);
        if (blocks == null || blocks.full() != base) return null;
        return new AxiomBlockFamily(blocks.full(), blocks.stair(), blocks.slab());
    }

    /**
     * The same shape in the family's material: stairs keep facing, half, shape and waterlogging,
     * slabs keep type and waterlogging, any other block becomes the family's full block.
     */
    public static class_2680 typeReplace(class_2680 state, AxiomBlockFamily family, class_2338 pos, class_1937 level) {
        class_2248 block = state.method_26204();
        if (block instanceof class_2510) {
            class_2680 result = family.stair().method_9564();
            result = copy(state, result, class_2510.field_11571);
            result = copy(state, result, class_2510.field_11572);
            result = copy(state, result, class_2510.field_11565);
            return copy(state, result, class_2482.field_11502);
        }
        if (block instanceof class_2482) {
            class_2680 result = copy(state, family.slab().method_9564(), class_2482.field_11501);
            return copy(state, result, class_2482.field_11502);
        }
        return family.base().method_9564();
    }

    private static <T extends Comparable<T>> class_2680 copy(class_2680 from, class_2680 to, class_2769<T> property) {
        return from.method_28498(property) && to.method_28498(property) ? to.method_11657(property, from.method_11654(property)) : to;
    }
}
