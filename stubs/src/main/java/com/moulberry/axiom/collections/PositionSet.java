// Stand-in for Axiom (com.moulberry.axiom.collections.PositionSet): holds only what the mod (and
// ChunkedBlockRegion) call.
// A sparse set of block positions: chunks of 16x16x16 cells, each a short[256] of rows indexed
// y + 16 * z whose bit x marks cell x of the row.
package com.moulberry.axiom.collections;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class PositionSet {
    private final Long2ObjectOpenHashMap<short[]> chunks = new Long2ObjectOpenHashMap<>();
    private int count = 0;

    @FunctionalInterface
    public interface ChunkConsumer {
        void accept(int cx, int cy, int cz, short[] chunk);
    }

    /** The key of chunk (cx, cy, cz), 21 bits each; ChunkedBlockRegion keys its chunks the same way. */
    public static long chunkKey(int cx, int cy, int cz) {
        return (cx & 0x1FFFFFL) | ((cy & 0x1FFFFFL) << 21) | ((cz & 0x1FFFFFL) << 42);
    }

    /** The chunk coordinate at that shift (0, 21, 42) of a chunk key. */
    public static int unpack(long key, int shift) {
        return (int) ((key >> shift) << 43 >> 43);
    }

    public short[] getChunk(int cx, int cy, int cz) {
        return this.chunks.get(chunkKey(cx, cy, cz));
    }

    public short[] getOrCreateChunk(int cx, int cy, int cz) {
        return this.chunks.computeIfAbsent(chunkKey(cx, cy, cz), k -> new short[256]);
    }

    /** Adds the position; answers whether it was new. */
    public boolean add(int x, int y, int z) {
        short[] chunk = getOrCreateChunk(x >> 4, y >> 4, z >> 4);
        int index = (y & 15) + 16 * (z & 15);
        int bit = 1 << (x & 15);
        if ((chunk[index] & bit) != 0) return false;
        chunk[index] |= (short) bit;
        this.count++;
        return true;
    }

    public boolean contains(int x, int y, int z) {
        short[] chunk = getChunk(x >> 4, y >> 4, z >> 4);
        return chunk != null && (chunk[(y & 15) + 16 * (z & 15)] & (1 << (x & 15))) != 0;
    }

    public void forEachChunk(ChunkConsumer consumer) {
        for (Long2ObjectMap.Entry<short[]> entry : this.chunks.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            consumer.accept(unpack(key, 0), unpack(key, 21), unpack(key, 42), entry.getValue());
        }
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    /** Sets the count after the chunk rows were written directly. */
    public void unsafeSetCount(int count) {
        this.count = count;
    }
}
