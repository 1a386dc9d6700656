// Stand-in for Axiom: holds only what the mod (and the other stand-ins) call.
// The blocks and block entities of a region turned by 0-3 quarter turns about Y (counter-clockwise seen
// from above, as the mod expects: PolyModule.getBlockRegion, PlaceTool's face rotation) and mirrored along X and/or Z, the mirror applied first. Positions turn about
// the region's centre, (min + max) / 2 rounded down on each axis, which lands on 0, 0, 0: the results
// are centred on the origin. States are mirrored and turned with them. Results are cached.
package com.moulberry.axiom.tools.stamp;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;

public class TransformedBlockRegions {
    private final ChunkedBlockRegion blocks;
    private final Long2ObjectMap<CompressedBlockEntity> blockEntities;
    private final ChunkedBlockRegion[] blockCache = new ChunkedBlockRegion[16];
    private final Long2ObjectMap<?>[] blockEntityCache = new Long2ObjectMap<?>[16];
    private final int centreX, centreY, centreZ;

    public TransformedBlockRegions(ChunkedBlockRegion blocks, Long2ObjectMap<CompressedBlockEntity> blockEntities) {
        this.blocks = blocks;
        this.blockEntities = blockEntities == null ? new Long2ObjectOpenHashMap<>() : blockEntities;
        class_2382 min = blocks.min(), max = blocks.max();
        this.centreX = min == null ? 0 : Math.floorDiv(min.method_10263() + max.method_10263(), 2);
        this.centreY = min == null ? 0 : Math.floorDiv(min.method_10264() + max.method_10264(), 2);
        this.centreZ = min == null ? 0 : Math.floorDiv(min.method_10260() + max.method_10260(), 2);
    }

    public ChunkedBlockRegion getBlocks(int rotation, boolean flipX, boolean flipZ) {
        int key = key(rotation, flipX, flipZ);
        if (this.blockCache[key] == null) {
            ChunkedBlockRegion out = new ChunkedBlockRegion();
            class_2470 turn = class_2470.values()[Math.floorMod(-rotation, 4)];
            this.blocks.forEachEntry((x, y, z, state) -> {
                int[] p = this.transform(x, y, z, rotation, flipX, flipZ);
                class_2680 s = state;
                if (flipX) s = s.method_26185(class_2415.field_11301);
                if (flipZ) s = s.method_26185(class_2415.field_11300);
                out.addBlockWithoutDirty(p[0], p[1], p[2], s.method_26186(turn));
            });
            out.dirtyAll();
            this.blockCache[key] = out;
        }
        return this.blockCache[key];
    }

    @SuppressWarnings("unchecked")
    public Long2ObjectMap<CompressedBlockEntity> getBlockEntities(int rotation, boolean flipX, boolean flipZ) {
        int key = key(rotation, flipX, flipZ);
        if (this.blockEntityCache[key] == null) {
            Long2ObjectMap<CompressedBlockEntity> out = new Long2ObjectOpenHashMap<>();
            for (Long2ObjectMap.Entry<CompressedBlockEntity> entry : this.blockEntities.long2ObjectEntrySet()) {
                int[] pos = standinUnpack(entry.getLongKey());
                int[] p = this.transform(pos[0], pos[1], pos[2], rotation, flipX, flipZ);
                out.put(class_2338.method_10064(p[0], p[1], p[2]), entry.getValue());
            }
            this.blockEntityCache[key] = out;
        }
        return (Long2ObjectMap<CompressedBlockEntity>) this.blockEntityCache[key];
    }

    /** x, y, z of a position packed by class_2338.method_10064. */
    public static int[] standinUnpack(long packed) {
        return new int[]{(int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38)};
    }

    private static int key(int rotation, boolean flipX, boolean flipZ) {
        return Math.floorMod(rotation, 4) | (flipX ? 4 : 0) | (flipZ ? 8 : 0);
    }

    /** Mirrors, then turns counter-clockwise: a quarter turn takes (x, z) to (z, -x), as north becomes west. */
    private int[] transform(int x, int y, int z, int rotation, boolean flipX, boolean flipZ) {
        int dx = x - this.centreX, dz = z - this.centreZ;
        if (flipX) dx = -dx;
        if (flipZ) dz = -dz;
        for (int i = 0; i < Math.floorMod(rotation, 4); i++) {
            int t = dx;
            dx = dz;
            dz = -t;
        }
        return new int[]{dx, y - this.centreY, dz};
    }
}
