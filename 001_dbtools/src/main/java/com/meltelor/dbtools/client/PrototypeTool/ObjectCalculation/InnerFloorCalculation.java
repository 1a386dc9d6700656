/*
 * Tiles a theme's inner-floor pattern across a box and writes the result into a target block
 * region. It reads the pattern's bounds and uses their inclusive extent as the tile size, which it
 * also writes back into the caller's size array. It then shrinks the box by the pattern's position
 * offset on every side. For each remaining cell it maps the coordinate into the pattern with the
 * ObjectCalculation helpers and copies the pattern's state there.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation;

import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

@Environment(value = EnvType.CLIENT)
public class InnerFloorCalculation {
    public static void innerFloor(ThemeType theme, ChunkedBlockRegion chunkedBlockRegion, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int[] offset, int[] size) {
        // Themes without an inner-floor pattern leave both the region and the size array
        // untouched.
        if (theme.getConfig().innerFloorPattern() == null) return;
        // The copy source is transformed region 0 of the pattern.
        ChunkedBlockRegion copyFrom = theme.getConfig().innerFloorPattern().transformedBlockRegions().getBlocks(0, false, false);

        // min() and max() are wrapped in requireNonNull, so a pattern with no bounds throws
        // NullPointerException here.
        int minXCB = ((class_2338) Objects.requireNonNull(copyFrom.min())).method_10263();
        int minYCB = ((class_2338) Objects.requireNonNull(copyFrom.min())).method_10264();
        int minZCB = ((class_2338) Objects.requireNonNull(copyFrom.min())).method_10260();

        int maxXCB = ((class_2338) Objects.requireNonNull(copyFrom.max())).method_10263();
        int maxYCB = ((class_2338) Objects.requireNonNull(copyFrom.max())).method_10264();
        int maxZCB = ((class_2338) Objects.requireNonNull(copyFrom.max())).method_10260();

        // Inclusive extents: for example, min x 2 and max x 5 gives size[0] = 4. This overwrites
        // the caller's array before the loops use it.
        size[0] = maxXCB - minXCB + 1;
        size[1] = maxYCB - minYCB + 1;
        size[2] = maxZCB - minZCB + 1;

        // The offset is added on the min side and subtracted on the max side, trimming the box
        // symmetrically. A box spanning x 0..10 with offset 1 fills x 1..9. An offset larger than
        // half the box makes from exceed to, and nothing is written.
        int fromX = minX + theme.getConfig().innerFloorPattern().positionOffset()[0];
        int fromY = minY + theme.getConfig().innerFloorPattern().positionOffset()[1];
        int fromZ = minZ + theme.getConfig().innerFloorPattern().positionOffset()[2];

        int toX = maxX - theme.getConfig().innerFloorPattern().positionOffset()[0];
        int toY = maxY - theme.getConfig().innerFloorPattern().positionOffset()[1];
        int toZ = maxZ - theme.getConfig().innerFloorPattern().positionOffset()[2];

        for (int x = fromX; x <= toX; x++) {
            for (int y = fromY; y <= toY; y++) {
                for (int z = fromZ; z <= toZ; z++) {
                    // Each axis is mapped independently from the world coordinate, the pattern
                    // minimum, the tile size and the caller's offset for that axis.
                    int modX = ObjectCalculation.getPatternMod(x, minXCB, size[0]);
                    int modY = ObjectCalculation.getPatternMod(y, minYCB, size[1]);
                    int modZ = ObjectCalculation.getPatternMod(z, minZCB, size[2]);

                    int copyFromX = ObjectCalculation.getCopyFromCoords(minXCB, modX, offset[0], size[0]);
                    int copyFromY = ObjectCalculation.getCopyFromCoords(minYCB, modY, offset[1], size[1]);
                    int copyFromZ = ObjectCalculation.getCopyFromCoords(minZCB, modZ, offset[2], size[2]);

                    class_2680 blockState = copyFrom.getBlockStateOrAir(copyFromX, copyFromY, copyFromZ);

                    // States for which method_26215() is true are not written, so whatever the
                    // target region already holds at those cells stays.
                    if (!blockState.method_26215()) {
                        chunkedBlockRegion.addBlock(x, y, z, blockState);
                    }
                }
            }
        }
    }
}
