/*
 * Block-state helpers used when building prototype objects. applyAutoTexturing recognises the
 * theme's slab and stair roof blocks and may swap them into other block families based on three
 * noise fields. processMergedBlock decides what to write into a merged region at one position. It
 * first tries to combine the new state with the region's existing state, then with the level's,
 * and only then applies the replace-or-keep rules. tryMergeBlocks holds the combination rules for
 * class_2482 and class_2510 states.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation;

import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.Utils.StairCombiner.StairCombiner;
import com.moulberry.axiom.block_maps.FamilyMap;
import com.moulberry.axiom.block_maps.HDVoxelMap;
import com.moulberry.axiom.noise.NoiseInterface;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_247;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_310;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public class ObjectBlockUtils {

    /**
     * Returns the input state unchanged unless its block is the theme's slab or stair roof.
     * mutableBlockPos is overwritten during the call.
     */
    public static class_2680 applyAutoTexturing(PrototypeObject object, class_2680 blockState, int x, int y, int z, class_2338.class_2339 mutableBlockPos,
                                                NoiseInterface graniteNoise, NoiseInterface jungleNoise, NoiseInterface copperNoise,
                                                int scaleXNS, int scaleYNS, int scaleZNS, int scaleXEW, int scaleYEW, int scaleZEW, double noiseThreshold) {

        class_2248 slabRoof = object.getTheme().getConfig().slabRoof().method_26204();
        class_2248 stairRoof = object.getTheme().getConfig().stairRoof().method_26204();

        // Both sides go through method_26204() to a class_2248 and compare its method_9564() by
        // reference, so blockState's other properties don't affect the match.
        if (blockState.method_26204().method_9564() == slabRoof.method_9564()) {
            return applyNoiseBasedRoofVariation(blockState, x, y , z, mutableBlockPos,
                    graniteNoise, jungleNoise, copperNoise,
                    scaleXNS, scaleYNS, scaleZNS, scaleXEW, scaleYEW, scaleZEW, noiseThreshold, true);
        } else if (blockState.method_26204().method_9564() == stairRoof.method_9564()) {
            return applyNoiseBasedRoofVariation(blockState, x, y , z, mutableBlockPos,
                    graniteNoise, jungleNoise, copperNoise,
                    scaleXNS, scaleYNS, scaleZNS, scaleXEW, scaleYEW, scaleZEW, noiseThreshold, false);
        }

        return blockState;
    }

    private static class_2680 applyNoiseBasedRoofVariation(class_2680 initialState, int x, int y, int z, class_2338.class_2339 mutableBlockPos,
                                                           NoiseInterface graniteNoise, NoiseInterface jungleNoise, NoiseInterface copperNoise,
                                                           int scaleXNS, int scaleYNS, int scaleZNS,
                                                           int scaleXEW, int scaleYEW, int scaleZEW,
                                                           double noiseThreshold, boolean isSlab) {
        // Slabs always use the north-south scale set. Stairs use it only when their
        // class_2510.field_11571 value is field_11043 or field_11035, and use the east-west set
        // otherwise.
        boolean isNorthSouth;
        if (isSlab) {
            isNorthSouth = true;
        } else {
            class_2350 facing = initialState.method_11654(class_2510.field_11571);
            isNorthSouth = (facing == class_2350.field_11043 || facing == class_2350.field_11035);
        }

        int scaleX = isNorthSouth ? scaleXNS : scaleXEW;
        int scaleY = isNorthSouth ? scaleYNS : scaleYEW;
        int scaleZ = isNorthSouth ? scaleZNS : scaleZEW;

        // Samples at cell centres divided by the chosen scale: for example, x 10 with scaleX 4
        // gives 2.625. The division is in double, so a scale of 0 gives an infinite or NaN
        // coordinate rather than an exception.
        double posX = (x + 0.5) / scaleX;
        double posY = (y + 0.5) / scaleY;
        double posZ = (z + 0.5) / scaleZ;

        class_2680 result = initialState;

        // Noises and replacement blocks pair up by index, so the two arrays must keep the same
        // length and order.
        NoiseInterface[] noiseInterfaces = {graniteNoise, jungleNoise, copperNoise};
        class_2248[] replacementBlocks = {
                class_2246.field_10474, class_2246.field_10334, class_2246.field_27137
        };

        // Each noise is tested on the running result. When several fall at or below the threshold,
        // a later one replaces an earlier one, so the copperNoise pairing takes priority.
        for (int i = 0; i < noiseInterfaces.length; i++) {
            if (noiseInterfaces[i].evaluate(posX, posY, posZ) <= noiseThreshold) {
                FamilyMap.AxiomBlockFamily family = FamilyMap.getFamilyForBase(replacementBlocks[i]);
                // A missing family or a null typeReplace result leaves the current state as it is.
                if (family != null) {
                    // The position for typeReplace is set here on the shared mutable position, and
                    // the level comes from class_310.method_1551().field_1687.
                    class_2680 replacement = FamilyMap.typeReplace(result, family, mutableBlockPos.method_10103(x, y, z), class_310.method_1551().field_1687);
                    if (replacement != null) {
                        result = replacement;
                    }
                }
            }
        }

        return result;
    }

    public static void processMergedBlock(int x, int y, int z, class_2680 toBeAddedBlock,
                                          ChunkedBlockRegion mergedBlockRegion, class_638 level,
                                          class_2338.class_2339 mutableBlockPos, boolean keepExisting) {
        // Sets the shared position once, and both the region lookup and the level lookup below
        // read it, so nothing may move it in between.
        mutableBlockPos.method_10103(x, y, z);
        class_2680 existingStateFinalRegion = mergedBlockRegion.method_8320(mutableBlockPos);

        // The region's current content takes precedence. A successful merge with it is written,
        // and the level is never consulted.
        class_2680 mergedWithRegion = tryMergeBlocks(existingStateFinalRegion, toBeAddedBlock);
        if (mergedWithRegion != null) {
            mergedBlockRegion.addBlock(x, y, z, mergedWithRegion);
            return;
        }

        // Reached only when no merge with the region state applies. The new state is then tried
        // against the state level.method_8320 returns.
        class_2680 existingStateLevel = level.method_8320(mutableBlockPos);

        class_2680 mergedWithLevel = tryMergeBlocks(existingStateLevel, toBeAddedBlock);
        if (mergedWithLevel != null) {
            mergedBlockRegion.addBlock(x, y, z, mergedWithLevel);
            return;
        }

        // After both merges fail, a toBeAddedBlock for which method_26215() holds is dropped.
        // tryMergeBlocks never merges such a state, because every rule needs a class_2482 or
        // class_2510 incoming block.
        if (toBeAddedBlock.method_26215()) return;

        // Both the level state and the region state must allow replacement; if either refuses, the
        // position keeps its current content.
        if (shouldReplaceExisting(keepExisting, existingStateLevel, toBeAddedBlock) && shouldReplaceExisting(keepExisting, existingStateFinalRegion, toBeAddedBlock)) {
            mergedBlockRegion.addBlock(x, y, z, toBeAddedBlock);
        }
    }

    private static boolean shouldReplaceExisting(boolean keepExisting, class_2680 existingState, class_2680 pasteState) {
        // An existing state with method_26215() is replaced only by a paste state that lacks it.
        if(existingState.method_26215()) {
            return !pasteState.method_26215();
        }

        // An existing state with method_45474() gives way to any paste state without it.
        if (existingState.method_45474() && !pasteState.method_45474()) {
            return true;
        }

        // Both shapes are taken with the same fixed arguments, so only the two states differ. When
        // keeping existing blocks, replacement needs different shape references and a true
        // method_1074 result with the existing shape first.
        if(keepExisting) {
            class_265 existingShape = existingState.method_26218(class_2682.field_12294, class_2338.field_10980);
            class_265 pasteShape = pasteState.method_26218(class_2682.field_12294, class_2338.field_10980);
            return existingShape != pasteShape && class_259.method_1074(existingShape, pasteShape, class_247.field_16893);
        }

        // Without keepExisting, the test is inverted and the argument order is swapped: the paste
        // shape comes first, and a false result allows replacement.
        class_265 existingShape = existingState.method_26218(class_2682.field_12294, class_2338.field_10980);
        class_265 pasteShape = pasteState.method_26218(class_2682.field_12294, class_2338.field_10980);
        // Identical shape references always allow the replacement in this branch.
        if (existingShape == pasteShape) {
            return true;
        }
        return !class_259.method_1074(pasteShape, existingShape, class_247.field_16893);
    }

    /**
     * Returns the combined state for a slab/stair pairing, or null when no rule applies.
     * Full-block results come from the associated blocks of toBeAddedBlock's block, not those of
     * the existing state.
     */
    private static class_2680 tryMergeBlocks(class_2680 existingState, class_2680 toBeAddedBlock) {
        // Looked up for the incoming block on every call, before any rule is checked.
        HDVoxelMap.HDVoxelBaseBlocks blockMap = HDVoxelMap.getAssociatedBlocks(toBeAddedBlock.method_26204());

        // Two class_2482 states with different field_11501 values become the full block. Equal
        // values fall through every rule and return null.
        if (existingState.method_26204() instanceof class_2482 && toBeAddedBlock.method_26204() instanceof class_2482 &&
                existingState.method_11654(class_2482.field_11501) != toBeAddedBlock.method_11654(class_2482.field_11501)) {
            return blockMap.full().method_9564();
        }

        // Any two class_2510 states go to StairCombiner.combine, whose result, including null, is
        // returned directly.
        if (existingState.method_26204() instanceof class_2510 && toBeAddedBlock.method_26204() instanceof class_2510) {
            return StairCombiner.combine(existingState, toBeAddedBlock);
        }

        // class_2482 with field_11501 value field_12679, combined with class_2510 with field_11572
        // value field_12617, gives the full block. The next rule pairs field_12681 with
        // field_12619 in the same way.
        if (existingState.method_26204() instanceof class_2482 &&
                toBeAddedBlock.method_26204() instanceof class_2510 &&
                existingState.method_11654(class_2482.field_11501) == class_2771.field_12679 &&
                toBeAddedBlock.method_11654(class_2510.field_11572) == class_2760.field_12617) {
            return blockMap.full().method_9564();
        }

        if (existingState.method_26204() instanceof class_2482 &&
                toBeAddedBlock.method_26204() instanceof class_2510 &&
                existingState.method_11654(class_2482.field_11501) == class_2771.field_12681 &&
                toBeAddedBlock.method_11654(class_2510.field_11572) == class_2760.field_12619) {
            return blockMap.full().method_9564();
        }

        // The same two pairings with the roles swapped, so the result doesn't depend on which
        // piece is already present.
        if (existingState.method_26204() instanceof class_2510 &&
                toBeAddedBlock.method_26204() instanceof class_2482 &&
                existingState.method_11654(class_2510.field_11572) == class_2760.field_12617 &&
                toBeAddedBlock.method_11654(class_2482.field_11501) == class_2771.field_12679) {
            return blockMap.full().method_9564();
        }

        if (existingState.method_26204() instanceof class_2510 &&
                toBeAddedBlock.method_26204() instanceof class_2482 &&
                existingState.method_11654(class_2510.field_11572) == class_2760.field_12619 &&
                toBeAddedBlock.method_11654(class_2482.field_11501) == class_2771.field_12681) {
            return blockMap.full().method_9564();
        }

        // Any other combination, including states of neither class, is not merged.
        return null;
    }

}
