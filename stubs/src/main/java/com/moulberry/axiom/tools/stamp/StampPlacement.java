// Stand-in for Axiom: holds only what the mod calls.
// One placement of already transformed blocks (from TransformedBlockRegions, centred on the origin):
// pasting moves them by the destination x, y, z into a region, with their block entities, keeping
// only positions the mask accepts and, with keepExisting, only positions where the world holds air.
// The transform, its rotation/flips and the original position tell where the blocks came from; the
// paste needs none of them.
package com.moulberry.axiom.tools.stamp;

import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class StampPlacement {
    /** Extending to the ground stops here when no solid block is found below. */
    private static final int WORLD_BOTTOM = -64;

    private final ChunkedBlockRegion blocks;
    private final Long2ObjectMap<CompressedBlockEntity> blockEntities;
    private final int x, y, z;

    public StampPlacement(ChunkedBlockRegion blocks, Long2ObjectMap<CompressedBlockEntity> blockEntities,
            TransformedBlockRegions transformed, int rotation, boolean flipX, boolean flipZ,
            int x, int y, int z, int originalX, int originalY, int originalZ) {
        this.blocks = blocks;
        this.blockEntities = blockEntities == null ? new Long2ObjectOpenHashMap<>() : blockEntities;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void pasteInto(ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities,
            MaskContext maskContext, MaskElement mask, boolean keepExisting) {
        this.blocks.forEachEntry((bx, by, bz, state) ->
                this.place(region, blockEntities, maskContext, mask, keepExisting, bx, by, bz, bx + this.x, by + this.y, bz + this.z, state));
    }

    /**
     * Pastes as pasteInto, then extends the lowest block of every column downward, the same state
     * again, until the first solid (non-air) world block.
     */
    public void pasteIntoExtendToGround(ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities,
            MaskContext maskContext, MaskElement mask, boolean keepExisting) {
        this.pasteInto(region, blockEntities, maskContext, mask, keepExisting);
        Map<Long, int[]> lowest = new HashMap<>();
        this.blocks.forEachEntry((bx, by, bz, state) -> {
            int[] low = lowest.get(column(bx, bz));
            if (low == null || by < low[1]) lowest.put(column(bx, bz), new int[]{bx, by, bz});
        });
        for (int[] low : lowest.values()) {
            class_2680 state = this.blocks.getBlockStateOrNull(low[0], low[1], low[2]);
            if (state.method_26215()) continue;
            int wx = low[0] + this.x, wz = low[2] + this.z;
            for (int wy = low[1] + this.y - 1; wy >= WORLD_BOTTOM; wy--) {
                maskContext.setPosition(wx, wy, wz);
                if (!maskContext.getBlockState().method_26215()) break;
                if (mask.test(maskContext)) region.addBlock(wx, wy, wz, state);
            }
        }
    }

    private void place(ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities, MaskContext maskContext,
            MaskElement mask, boolean keepExisting, int bx, int by, int bz, int wx, int wy, int wz, class_2680 state) {
        maskContext.setPosition(wx, wy, wz);
        if (!mask.test(maskContext)) return;
        if (keepExisting && !maskContext.getBlockState().method_26215()) return;
        region.addBlock(wx, wy, wz, state);
        CompressedBlockEntity blockEntity = this.blockEntities.get(class_2338.method_10064(bx, by, bz));
        if (blockEntity != null && blockEntities != null) blockEntities.put(class_2338.method_10064(wx, wy, wz), blockEntity);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
