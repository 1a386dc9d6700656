// Stand-in for Axiom (com.moulberry.axiom.utils.BlockManipulation): holds only what the mod calls.
package com.moulberry.axiom.utils;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

public class BlockManipulation {
    /** The state with each of the given properties set to a random one of its values. */
    public static CustomBlockState applyRandomProperties(CustomBlockState state, Set<class_2769<?>> randomProperties) {
        class_2680 result = state.getVanillaState();
        if (randomProperties != null) {
            for (class_2769<?> property : randomProperties) {
                if (result.method_28498(property)) result = withRandom(result, property);
            }
        }
        return (CustomBlockState) (Object) result;
    }

    /**
     * Puts newState at (x, y, z) of the region. With copyProperties the properties the old block
     * there and the new block share keep the old values; with typeReplace the old block's shape kind
     * is kept (a stair, slab or wall stays one: the new block is used only when it is of the same
     * kind, else the old block keeps its place). Random properties are then applied.
     */
    public static void setWithCopyPropertiesAndTypeReplace(ChunkedBlockRegion region, int x, int y, int z, CustomBlockState newState,
                                                           boolean copyProperties, boolean typeReplace, Set<class_2769<?>> randomProperties,
                                                           MaskContext maskContext, class_2338.class_2339 mutablePos) {
        mutablePos.method_10103(x, y, z);
        maskContext.setPosition(x, y, z);
        class_2680 old = region.getBlockStateOrAir(x, y, z);
        class_2680 result = newState.getVanillaState();
        if (typeReplace && !old.method_26215() && old.method_26204().getClass() != result.method_26204().getClass()) {
            return;
        }
        if (copyProperties) {
            for (class_2769<?> property : old.method_28501()) {
                if (result.method_28498(property)) result = copy(old, result, property);
            }
        }
        region.addBlock(x, y, z, applyRandomProperties((CustomBlockState) (Object) result, randomProperties).getVanillaState());
    }

    private static <T extends Comparable<T>> class_2680 copy(class_2680 from, class_2680 to, class_2769<T> property) {
        return to.method_11657(property, from.method_11654(property));
    }

    private static <T extends Comparable<T>> class_2680 withRandom(class_2680 state, class_2769<T> property) {
        List<T> values = new ArrayList<>(property.method_11898());
        return state.method_11657(property, values.get(ThreadLocalRandom.current().nextInt(values.size())));
    }
}
