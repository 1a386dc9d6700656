/*
 * Copies every block entry of one ChunkedBlockRegion into another, reading into at the same
 * coordinates to decide what to write. Two class_2482 states whose field_11501 values differ are
 * written as the default state of the associated HDVoxelMap full block. Two class_2510 states are
 * passed to StairCombiner.combine, and anything else is copied unchanged. Every branch first skips
 * incoming states where method_26215 is true; only the plain copy then asks shouldReplaceExisting,
 * the two merges are written as they are. keepExisting
 * switches writes from addBlock to addBlockIfNotPresent, and only into is modified.
 */
package com.meltelor.dbtools.client.Utils;

import com.meltelor.dbtools.client.Utils.StairCombiner.StairCombiner;
import com.moulberry.axiom.block_maps.HDVoxelMap;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_247;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;

@Environment(EnvType.CLIENT)
public class RegionUtils {

    public static void mergeRegion(ChunkedBlockRegion from, ChunkedBlockRegion into, boolean keepExisting) {
        from.forEachEntry((x, y, z, state) -> {
            class_2680 blockState = (class_2680) state;
            // The associated blocks are looked up for every incoming entry but are used only in
            // the class_2482 branch.
            HDVoxelMap.HDVoxelBaseBlocks hdVoxelBaseBlocks = HDVoxelMap.getAssociatedBlocks(blockState.method_26204());
            class_2680 existingBlockState = into.method_8320(new class_2338(x, y, z));
            // opposite slab halves merge into the full block
            if ((existingBlockState.method_26204() instanceof class_2482) && (blockState.method_26204() instanceof class_2482)
                    && existingBlockState.method_11654(class_2482.field_11501) != blockState.method_11654(class_2482.field_11501)) {
                // The full block covers the existing half, so it is written without the shape test.
                if (!blockState.method_26215()) {
                    if (!keepExisting) {
                        into.addBlock(x, y, z, hdVoxelBaseBlocks.full().method_9564());
                    } else {
                        into.addBlockIfNotPresent(x, y, z, hdVoxelBaseBlocks.full().method_9564());
                    }
                }
            }
            else if ((existingBlockState.method_26204() instanceof class_2510) && (blockState.method_26204() instanceof class_2510)) {
                // The existing state is passed first and the incoming one second, and the
                // single combined state is written without the shape test, as a merge.
                class_2680 state2 = StairCombiner.combine(existingBlockState, blockState);
                if (!blockState.method_26215()) {
                    if (!keepExisting) {
                        into.addBlock(x, y, z, state2);
                    } else {
                        into.addBlockIfNotPresent(x, y, z, state2);
                    }
                }
            }
            else {
                // Also reached when both states are class_2482 with equal field_11501 values; in
                // that case the incoming state is copied unchanged.
                if (!blockState.method_26215() && shouldReplaceExisting(into.method_8320(new class_2338(x, y, z)), blockState)) {
                    if (!keepExisting) {
                        into.addBlock(x, y, z, blockState);
                    } else {
                        into.addBlockIfNotPresent(x, y, z, blockState);
                    }
                }
            }
        });
    }

    /**
     * Decides in a fixed order. When the existing state has method_26215 true, replace exactly
     * when the incoming one does not. When only the existing state has method_45474 true, replace.
     * Otherwise compare the two shapes from method_26218.
     */
    private static boolean shouldReplaceExisting(class_2680 existingBlockState, class_2680 pasteBlockState) {
        if (existingBlockState.method_26215()) {
            return !pasteBlockState.method_26215();
        }

        if (existingBlockState.method_45474() && !pasteBlockState.method_45474()) {
            return true;
        }

        // Both shapes are taken at class_2682.field_12294 and class_2338.field_10980 rather than
        // at the real coordinates, so the decision depends only on the two states.
        class_265 existingCollisionShape = existingBlockState.method_26218(class_2682.field_12294, class_2338.field_10980);
        class_265 pasteCollisionShape = pasteBlockState.method_26218(class_2682.field_12294, class_2338.field_10980);

        // The same shape object on both sides always allows the replacement.
        if (existingCollisionShape == pasteCollisionShape) return true;

        // Otherwise, replace only when class_259.method_1074 with class_247.field_16893 returns
        // false for the incoming shape tested against the existing one.
        return !class_259.method_1074(pasteCollisionShape, existingCollisionShape, class_247.field_16893);
    }

}
