/*
 * Turns a voxel region sampled at twice the target resolution into a target region of full and
 * shaped blocks. smooth runs three passes in a fixed order. snap reads eight source cells per
 * patch and writes the nearest achievable pattern into a bit set. close fills single-cell gaps in
 * that set. classify maps each closed patch through a Palette table to one block, written at half
 * the coordinates. An optional last pass rewrites wall and fence states in the target from their
 * neighbours, and the whole target is then marked dirty once, since every write used the
 * non-dirtying add.
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import com.meltelor.dbtools.client.Utils.VersionUtilsClient;
import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2389;
import net.minecraft.class_2404;
import net.minecraft.class_2504;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_4778;

/**
 * Smooths a region given at twice the target resolution: each 2x2x2 patch of
 * source cells becomes one target block.
 *
 * <p>Each occupied patch is snapped to the closest achievable pattern (scored by
 * differing cells and the jaggedness of added cells), single-cell gaps between
 * occupied cells two apart are closed, and each closed patch is classified into a
 * full/stair/slab/wall/trapdoor block.
 */
@Environment(EnvType.CLIENT)
public final class RegionSmoother {

    private RegionSmoother() {}

    /** Writes the smoothed blocks of {@code source2x} into {@code target}. */
    public static void smooth(ChunkedBlockRegion source2x, ChunkedBlockRegion target,
                              SmoothingConfig config) {
        // achievable patterns are kept as they are instead of being snapped
        boolean[] exact = new boolean[256];
        for (int p : config.patterns()) exact[p] = true;

        // Each pass reads only the previous pass's set, so the order snap, close, classify is
        // required: close must see snapped cells rather than raw ones, and classify must see the
        // closed cells.
        PositionSet snapped = snap(source2x, config.patterns(), exact);
        PositionSet closed = close(snapped);
        classify(source2x, closed, target, config);
        if (config.reconnectWalls && config.shapes.contains(SmoothingShape.WALL)) {
            reconnectWalls(target);
        }
        // Every write above went through addBlockWithoutDirty, so this single call marks all the
        // changes.
        target.dirtyAll();
    }
    // region cell sets

    private static PositionSet snap(ChunkedBlockRegion source, int[] patterns, boolean[] exact) {
        // Cells live in PositionSet rows: a chunk is 256 shorts indexed y + z * 16, and bit x of a
        // short marks cell x of that row.
        PositionSet snapped = new PositionSet();
        source.forEachChunk((cx, cy, cz, chunk) -> {
            // The six face neighbours let penalizeJagged look one cell past this chunk; a missing
            // neighbour chunk reads as empty.
            Neighborhood n = new Neighborhood(chunk,
                    source.getChunk(cx - 1, cy, cz), source.getChunk(cx + 1, cy, cz),
                    source.getChunk(cx, cy - 1, cz), source.getChunk(cx, cy + 1, cz),
                    source.getChunk(cx, cy, cz - 1), source.getChunk(cx, cy, cz + 1));
            short[] out = snapped.getOrCreateChunk(cx, cy, cz);
            // Reused across patches without clearing. Only entries for empty cells are refreshed,
            // and snapBits reads jagged only at cells it would add, which are exactly those empty
            // cells, so stale entries are never used.
            int[] jagged = new int[8];
            // Patches start at even coordinates, so a 16-cell source chunk yields 8x8x8 patches
            // and every patch stays inside its chunk.
            for (int y = 0; y < 16; y += 2) {
                for (int z = 0; z < 16; z += 2) {
                    for (int x = 0; x < 16; x += 2) {
                        int bits = readBits(chunk, x, y, z);
                        // Fully empty patches stay empty; snapping never creates a block from
                        // nothing.
                        if (bits == 0) continue;
                        int snappedBits;
                        if (exact[bits]) {
                            snappedBits = bits; // valid shape, keep untouched
                        } else {
                            // jaggedness of the empty cells only, the ones snapping may add
                            if ((bits & 0x80) == 0) jagged[7] = penalizeJagged(x, y, z, n);
                            if ((bits & 0x40) == 0) jagged[6] = penalizeJagged(x, y, z + 1, n);
                            if ((bits & 0x20) == 0) jagged[5] = penalizeJagged(x + 1, y, z, n);
                            if ((bits & 0x10) == 0) jagged[4] = penalizeJagged(x + 1, y, z + 1, n);
                            if ((bits & 0x08) == 0) jagged[3] = penalizeJagged(x, y + 1, z, n);
                            if ((bits & 0x04) == 0) jagged[2] = penalizeJagged(x, y + 1, z + 1, n);
                            if ((bits & 0x02) == 0) jagged[1] = penalizeJagged(x + 1, y + 1, z, n);
                            if ((bits & 0x01) == 0) jagged[0] = penalizeJagged(x + 1, y + 1, z + 1, n);
                            snappedBits = snapBits(bits, patterns, jagged);
                        }
                        // writeBits only ORs bits in, relying on the fresh out chunk being zero
                        // for this patch.
                        writeBits(out, snappedBits, x, y, z);
                    }
                }
            }
        });
        // Rows were filled directly through the chunk arrays, so the set's count is rebuilt
        // afterwards.
        recount(snapped);
        return snapped;
    }

