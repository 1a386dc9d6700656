// Stand-in for Axiom (com.moulberry.axiom.render.regions.ChunkedBlockRegion): holds only what the mod calls.
// A sparse region of block states: chunks of 16x16x16 cells (class_2680[4096] indexed
// x + 16 * y + 256 * z, chunk = coordinate >> 4). Rendering draws nothing; it notes the region and
// its translation, so the session's `print preview` can show what the frame drew.
package com.moulberry.axiom.render.regions;

import static com.moulberry.axiom.collections.PositionSet.chunkKey;
import static com.moulberry.axiom.collections.PositionSet.unpack;

import com.moulberry.axiom.render.AxiomWorldRenderContext;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ChunkedBlockRegion {
    private final Long2ObjectOpenHashMap<class_2680[]> chunks = new Long2ObjectOpenHashMap<>();
    private int count = 0;
    private int minX, minY, minZ, maxX, maxY, maxZ;
    private boolean boundsStale = false;

    @FunctionalInterface
    public interface EntryConsumer {
        void accept(int x, int y, int z, class_2680 state);
    }

    @FunctionalInterface
    public interface ChunkConsumer {
        void accept(int cx, int cy, int cz, class_2680[] chunk);
    }

    private static int index(int x, int y, int z) {
        return (x & 15) + 16 * (y & 15) + 256 * (z & 15);
    }

    public void addBlock(int x, int y, int z, class_2680 state) {
        this.addBlockWithoutDirty(x, y, z, state);
    }

    public void addBlockWithoutDirty(int x, int y, int z, class_2680 state) {
        if (state == null) {
            this.unsafeRemoveBlockWithoutDirty(x, y, z);
            return;
        }
        class_2680[] chunk = this.chunks.computeIfAbsent(chunkKey(x >> 4, y >> 4, z >> 4), k -> new class_2680[4096]);
        int i = index(x, y, z);
        if (chunk[i] == null) {
            if (this.count == 0) {
                this.minX = this.maxX = x;
                this.minY = this.maxY = y;
                this.minZ = this.maxZ = z;
            } else if (!this.boundsStale) {
                this.minX = Math.min(this.minX, x); this.maxX = Math.max(this.maxX, x);
                this.minY = Math.min(this.minY, y); this.maxY = Math.max(this.maxY, y);
                this.minZ = Math.min(this.minZ, z); this.maxZ = Math.max(this.maxZ, z);
            }
            this.count++;
        }
        chunk[i] = state;
    }

    /** Adds the block only where the region holds none yet. */
    public void addBlockIfNotPresent(int x, int y, int z, class_2680 state) {
        if (this.getBlockStateOrNull(x, y, z) == null) this.addBlock(x, y, z, state);
    }

    public void unsafeRemoveBlockWithoutDirty(int x, int y, int z) {
        long key = chunkKey(x >> 4, y >> 4, z >> 4);
        class_2680[] chunk = this.chunks.get(key);
        if (chunk == null || chunk[index(x, y, z)] == null) return;
        chunk[index(x, y, z)] = null;
        this.count--;
        this.boundsStale = true;
        for (class_2680 state : chunk) {
            if (state != null) return;
        }
        this.chunks.remove(key);
    }

    public class_2680 getBlockStateOrNull(int x, int y, int z) {
        class_2680[] chunk = this.chunks.get(chunkKey(x >> 4, y >> 4, z >> 4));
        return chunk == null ? null : chunk[index(x, y, z)];
    }

    public class_2680 getBlockStateOrAir(int x, int y, int z) {
        class_2680 state = this.getBlockStateOrNull(x, y, z);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    public class_2680 method_8320(class_2338 pos) {
        return this.getBlockStateOrAir(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public class_2680[] getChunk(int cx, int cy, int cz) {
        return this.chunks.get(chunkKey(cx, cy, cz));
    }

    public void forEachChunk(ChunkConsumer consumer) {
        for (Long2ObjectMap.Entry<class_2680[]> entry : this.chunks.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            consumer.accept(unpack(key, 0), unpack(key, 21), unpack(key, 42), entry.getValue());
        }
    }

    public void forEachEntry(EntryConsumer consumer) {
        // Copied first so the consumer may add to this region while it runs.
        for (Long2ObjectMap.Entry<class_2680[]> entry : new Long2ObjectOpenHashMap<>(this.chunks).long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int bx = unpack(key, 0) << 4, by = unpack(key, 21) << 4, bz = unpack(key, 42) << 4;
            class_2680[] chunk = entry.getValue().clone();
            for (int i = 0; i < 4096; i++) {
                if (chunk[i] != null) consumer.accept(bx + (i & 15), by + ((i >> 4) & 15), bz + (i >> 8), chunk[i]);
            }
        }
    }

    private void recomputeBounds() {
        if (!this.boundsStale) return;
        this.boundsStale = false;
        boolean[] first = {true};
        this.forEachEntry((x, y, z, state) -> {
            if (first[0]) {
                first[0] = false;
                this.minX = this.maxX = x; this.minY = this.maxY = y; this.minZ = this.maxZ = z;
            }
            this.minX = Math.min(this.minX, x); this.maxX = Math.max(this.maxX, x);
            this.minY = Math.min(this.minY, y); this.maxY = Math.max(this.maxY, y);
            this.minZ = Math.min(this.minZ, z); this.maxZ = Math.max(this.maxZ, z);
        });
    }

    /** The lowest corner of the blocks, or null when the region is empty. */
    public class_2338 min() {
        if (this.count == 0) return null;
        this.recomputeBounds();
        return new class_2338(this.minX, this.minY, this.minZ);
    }

    /** The highest corner of the blocks, or null when the region is empty. */
    public class_2338 max() {
        if (this.count == 0) return null;
        this.recomputeBounds();
        return new class_2338(this.maxX, this.maxY, this.maxZ);
    }

    /** The number of layers the blocks span (0 when empty). */
    public int method_31605() {
        if (this.count == 0) return 0;
        return this.max().method_10264() - this.min().method_10264() + 1;
    }

    public int count() {
        return this.count;
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public void clear() {
        this.chunks.clear();
        this.count = 0;
        this.boundsStale = false;
    }

    /** Marks the whole region for re-meshing; the stand-in keeps no meshes. */
    public void dirtyAll() {
    }

    /** Draws the region as a ghost preview: nothing is drawn, the region is noted for `print preview`. */
    public void render(AxiomWorldRenderContext context, class_243 translation, float opacity, float highlight) {
        standinDrawn.add(Map.entry(this, translation));
    }

    /** The regions drawn in the current frame, with their translations. */
    private static final List<Map.Entry<ChunkedBlockRegion, class_243>> standinDrawn = new ArrayList<>();

    public static void standinNewFrame() {
        standinDrawn.clear();
    }

    /** The blocks drawn since the frame began, at their world positions. */
    public static SortedMap<class_2338, class_2680> standinDrawn() {
        SortedMap<class_2338, class_2680> all = new TreeMap<>();
        for (Map.Entry<ChunkedBlockRegion, class_243> drawn : standinDrawn) {
            class_243 t = drawn.getValue();
            drawn.getKey().forEachEntry((x, y, z, state) -> all.put(new class_2338(x + (int) Math.floor(t.field_1352),
                    y + (int) Math.floor(t.field_1351), z + (int) Math.floor(t.field_1350)), state));
        }
        return all;
    }
}
