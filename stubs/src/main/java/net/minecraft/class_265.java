// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// VoxelShape: the occupied sixteenths of one block (16x16x16 cells). Equal shapes are one instance.
package net.minecraft;

import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;

public final class class_265 {
    private static final ConcurrentHashMap<BitSet, class_265> SHAPES = new ConcurrentHashMap<>();
    final BitSet cells;

    private class_265(BitSet cells) {
        this.cells = cells;
    }

    static class_265 of(BitSet cells) {
        return SHAPES.computeIfAbsent(cells, class_265::new);
    }

    static int index(int x, int y, int z) {
        return x + 16 * (z + 16 * y);
    }

    public boolean method_1110() {
        return cells.isEmpty();
    }

    /** Bounding box as {minX, minY, minZ, maxX, maxY, maxZ} in sixteenths. */
    int[] bounds() {
        int[] b = {16, 16, 16, 0, 0, 0};
        cells.stream().forEach(i -> {
            int x = i % 16, z = i / 16 % 16, y = i / 256;
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x + 1); b[4] = Math.max(b[4], y + 1); b[5] = Math.max(b[5], z + 1);
        });
        return b;
    }
}