    /** Picks the pattern closest to {@code bits}, penalizing added cells that would be jagged. */
    private static int snapBits(int bits, int[] patterns, int[] jagged) {
        // With an empty pattern list the loop never runs and 255, the full patch, is returned.
        int minError = Integer.MAX_VALUE;
        int closestValid = 255;
        for (int voxel : patterns) {
            int different = (bits ^ voxel) & 0xFF;
            // Each differing cell costs 3, and each cell the pattern adds costs 2 more per jagged
            // axis (0 to 3).
            int error = Integer.bitCount(different) * 3;
            for (int added = different & voxel; added != 0; added &= added - 1) {
                error += jagged[Integer.numberOfTrailingZeros(added)] * 2;
            }
            // Scaling by 16 leaves room for the tie-break term, which is at most 8, so that term
            // only decides between patterns whose main scores are equal.
            error *= 16;
            // tie-break toward fuller patterns
            error += 8 - Integer.bitCount(voxel & 0xFF);
            // Strict < keeps the earliest of equally scored patterns. Example: bits 0xFE with
            // jagged[0] = 1 scores (3 + 2) * 16 + 0 = 80 against 0xFF. Against 0xF0 it scores 3 *
            // 3 * 16 + 4 = 148, since nothing is added, so 0xFF wins.
            if (error < minError) {
                minError = error;
                closestValid = voxel;
            }
        }
        return closestValid;
    }

    /** Fills the cell between two occupied cells two apart along each axis. */
    private static PositionSet close(PositionSet snapped) {
        // Reads only snapped and writes only closed, so a filled cell never triggers further
        // filling within one call.
        PositionSet closed = new PositionSet();
        snapped.forEachChunk((cx, cy, cz, chunk) -> {
            short[] out = closed.getOrCreateChunk(cx, cy, cz);
            // Only the +x, +y and +z neighbours are read: a gap that crosses a chunk face is found
            // from the chunk on its lower side, and a missing neighbour counts as empty.
            short[] px = snapped.getChunk(cx + 1, cy, cz);
            short[] py = snapped.getChunk(cx, cy + 1, cz);
            short[] pz = snapped.getChunk(cx, cy, cz + 1);
            // Neighbour output chunks are created lazily, only when a fill actually spills into
            // them.
            short[] outPx = null, outPy = null, outPz = null;
            for (int z = 0; z < 16; z++) {
                for (int y = 0; y < 16; y++) {
                    // Rows are masked to 16 unsigned bits so shifts do not pull in sign-extended
                    // ones.
                    int row = chunk[y + z * 16] & 0xFFFF;
                    if (row == 0) continue;
                    // x: bits 0 and 1 of the +x neighbor extend the row, a filled bit 16 goes to its bit 0
                    int nextX = row | (px == null ? 0 : (((px[y + z * 16] & 0x3) << 16) ));
                    // Bit i + 1 is set where bits i and i + 2 are both set. Example: row 0b101000
                    // (cells 3 and 5) gives nextX & nextX >>> 2 = 0b1000, which is shifted to
                    // 0b10000, filling cell 4.
                    int grownX = row | ((nextX & (nextX >>> 2)) << 1);
                    or(out, y + z * 16, grownX & 0xFFFF);
                    // Bit 16 arises only from cell 15 of this row together with cell 1 of the +x
                    // chunk.
                    if ((grownX & 0x10000) != 0) {
                        if (outPx == null) outPx = closed.getOrCreateChunk(cx + 1, cy, cz);
                        or(outPx, y + z * 16, 1);
                    }
                    // y: fill y + 1 where both y and y + 2 are occupied
                    int growY = (y < 14 ? chunk[(y + 2) + z * 16]
                            : (py == null ? 0 : py[(y - 14) + z * 16]));
                    // For y = 14 the partner row is row 0 of the +y chunk, and for y = 15 it is
                    // row 1; a fill from y = 15 therefore lands in row 0 of that chunk.
                    int grown = row & growY;
                    if (grown != 0) {
                        if (y < 15) or(out, (y + 1) + z * 16, grown);
                        else {
                            if (outPy == null) outPy = closed.getOrCreateChunk(cx, cy + 1, cz);
                            or(outPy, z * 16, grown);
                        }
                    }
                    // z
                    int growZ = (z < 14 ? chunk[y + (z + 2) * 16]
                            : (pz == null ? 0 : pz[y + (z - 14) * 16]));
                    // Same scheme along z: rows at z = 14 and 15 pair with z = 0 and 1 of the +z
                    // chunk, and a fill from z = 15 goes to that chunk's z = 0 row, at index y.
                    int grownZ = row & growZ;
                    if (grownZ != 0) {
                        if (z < 15) or(out, y + (z + 1) * 16, grownZ);
                        else {
                            if (outPz == null) outPz = closed.getOrCreateChunk(cx, cy, cz + 1);
                            or(outPz, y, grownZ);
                        }
                    }
                }
            }
        });
        recount(closed);
        return closed;
    }

