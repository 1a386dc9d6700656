// Stand-in for Axiom (com.moulberry.axiom.RayCaster): holds only what the mod calls.
// Walks a ray cell by cell through the world and answers the first block it stops on.
package com.moulberry.axiom;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;

public class RayCaster {
    /** How far a ray looks, in blocks. */
    private static final double MAX_DISTANCE = 1024;

    /** The block hit and the face of it the ray entered through. */
    public record RaycastResult(class_2338 blockPos, class_2350 direction) {
        public class_2338 getBlockPos() { return this.blockPos; }

        public class_2350 getDirection() { return this.direction; }
    }

    /**
     * The first cell along the ray (start, direction) whose block stops it: any non-air block that
     * is solid, non-solid ones (flowers, grass ...) only with includeNonSolid, fluids only with
     * includeFluids. Null when nothing is hit within MAX_DISTANCE.
     */
    public static RaycastResult raycast(class_1937 level, class_243 start, class_243 direction, boolean includeNonSolid, boolean includeFluids) {
        double len = Math.sqrt(direction.field_1352 * direction.field_1352 + direction.field_1351 * direction.field_1351 + direction.field_1350 * direction.field_1350);
        if (len == 0) return null;
        double[] d = {direction.field_1352 / len, direction.field_1351 / len, direction.field_1350 / len};
        double[] p = {start.field_1352, start.field_1351, start.field_1350};
        int[] cell = {(int) Math.floor(p[0]), (int) Math.floor(p[1]), (int) Math.floor(p[2])};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = d[a] > 0 ? 1 : (d[a] < 0 ? -1 : 0);
            tDelta[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[a]);
            double boundary = step[a] > 0 ? cell[a] + 1 - p[a] : p[a] - cell[a];
            tMax[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : boundary * tDelta[a];
        }
        // The faces entered when stepping along +x/-x, +y/-y, +z/-z.
        class_2350[][] faces = {
                {class_2350.field_11039, class_2350.field_11034},
                {class_2350.field_11033, class_2350.field_11036},
                {class_2350.field_11043, class_2350.field_11035}};
        while (true) {
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            if (tMax[a] > MAX_DISTANCE) return null;
            cell[a] += step[a];
            tMax[a] += tDelta[a];
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            if (stops(level.method_8320(pos), includeNonSolid, includeFluids)) {
                return new RaycastResult(pos, faces[a][step[a] > 0 ? 0 : 1]);
            }
        }
    }

    private static boolean stops(class_2680 state, boolean includeNonSolid, boolean includeFluids) {
        if (state.method_26215()) return false;
        if (state.method_51367()) return true;
        if (!state.method_26227().method_15769()) return includeFluids;
        return includeNonSolid;
    }
}
