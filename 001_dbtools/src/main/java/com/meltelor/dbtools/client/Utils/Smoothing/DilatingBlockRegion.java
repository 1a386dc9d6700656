/*
 * Source region for RegionSmoother.smooth: a shape rasterized into it at twice the target size has
 * every block written as a 2x2x2 cube, the cells from (x, y, z) to (x + 1, y + 1, z + 1), so each
 * rasterized cell fills whole smoother patches and the smoothed shape keeps no one-cell holes.
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

/**
 * Only addBlock, the write the rasterizers use, is widened; addBlockWithoutDirty still writes one
 * cell.
 */
@Environment(EnvType.CLIENT)
public class DilatingBlockRegion extends ChunkedBlockRegion {
    @Override
    public void addBlock(int x, int y, int z, class_2680 block) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 2; dz++) {
                    super.addBlock(x + dx, y + dy, z + dz, block);
                }
            }
        }
    }
}