    private static void or(short[] chunk, int index, int bits) {
        chunk[index] |= (short) bits;
    }

    /**
     * The count is the total popcount of all rows, masked so a negative short still counts at most
     * 16 bits.
     */
    private static void recount(PositionSet set) {
        int[] count = {0};
        set.forEachChunk((cx, cy, cz, chunk) -> {
            for (short row : chunk) count[0] += Integer.bitCount(row & 0xFFFF);
        });
        set.unsafeSetCount(count[0]);
    }
    // classification

    private static void classify(ChunkedBlockRegion source, PositionSet closed,
                                 ChunkedBlockRegion target, SmoothingConfig config) {
        // One Palette serves the whole pass, so its cache and its current table carry over from
        // patch to patch. The loop order therefore decides which table a patch with no dominant
        // source block reuses.
        Palette palette = new Palette(config);
        closed.forEachChunk((cx, cy, cz, chunk) -> {
            // With color matching off no source chunk is fetched, and select returns the current
            // table.
            class_2680[] sourceChunk = config.colorMatch ? source.getChunk(cx, cy, cz) : null;
            for (int x = 0; x < 16; x += 2) {
                for (int y = 0; y < 16; y += 2) {
                    for (int z = 0; z < 16; z += 2) {
                        int bits = readBits(chunk, x, y, z);
                        if (bits == 0) continue;
                        // The table is indexed by the 8-bit pattern; a null entry means that
                        // pattern yields no block, and the target cell is left untouched.
                        class_2680 block = palette.select(sourceChunk, x, y, z)[bits];
                        if (block == null) continue;
                        // Patch (x, y, z) of chunk (cx, cy, cz) becomes one target block at half
                        // scale: cx = 1 and x = 6 give 8 + 3 = 11.
                        target.addBlockWithoutDirty(
                                cx * 8 + x / 2, cy * 8 + y / 2, cz * 8 + z / 2, block);
                    }
                }
            }
        });
    }

