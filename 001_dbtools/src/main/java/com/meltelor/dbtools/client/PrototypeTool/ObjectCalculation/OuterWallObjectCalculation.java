/*
 * Builds the outer walls of a box inside a target region by tiling a wall pattern along its four
 * sides and then copying an edge pattern into its four corners. For every layer in the vertical
 * range, the first pass lays two walls along the first axis (at the low and high ends of the third
 * axis) and two walls along the third axis (at the low and high ends of the first axis). Pattern
 * coordinates wrap with a modulo, so each pattern repeats. A second pass over the same layers
 * copies one matching source layer from each of four edge regions. All writes go through addBlock
 * on the passed region, and states for which method_26215 returns true are skipped.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation;

import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.PatternRegion;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

/**
 * Fabric loads this class only in the client environment; it holds no state, and every method is
 * static.
 */
@Environment(EnvType.CLIENT)
public class OuterWallObjectCalculation {

    private static class_2382 requireMin(ChunkedBlockRegion region) {
        // requireNonNull throws NullPointerException right here if min() returns null, instead of
        // failing later at a component read.
        class_2338 pos = Objects.requireNonNull(region.min());
        // Copies the three components into a new class_2382, so callers get a plain vector rather
        // than the region's own position object.
        return new class_2382(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static class_2382 requireMax(ChunkedBlockRegion region) {
        class_2338 pos = Objects.requireNonNull(region.max());
        return new class_2382(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static void addBlockNoAir(ChunkedBlockRegion region, class_2680 state, int x, int y, int z) {
        // States for which method_26215 returns true are never passed to addBlock, so pattern gaps
        // leave the target region as it was.
        if (!state.method_26215()) {
            region.addBlock(x, y, z, state);
        }
    }

    public static void outerWalls(
            ChunkedBlockRegion chunkedBlockRegion,
            PatternRegion wall,
            PatternRegion edge,
            int[] patternOffsetX,
            int[] patternOffsetZ,
            int minXWall,
            int minYWall,
            int minZWall,
            int maxXWall,
            int maxYWall,
            int maxZWall) {

        // A null wall returns before anything is written, so the corner pass further down is
        // skipped as well.
        if (wall == null) return;

        class_2382 wallOffset = new class_2382(
                wall.positionOffset()[0],
                wall.positionOffset()[1],
                wall.positionOffset()[2]
        );

        // Indices 0 and 2 feed the two walls along the first axis, and indices 1 and 3 feed the
        // two along the third axis; the second argument is true only for 1 and 2.
        ChunkedBlockRegion[] wallPatternX = {
                wall.transformedBlockRegions().getBlocks(0, false, false),
                wall.transformedBlockRegions().getBlocks(1, true, false),
                wall.transformedBlockRegions().getBlocks(2, true, false),
                wall.transformedBlockRegions().getBlocks(3, false, false)
        };

        class_2382[] wallPatternXMinPosition = new class_2382[4];
        class_2382[] wallPatternXMaxPosition = new class_2382[4];

        for (int i = 0; i < 4; i++) {
            wallPatternXMinPosition[i] = requireMin(wallPatternX[i]);
            wallPatternXMaxPosition[i] = requireMax(wallPatternX[i]);
        }

        // The size is taken from index 0 alone but is also used for index 2: min 0 and max 3 in a
        // component give a size of 4.
        class_2382 wallPatternXSize = new class_2382(
                wallPatternXMaxPosition[0].method_10263() - wallPatternXMinPosition[0].method_10263() + 1,
                wallPatternXMaxPosition[0].method_10264() - wallPatternXMinPosition[0].method_10264() + 1,
                wallPatternXMaxPosition[0].method_10260() - wallPatternXMinPosition[0].method_10260() + 1
        );

        // Taken from index 1 alone and reused for index 3 on the opposite side.
        class_2382 wallPatternZSize = new class_2382(
                wallPatternXMaxPosition[1].method_10263() - wallPatternXMinPosition[1].method_10263() + 1,
                wallPatternXMaxPosition[1].method_10264() - wallPatternXMinPosition[1].method_10264() + 1,
                wallPatternXMaxPosition[1].method_10260() - wallPatternXMinPosition[1].method_10260() + 1
        );

        // Only the index 0 edge region sets the corner lengths; the same region is fetched again
        // for the corner pass.
        ChunkedBlockRegion cornerPatternX = edge.transformedBlockRegions().getBlocks(0, false, false);

        class_2382 cornerPatternMinPosition = requireMin(cornerPatternX);
        class_2382 cornerPatternMaxPosition = requireMax(cornerPatternX);

        int cornerPatternXLength =
                cornerPatternMaxPosition.method_10263() - cornerPatternMinPosition.method_10263() + 1;
        int cornerPatternZLength =
                cornerPatternMaxPosition.method_10260() - cornerPatternMinPosition.method_10260() + 1;

        // Half rounded up: a length of 5 gives 3 and a length of 4 gives 2, so each wall run is
        // trimmed by length minus half (2 in both cases) at each end.
        int cornerLengthHalfX = (cornerPatternXLength + 1) / 2;
        int cornerLengthHalfZ = (cornerPatternZLength + 1) / 2;

        // Both passes use this shifted vertical range, so the wall offset's second component also
        // moves the corners.
        int minYPattern = minYWall + wallOffset.method_10264();
        int maxYPattern = maxYWall + wallOffset.method_10264();

        for (int y = minYPattern; y <= maxYPattern; y++) {

            // The layer index is relative to the range start, so wall tiling always starts at the
            // pattern's bottom layer on minYPattern.
            int posY = y - minYPattern;

            /* -------- Wand in X-Richtung -------- */
            for (int i = minXWall + cornerPatternXLength - cornerLengthHalfX;
                 i <= maxXWall - cornerPatternXLength + cornerLengthHalfX; i++) {

                // Measured from minXWall rather than the loop start, so the tiling phase stays
                // anchored to the box corner whatever the corner length.
                int posX = i - minXWall;

                // The near wall starts at minZWall, shifted by the offset's third component, and
                // is exactly one pattern deep.
                int minZPattern = minZWall + wallOffset.method_10260();
                int maxZPattern = minZPattern + wallPatternXSize.method_10260() - 1;

                // Double modulo keeps the result in range even for negative input: -1 with size 4
                // gives ((-1 % 4) + 4) % 4 = 3.
                posX = ((posX % wallPatternXSize.method_10263()) + wallPatternXSize.method_10263()) % wallPatternXSize.method_10263();
                int posYWall = ((posY % wallPatternXSize.method_10264()) + wallPatternXSize.method_10264()) % wallPatternXSize.method_10264();

                for (int z = minZPattern; z <= maxZPattern; z++) {

                    int posZWall = z - minZPattern;
                    posZWall = ((posZWall % wallPatternXSize.method_10260()) + wallPatternXSize.method_10260()) % wallPatternXSize.method_10260();

                    // The sample position is the pattern's minimum corner plus the wrapped local
                    // position plus patternOffsetX, so patternOffsetX shifts the tile phase; the
                    // block goes to (i, y, z).
                    addBlockNoAir(chunkedBlockRegion,
                            wallPatternX[0].getBlockStateOrAir(
                                    patternOffsetX[0] + wallPatternXMinPosition[0].method_10263() + posX,
                                    patternOffsetX[1] + wallPatternXMinPosition[0].method_10264() + posYWall,
                                    patternOffsetX[2] + wallPatternXMinPosition[0].method_10260() + posZWall),
                            i, y, z);
                }

                // Mirrors the near wall from maxZWall: maxZWall 20, offset 1 and depth 3 give the
                // span 17 to 19.
                minZPattern = maxZWall - wallOffset.method_10260() - wallPatternXSize.method_10260() + 1;
                maxZPattern = minZPattern + wallPatternXSize.method_10260() - 1;

                for (int z = minZPattern; z <= maxZPattern; z++) {

                    int posZWall = z - minZPattern;
                    posZWall = ((posZWall % wallPatternXSize.method_10260()) + wallPatternXSize.method_10260()) % wallPatternXSize.method_10260();

                    // The far side reuses posX and posYWall but samples index 2 and shifts the
                    // phase by patternOffsetZ.
                    addBlockNoAir(chunkedBlockRegion,
                            wallPatternX[2].getBlockStateOrAir(
                                    patternOffsetZ[0] + wallPatternXMinPosition[2].method_10263() + posX,
                                    patternOffsetZ[1] + wallPatternXMinPosition[2].method_10264() + posYWall,
                                    patternOffsetZ[2] + wallPatternXMinPosition[2].method_10260() + posZWall),
                            i, y, z);
                }
            }

            /* -------- Wand in Z-Richtung -------- */
            for (int i = minZWall + cornerPatternZLength - cornerLengthHalfZ;
                 i <= maxZWall - cornerPatternZLength + cornerLengthHalfZ; i++) {

                // Same scheme with the axes swapped: i now runs along the third axis, and blocks
                // are written at (x, y, i).
                int posZ = i - minZWall;

                int minXPattern = minXWall + wallOffset.method_10263();
                int maxXPattern = minXPattern + wallPatternZSize.method_10263() - 1;

                // Wrapped by the size of index 1, which can differ from the first-axis wall when
                // the pattern is not square.
                posZ = ((posZ % wallPatternZSize.method_10260()) + wallPatternZSize.method_10260()) % wallPatternZSize.method_10260();
                int posY2 = ((posY % wallPatternZSize.method_10264()) + wallPatternZSize.method_10264()) % wallPatternZSize.method_10264();

                // The near wall along the third axis starts at minXWall, shifted by the offset's
                // first component, and is one pattern wide.
                for (int x = minXPattern; x <= maxXPattern; x++) {

                    int posXWall = x - minXPattern;
                    posXWall = ((posXWall % wallPatternZSize.method_10263()) + wallPatternZSize.method_10263()) % wallPatternZSize.method_10263();

                    // Samples index 1, phase-shifted by patternOffsetX.
                    addBlockNoAir(chunkedBlockRegion,
                            wallPatternX[1].getBlockStateOrAir(
                                    patternOffsetX[0] + wallPatternXMinPosition[1].method_10263() + posXWall,
                                    patternOffsetX[1] + wallPatternXMinPosition[1].method_10264() + posY2,
                                    patternOffsetX[2] + wallPatternXMinPosition[1].method_10260() + posZ),
                            x, y, i);
                }

                // Mirrored from maxXWall, the same way as the far wall of the first pass.
                minXPattern = maxXWall - wallOffset.method_10263() - wallPatternZSize.method_10263() + 1;
                maxXPattern = minXPattern + wallPatternZSize.method_10263() - 1;

                for (int x = minXPattern; x <= maxXPattern; x++) {

                    int posXWall = x - minXPattern;
                    posXWall = ((posXWall % wallPatternZSize.method_10263()) + wallPatternZSize.method_10263()) % wallPatternZSize.method_10263();

                    // Samples index 3, phase-shifted by patternOffsetZ.
                    addBlockNoAir(chunkedBlockRegion,
                            wallPatternX[3].getBlockStateOrAir(
                                    patternOffsetZ[0] + wallPatternXMinPosition[3].method_10263() + posXWall,
                                    patternOffsetZ[1] + wallPatternXMinPosition[3].method_10264() + posY2,
                                    patternOffsetZ[2] + wallPatternXMinPosition[3].method_10260() + posZ),
                            x, y, i);
                }
            }
        }

        class_2382 cornerPatternOffset = new class_2382(
                edge.positionOffset()[0],
                edge.positionOffset()[1],
                edge.positionOffset()[2]
        );

        // All four edge orientations are fetched with the second argument false, unlike the wall
        // set.
        ChunkedBlockRegion[] cornerPattern = {
                edge.transformedBlockRegions().getBlocks(0, false, false),
                edge.transformedBlockRegions().getBlocks(1, false, false),
                edge.transformedBlockRegions().getBlocks(2, false, false),
                edge.transformedBlockRegions().getBlocks(3, false, false)
        };

        class_2382[] cornerPatternMin = new class_2382[4];
        class_2382[] cornerPatternMax = new class_2382[4];

        for (int i = 0; i < 4; i++) {
            cornerPatternMin[i] = requireMin(cornerPattern[i]);
            cornerPatternMax[i] = requireMax(cornerPattern[i]);
        }

        // The layer count comes from index 0 only and sets the vertical repeat for all four
        // corners.
        int cornerHeight =
                cornerPatternMax[0].method_10264() - cornerPatternMin[0].method_10264() + 1;

        // Runs after the whole wall pass, so wherever a corner and a wall share a position, the
        // corner's addBlock call comes last.
        for (int y = minYPattern; y <= maxYPattern; y++) {

            // Target layer, shifted by the edge offset's second component.
            int yOffset = y + cornerPatternOffset.method_10264();
            // The phase is relative to the range start, like the wall phase: the layer 5 above
            // minYPattern with height 4 gives 1, so the source layer is min + 1.
            int patternShift = Math.floorMod(y - minYPattern, cornerHeight);
            int sourceY = cornerPatternMin[0].method_10264() + patternShift;

            // forEachEntry visits every entry of the pattern for each layer and keeps only the
            // matching layer, so the cost grows with layers times entries.
            cornerPattern[0].forEachEntry((posX, posY, posZ, block) -> {
                // Skips states for which method_26215 returns true, and every layer except the
                // chosen source layer.
                if (block.method_26215() || posY != sourceY) return;
                // This corner is anchored at maxXWall on the first axis and minZWall on the third;
                // the pattern's own coordinates are added to those anchors.
                chunkedBlockRegion.addBlock(
                        posX + maxXWall - cornerPatternOffset.method_10263(),
                        yOffset,
                        posZ + minZWall + cornerPatternOffset.method_10260(),
                        block);
            });

            // Anchored at minXWall and minZWall.
            cornerPattern[1].forEachEntry((posX, posY, posZ, block) -> {
                if (block.method_26215() || posY != sourceY) return;
                chunkedBlockRegion.addBlock(
                        posX + minXWall + cornerPatternOffset.method_10260(),
                        yOffset,
                        posZ + minZWall + cornerPatternOffset.method_10263(),
                        block);
            });

            // Anchored at minXWall and maxZWall.
            cornerPattern[2].forEachEntry((posX, posY, posZ, block) -> {
                if (block.method_26215() || posY != sourceY) return;
                chunkedBlockRegion.addBlock(
                        posX + minXWall + cornerPatternOffset.method_10263(),
                        yOffset,
                        posZ + maxZWall - cornerPatternOffset.method_10260(),
                        block);
            });

            // Anchored at maxXWall and maxZWall.
            cornerPattern[3].forEachEntry((posX, posY, posZ, block) -> {
                if (block.method_26215() || posY != sourceY) return;
                chunkedBlockRegion.addBlock(
                        posX + maxXWall - cornerPatternOffset.method_10260(),
                        yOffset,
                        posZ + maxZWall - cornerPatternOffset.method_10263(),
                        block);
            });
        }
    }
}
