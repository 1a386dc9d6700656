// Stand-in for Axiom (com.moulberry.axiom.utils.RegionHelper): holds only what the mod calls.
// Applies a region of blocks to the world as one entry of the history.
package com.moulberry.axiom.utils;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import com.moulberry.axiom.world_modification.HistoryEntry;
import com.moulberry.axiom.world_modification.undo.AdditionalUndoOperation;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class RegionHelper {
    public static void pushBlockRegionChange(ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities,
                                             String description, int modifiers) {
        pushBlockRegionChange(region, blockEntities, description, modifiers, null);
    }

    /**
     * Writes every block of the region into the world (with MODIFIER_KEEP_EXISTING only into air
     * and replaceable cells) and records the change, with the undo operation, as one history entry.
     * The stand-in world keeps no block entities, so those are not written.
     */
    public static void pushBlockRegionChange(ChunkedBlockRegion region, Long2ObjectMap<CompressedBlockEntity> blockEntities,
                                             String description, int modifiers, AdditionalUndoOperation undoOperation) {
        if (region.isEmpty()) return;
        class_638 level = class_310.method_1551().field_1687;
        boolean keepExisting = (modifiers & HistoryEntry.MODIFIER_KEEP_EXISTING) != 0;
        Map<class_2338, class_2680[]> changes = new LinkedHashMap<>();
        region.forEachEntry((x, y, z, state) -> {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 before = level.method_8320(pos);
            if (before.equals(state) || (keepExisting && !before.method_45474())) return;
            level.standinSet(pos, state);
            changes.put(pos, new class_2680[]{before, state});
        });
        HistoryEntry.standinPush(description, changes, undoOperation);
    }
}