    /**
     * Runs over the finished target, so neighbours include every placed block. Connections depend
     * only on the type checks in isSolidNeighbor, never on a neighbour's own connection
     * properties, so rewriting entries during the walk does not change other results.
     */
    private static void reconnectWalls(ChunkedBlockRegion region) {
        region.forEachEntry((x, y, z, block) -> {
            var state = (class_2680) block;
            boolean isPost = state.method_26204() instanceof class_2544;
            boolean isFence = state.method_26204() instanceof class_2389;
            if (!isPost && !isFence) return;

            // n, s, w and e are the -z, +z, -x and +x sides.
            boolean n = isSolidNeighbor(region, x, y, z - 1);
            boolean s = isSolidNeighbor(region, x, y, z + 1);
            boolean w = isSolidNeighbor(region, x - 1, y, z);
            boolean e = isSolidNeighbor(region, x + 1, y, z);

            if (isPost) {
                // Blocks of type class_2544 set each side to field_22180 when connected and to
                // field_22178 otherwise. WALL_UP is false only for a straight run of two opposite
                // sides; for example, n and s connected gives sides = 2 with n == s.
                int sides = (n ? 1 : 0) + (s ? 1 : 0) + (w ? 1 : 0) + (e ? 1 : 0);
                state = state
                        .method_11657(VersionUtilsClient.WALL_NORTH, n ? class_4778.field_22180 : class_4778.field_22178)
                        .method_11657(VersionUtilsClient.WALL_SOUTH, s ? class_4778.field_22180 : class_4778.field_22178)
                        .method_11657(VersionUtilsClient.WALL_WEST, w ? class_4778.field_22180 : class_4778.field_22178)
                        .method_11657(VersionUtilsClient.WALL_EAST, e ? class_4778.field_22180 : class_4778.field_22178)
                        .method_11657(VersionUtilsClient.WALL_UP, sides != 2 || n != s);
            } else {
                // Blocks of type class_2389 take the four side booleans directly on the class_2504
                // properties.
                state = state
                        .method_11657(class_2504.field_10905, n)
                        .method_11657(class_2504.field_10904, s)
                        .method_11657(class_2504.field_10903, w)
                        .method_11657(class_2504.field_10907, e);
            }
            // Overwrites the same position with the updated state.
            region.addBlockWithoutDirty(x, y, z, state);
        });
    }

    /**
     * A neighbour counts if any of the cells at y - 1, y or y + 1 holds a non-null state that is
     * neither method_26215 nor a class_2404 block, so connections reach across one step of height.
     */
    private static boolean isSolidNeighbor(ChunkedBlockRegion region, int x, int y, int z) {
        // connect to any occupying neighbor in the column around y, but not to air or fluids
        for (int dy = -1; dy <= 1; dy++) {
            var state = region.getBlockStateOrNull(x, y + dy, z);
            if (state == null || state.method_26215()) continue;
            if (state.method_26204() instanceof class_2404) continue;
            return true;
        }
        return false;
    }

    // patch <-> classifier volume conversion

    private static int readBits(class_2680[] chunk, int x, int y, int z) {
        // Reads the eight source cells of the patch at even (x, y, z) from index x + y * 16 + z *
        // 256; the +1 offsets stay inside the chunk because x, y and z are at most 14.
        int bits = 0;
        if (chunk[x + y * 16 + z * 256] != null) bits |= 0x80;
        if (chunk[x + y * 16 + (z + 1) * 256] != null) bits |= 0x40;
        if (chunk[(x + 1) + y * 16 + z * 256] != null) bits |= 0x20;
        if (chunk[(x + 1) + y * 16 + (z + 1) * 256] != null) bits |= 0x10;
        if (chunk[x + (y + 1) * 16 + z * 256] != null) bits |= 0x08;
        if (chunk[x + (y + 1) * 16 + (z + 1) * 256] != null) bits |= 0x04;
        if (chunk[(x + 1) + (y + 1) * 16 + z * 256] != null) bits |= 0x02;
        if (chunk[(x + 1) + (y + 1) * 16 + (z + 1) * 256] != null) bits |= 0x01;
        return bits;
    }

    /**
     * Same patch layout read from PositionSet rows, where (y, z) picks the short and x picks the
     * bit.
     */
    private static int readBits(short[] chunk, int x, int y, int z) {
        int bits = 0;
        if ((chunk[y + z * 16] & (1 << x)) != 0) bits |= 0x80;
        if ((chunk[y + (z + 1) * 16] & (1 << x)) != 0) bits |= 0x40;
        if ((chunk[y + z * 16] & (1 << (x + 1))) != 0) bits |= 0x20;
        if ((chunk[y + (z + 1) * 16] & (1 << (x + 1))) != 0) bits |= 0x10;
        if ((chunk[(y + 1) + z * 16] & (1 << x)) != 0) bits |= 0x08;
        if ((chunk[(y + 1) + (z + 1) * 16] & (1 << x)) != 0) bits |= 0x04;
        if ((chunk[(y + 1) + z * 16] & (1 << (x + 1))) != 0) bits |= 0x02;
        if ((chunk[(y + 1) + (z + 1) * 16] & (1 << (x + 1))) != 0) bits |= 0x01;
        return bits;
    }

