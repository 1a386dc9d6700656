// Stand-in for Axiom (com.moulberry.axiom.clipboard.ClipboardObject): holds only what the mod calls.
// What the clipboard holds: blocks, block entities, entities, a name, the preferred yaw and whether
// air was copied; made from a blueprint or from anonymous blocks. rotate/flip answer turned copies.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.MissingTextureImage;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2760;
import net.minecraft.class_2769;
import net.minecraft.class_2771;

public interface ClipboardObject {
    ChunkedBlockRegion blockRegion();

    Long2ObjectMap<CompressedBlockEntity> blockEntities();

    List<class_2487> entities();

    String name();

    float preferredYaw();

    boolean containsAir();

    /** The ImGui texture id of the thumbnail. */
    long thumbnailTextureId();

    record FromBlueprint(Blueprint blueprint) implements ClipboardObject {
        public ChunkedBlockRegion blockRegion() { return this.blueprint.blockRegion(); }

        public Long2ObjectMap<CompressedBlockEntity> blockEntities() { return this.blueprint.blockEntities(); }

        public List<class_2487> entities() { return this.blueprint.entities(); }

        public String name() { return this.blueprint.header().name(); }

        public float preferredYaw() { return this.blueprint.header().thumbnailYaw(); }

        public boolean containsAir() { return this.blueprint.header().containsAir(); }

        public long thumbnailTextureId() { return this.blueprint.thumbnailTextureId(); }
    }

    record Anonymous(ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities,
                     List<class_2487> entities, String name, float preferredYaw, boolean containsAir) implements ClipboardObject {
        /** Anonymous blocks have no thumbnail: the missing-texture image stands for it. */
        public long thumbnailTextureId() { return MissingTextureImage.getDynamicTexture().method_4624(); }
    }

    /**
     * A copy turned by quarter turns about the axis (negative = the other way). About Y,
     * TransformedBlockRegions turns blocks and states; about X and Z positions and the states'
     * facings and axes turn here (a facing the block cannot take stays as it was).
     */
    static ClipboardObject rotate(ClipboardObject object, class_2350.class_2351 axis, int quarterTurns) {
        int turns = Math.floorMod(quarterTurns, 4);
        if (axis == class_2350.class_2351.field_11052) {
            TransformedBlockRegions transformed = new TransformedBlockRegions(object.blockRegion(), object.blockEntities());
            return copyWith(object, transformed.getBlocks(turns, false, false), transformed.getBlockEntities(turns, false, false));
        }
        boolean aboutX = axis == class_2350.class_2351.field_11048;
        return transform(object, p -> {
            for (int i = 0; i < turns; i++) {
                // A quarter turn about X: (x, y, z) -> (x, -z, y); about Z: (x, y, z) -> (-y, x, z).
                p = aboutX ? new int[]{p[0], -p[2], p[1]} : new int[]{-p[1], p[0], p[2]};
            }
            return p;
        }, false);
    }

    /**
     * A mirrored copy along the axis. Along X and Z TransformedBlockRegions mirrors blocks and
     * states; along Y positions, up/down facings and top/bottom halves are mirrored here.
     */
    static ClipboardObject flip(ClipboardObject object, class_2350.class_2351 axis) {
        if (axis != class_2350.class_2351.field_11052) {
            boolean flipX = axis == class_2350.class_2351.field_11048;
            TransformedBlockRegions transformed = new TransformedBlockRegions(object.blockRegion(), object.blockEntities());
            return copyWith(object, transformed.getBlocks(0, flipX, !flipX), transformed.getBlockEntities(0, flipX, !flipX));
        }
        return transform(object, p -> new int[]{p[0], -p[1], p[2]}, true);
    }

    /**
     * Moves every block by the position map, about the region's centre ((min + max) / 2 rounded
     * down, which lands on 0, 0, 0 as with TransformedBlockRegions), and turns its state's facings
     * and axes the same way.
     */
    private static ClipboardObject transform(ClipboardObject object, UnaryOperator<int[]> map, boolean swapHalves) {
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        class_2338 min = object.blockRegion().min(), max = object.blockRegion().max();
        int[] c = min == null ? new int[3] : new int[]{Math.floorDiv(min.method_10263() + max.method_10263(), 2),
                Math.floorDiv(min.method_10264() + max.method_10264(), 2), Math.floorDiv(min.method_10260() + max.method_10260(), 2)};
        object.blockRegion().forEachEntry((x, y, z, state) -> {
            int[] p = map.apply(new int[]{x - c[0], y - c[1], z - c[2]});
            class_2680 turned = state;
            for (class_2769<?> property : state.method_28501()) {
                Object value = state.method_11654(property);
                Object newValue = value;
                if (value instanceof class_2350 d) {
                    int[] v = map.apply(new int[]{d.method_10148(), d.method_10164(), d.method_10165()});
                    newValue = class_2350.method_10156(v[0], v[1], v[2]);
                } else if (value instanceof class_2350.class_2351 a) {
                    int[] unit = {a == class_2350.class_2351.field_11048 ? 1 : 0, a == class_2350.class_2351.field_11052 ? 1 : 0, a == class_2350.class_2351.field_11051 ? 1 : 0};
                    int[] v = map.apply(unit);
                    newValue = v[0] != 0 ? class_2350.class_2351.field_11048 : v[1] != 0 ? class_2350.class_2351.field_11052 : class_2350.class_2351.field_11051;
                } else if (swapHalves && value == class_2760.field_12619) {
                    newValue = class_2760.field_12617;
                } else if (swapHalves && value == class_2760.field_12617) {
                    newValue = class_2760.field_12619;
                } else if (swapHalves && value == class_2771.field_12679) {
                    newValue = class_2771.field_12681;
                } else if (swapHalves && value == class_2771.field_12681) {
                    newValue = class_2771.field_12679;
                }
                if (newValue != value && property.method_11898().contains(newValue)) turned = with(turned, property, newValue);
            }
            region.addBlock(p[0], p[1], p[2], turned);
            CompressedBlockEntity blockEntity = object.blockEntities().get(class_2338.method_10064(x, y, z));
            if (blockEntity != null) blockEntities.put(class_2338.method_10064(p[0], p[1], p[2]), blockEntity);
        });
        return copyWith(object, region, blockEntities);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, Object value) {
        return state.method_11657(property, (T) value);
    }

    private static ClipboardObject copyWith(ClipboardObject object, ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities) {
        return new Anonymous(region, blockEntities, object.entities(), object.name(), object.preferredYaw(), object.containsAir());
    }
}
