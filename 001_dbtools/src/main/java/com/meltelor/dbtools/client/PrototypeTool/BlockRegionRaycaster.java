/*
 * Casts the prototype tool's look ray through the world and a block region that is shown but not
 * yet placed: it walks the cells the ray crosses, in order, and stops at the first one that holds
 * a non-air block in the region or in the world, so a prototype's preview blocks can be clicked as
 * if they were already built. Fluid blocks of the world stop the ray only when fluids are included.
 */
package com.meltelor.dbtools.client.PrototypeTool;

import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public class BlockRegionRaycaster {
    /**
     * Cells further than this from the start are not tested, and the ray misses.
     */
    private static final double MAX_DISTANCE = 1024.0;

    /**
     * Returns the hit cell and the face the ray entered it through, or null on a miss.
     */
    public static RayCaster.RaycastResult raycast(class_638 level, class_243 start, class_243 direction,
                                                  boolean includeFluids, ChunkedBlockRegion region) {
        class_243 dir = direction.method_1029();
        double[] origin = {start.field_1352, start.field_1351, start.field_1350};
        double[] d = {dir.field_1352, dir.field_1351, dir.field_1350};

        // Amanatides-Woo walk: cell holds the current cell, next the ray distance at which it
        // crosses the next cell boundary on each axis, delta the distance between two boundaries.
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(origin[a]);
            step[a] = d[a] > 0 ? 1 : -1;
            delta[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d[a]);
            double boundary = d[a] > 0 ? cell[a] + 1 - origin[a] : origin[a] - cell[a];
            next[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : boundary * delta[a];
        }

        // The start cell, where the eye is, is not tested.
        while (true) {
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > MAX_DISTANCE) return null;
            next[axis] += delta[axis];
            cell[axis] += step[axis];
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            if (isHit(level, pos, includeFluids, region)) {
                // The face entered is the one facing back along the step.
                class_2350 face = class_2350.method_10156(axis == 0 ? -step[0] : 0, axis == 1 ? -step[1] : 0, axis == 2 ? -step[2] : 0);
                return new RayCaster.RaycastResult(pos, face);
            }
        }
    }

    private static boolean isHit(class_638 level, class_2338 pos, boolean includeFluids, ChunkedBlockRegion region) {
        class_2680 regionState = region.getBlockStateOrNull(pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (regionState != null && !regionState.method_26215()) return true;
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) return false;
        return includeFluids || !(state.method_26204() instanceof class_2404);
    }
}