    /**
     * Inverse of the short[] readBits: r00 to r11 are the rows (y, z), (y, z + 1), (y + 1, z) and
     * (y + 1, z + 1), each holding cells x and x + 1. Bits are only set, never cleared.
     */
    private static void writeBits(short[] chunk, int bits, int x, int y, int z) {
        int r00 = ((bits & 0x80) != 0 ? 1 << x : 0) | ((bits & 0x20) != 0 ? 1 << (x + 1) : 0);
        int r01 = ((bits & 0x40) != 0 ? 1 << x : 0) | ((bits & 0x10) != 0 ? 1 << (x + 1) : 0);
        int r10 = ((bits & 0x08) != 0 ? 1 << x : 0) | ((bits & 0x02) != 0 ? 1 << (x + 1) : 0);
        int r11 = ((bits & 0x04) != 0 ? 1 << x : 0) | ((bits & 0x01) != 0 ? 1 << (x + 1) : 0);
        if (r00 != 0) or(chunk, y + z * 16, r00);
        if (r01 != 0) or(chunk, y + (z + 1) * 16, r01);
        if (r10 != 0) or(chunk, (y + 1) + z * 16, r10);
        if (r11 != 0) or(chunk, (y + 1) + (z + 1) * 16, r11);
    }

    /**
     * Scores 0 to 3, one point per axis along which both neighbours of the cell are empty in the
     * source. An isolated cell scores 3, and a cell inside a line along x scores 2.
     */
    private static int penalizeJagged(int x, int y, int z, Neighborhood n) {
        int jagged = 0;
        if (n.isEmpty(x + 1, y, z) && n.isEmpty(x - 1, y, z)) jagged++;
        if (n.isEmpty(x, y + 1, z) && n.isEmpty(x, y - 1, z)) jagged++;
        if (n.isEmpty(x, y, z + 1) && n.isEmpty(x, y, z - 1)) jagged++;
        return jagged;
    }

    /** The source chunk and its six face neighbors, for boundary-aware jagged scoring. */
    @Environment(EnvType.CLIENT)
    private record Neighborhood(class_2680[] center, class_2680[] minusX, class_2680[] plusX,
                                class_2680[] minusY, class_2680[] plusY,
                                class_2680[] minusZ, class_2680[] plusZ) {
        /**
         * Handles a coordinate at most one step outside [0, 15] on a single axis, as
         * penalizeJagged produces. -1 maps to 15 and 16 maps to 0 in the neighbour chunk, and a
         * missing neighbour reads as empty.
         */
        boolean isEmpty(int x, int y, int z) {
            if (x < 0) return minusX == null || minusX[15 + y * 16 + z * 256] == null;
            if (x > 15) return plusX == null || plusX[y * 16 + z * 256] == null;
            if (y < 0) return minusY == null || minusY[x + 15 * 16 + z * 256] == null;
            if (y > 15) return plusY == null || plusY[x + z * 256] == null;
            if (z < 0) return minusZ == null || minusZ[x + y * 16 + 15 * 256] == null;
            if (z > 15) return plusZ == null || plusZ[x + y * 16] == null;
            return center[x + y * 16 + z * 256] == null;
        }
    }

    /**
     * Per-patch material tables, cached per dominant block for the whole pass.
     * Returns the current table when color matching is off or the patch has no
     * dominant block.
     */
    @Environment(EnvType.CLIENT)
    private static final class Palette {
        private final SmoothingConfig config;
        private final List<BlockColorMapper.ColorEntry> stairEntries;
        private final List<BlockColorMapper.ColorEntry> slabEntries;
        private final List<BlockColorMapper.ColorEntry> wallEntries;
        private final List<BlockColorMapper.ColorEntry> trapdoorEntries;
        /**
         * Keyed by state identity, so each distinct dominant state builds its 256-entry table once
         * per pass.
         */
        private final Reference2ObjectOpenHashMap<class_2680, class_2680[]> tables = new Reference2ObjectOpenHashMap<>();
        /**
         * Scratch buffer that dominantIn refills on every call.
         */
        private final class_2680[] cell = new class_2680[8];
        /**
         * Starts as the table built from the first state of each list, then follows the last
         * dominant block seen.
         */
        private class_2680[] current;

