// Stand-in for Axiom (com.moulberry.axiom.clipboard.SelectionBuffer): holds only what the mod calls.
// The selected positions, and the copy of their world blocks into a region centred on the selection.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class SelectionBuffer {
    private PositionSet positions = new PositionSet();
    private int minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * The copied blocks, placed at world position + realOffset (the selection's centre goes to 0,0,0),
     * and their block entities.
     */
    public record CopyResult(ChunkedBlockRegion chunkedBlockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities,
                             class_2338 realOffset) {}

    void add(int x, int y, int z) {
        if (this.positions.isEmpty()) {
            this.minX = this.maxX = x; this.minY = this.maxY = y; this.minZ = this.maxZ = z;
        }
        this.positions.add(x, y, z);
        this.minX = Math.min(this.minX, x); this.maxX = Math.max(this.maxX, x);
        this.minY = Math.min(this.minY, y); this.maxY = Math.max(this.maxY, y);
        this.minZ = Math.min(this.minZ, z); this.maxZ = Math.max(this.maxZ, z);
    }

    void clear() {
        this.positions = new PositionSet();
    }

    public boolean isEmpty() {
        return this.positions.isEmpty();
    }

    public boolean contains(int x, int y, int z) {
        return this.positions.contains(x, y, z);
    }

    /** The centre of the selection's bounds (rounded down), or null when nothing is selected. */
    public class_2338 center() {
        if (this.isEmpty()) return null;
        return new class_2338(Math.floorDiv(this.minX + this.maxX, 2), Math.floorDiv(this.minY + this.maxY, 2), Math.floorDiv(this.minZ + this.maxZ, 2));
    }

    /**
     * Copies the world blocks of the selection (air only with copyAir). The first flag asks for a
     * cut; the stand-in only copies.
     */
    public CompletableFuture<CopyResult> callCopy(boolean cut, boolean copyAir) {
        class_2338 center = this.center();
        if (center == null) return CompletableFuture.completedFuture(null);
        class_638 level = class_310.method_1551().field_1687;
        int ox = -center.method_10263(), oy = -center.method_10264(), oz = -center.method_10260();
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        this.positions.forEachChunk((cx, cy, cz, chunk) -> {
            for (int i = 0; i < 256; i++) {
                int row = chunk[i] & 0xFFFF;
                for (int x = 0; x < 16; x++) {
                    if ((row & (1 << x)) == 0) continue;
                    int wx = (cx << 4) + x, wy = (cy << 4) + (i & 15), wz = (cz << 4) + (i >> 4);
                    class_2680 state = level.method_8320(new class_2338(wx, wy, wz));
                    if (copyAir || !state.method_26215()) region.addBlock(wx + ox, wy + oy, wz + oz, state);
                }
            }
        });
        return CompletableFuture.completedFuture(new CopyResult(region, new Long2ObjectOpenHashMap<>(), new class_2338(ox, oy, oz)));
    }
}