        Palette(SmoothingConfig config) {
            this.config = config;
            // Candidate colour entries are prepared only when color matching is on; the lists are
            // empty otherwise.
            this.stairEntries = config.colorMatch ? BlockColorMapper.toEntries(config.stairs) : List.of();
            this.slabEntries = config.colorMatch ? BlockColorMapper.toEntries(config.slabs) : List.of();
            this.wallEntries = config.colorMatch ? BlockColorMapper.toEntries(config.walls) : List.of();
            this.trapdoorEntries = config.colorMatch ? BlockColorMapper.toEntries(config.trapdoors) : List.of();
            this.current = buildTable(first(config.full), first(config.stairs),
                    first(config.slabs), first(config.walls), first(config.trapdoors));
        }

        /**
         * Caches each dominant's table and makes it current, so later patches without a dominant
         * block inherit the most recent table rather than the initial defaults.
         */
        class_2680[] select(class_2680[] sourceChunk, int px, int py, int pz) {
            if (!config.colorMatch || sourceChunk == null) return current;
            class_2680 dominant = dominantIn(sourceChunk, px, py, pz);
            if (dominant == null) return current;
            class_2680[] table = tables.get(dominant);
            if (table == null) {
                table = tableFor(dominant);
                tables.put(dominant, table);
            }
            current = table;
            return table;
        }

        /**
         * The full block is the dominant source state itself. Each shaped block falls back to its
         * list's first state when labOf returns null for the dominant or when that list has no
         * entries.
         */
        private class_2680[] tableFor(class_2680 dominant) {
            class_2680 full = dominant;
            class_2680 stair = first(config.stairs);
            class_2680 slab = first(config.slabs);
            class_2680 wall = first(config.walls);
            class_2680 trapdoor = first(config.trapdoors);
            float[] lab = BlockColorMapper.labOf(dominant);
            if (lab != null) {
                if (!stairEntries.isEmpty()) stair = BlockColorMapper.findClosestFromCandidates(lab, stairEntries);
                if (!slabEntries.isEmpty()) slab = BlockColorMapper.findClosestFromCandidates(lab, slabEntries);
                if (!wallEntries.isEmpty()) wall = BlockColorMapper.findClosestFromCandidates(lab, wallEntries);
                if (!trapdoorEntries.isEmpty()) trapdoor = BlockColorMapper.findClosestFromCandidates(lab, trapdoorEntries);
            }
            return buildTable(full, stair, slab, wall, trapdoor);
        }

        private class_2680[] buildTable(class_2680 full, class_2680 stair, class_2680 slab,
                                        class_2680 wall, class_2680 trapdoor) {
            // Entry 0 stays null, which classify never reads because empty patches are skipped;
            // every other pattern goes to createFromVoxel222 together with preferTrapdoors.
            class_2680[] table = new class_2680[256];
            for (int bits = 1; bits < 256; bits++) {
                table[bits] = VoxelClassifier.createFromVoxel222(
                        bits, full, stair, slab, wall, trapdoor, config.preferTrapdoors);
            }
            return table;
        }

        /** Most common non-null block among the 2x2x2 source patch cells. */
        private class_2680 dominantIn(class_2680[] chunk, int px, int py, int pz) {
            // Cells are gathered in a different order than the readBits layout, which does not
            // matter because only counts are compared.
            int base = px + py * 16 + pz * 256;
            cell[0] = chunk[base];
            cell[1] = chunk[base + 256];
            cell[2] = chunk[base + 16];
            cell[3] = chunk[base + 16 + 256];
            cell[4] = chunk[base + 1];
            cell[5] = chunk[base + 1 + 256];
            cell[6] = chunk[base + 1 + 16];
            cell[7] = chunk[base + 1 + 16 + 256];
            class_2680 best = null;
            int bestCount = 0;
            for (int i = 0; i < 8; i++) {
                class_2680 candidate = cell[i];
                if (candidate == null) continue;
                int count = 0;
                // Counting uses identity, so two distinct but equal state objects count
                // separately.
                for (class_2680 other : cell) if (other == candidate) count++;
                // Strict > keeps the earliest cell among equal counts: 3 of A starting at cell 0
                // and 3 of B gives A. A count above 4 cannot be beaten among eight cells, so the
                // loop stops there.
                if (count > bestCount) {
                    bestCount = count;
                    best = candidate;
                    if (bestCount > 4) break;
                }
            }
            return best;
        }

        private static class_2680 first(List<class_2680> states) {
            // Null for a missing or empty list, which then reaches buildTable as a null block.
            return states != null && !states.isEmpty() ? states.get(0) : null;
        }
    }
}
