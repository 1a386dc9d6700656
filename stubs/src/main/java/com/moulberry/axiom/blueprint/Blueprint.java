// Stand-in for Axiom: holds only what the mod (and the other stand-ins) call.
// A blueprint read from a file: header, thumbnail texture, blocks, block entities (keyed by packed position) and entity tags.
package com.moulberry.axiom.blueprint;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.DynamicTextureSupplier;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.List;
import net.minecraft.class_2487;

public record Blueprint(BlueprintHeader header, DynamicTextureSupplier thumbnail, ChunkedBlockRegion blockRegion,
        Long2ObjectMap<CompressedBlockEntity> blockEntities, List<class_2487> entities) {

    /** The ImGui texture id of the thumbnail. */
    public long thumbnailTextureId() {
        return this.thumbnail.get().method_4624();
    }

    /** Releases the thumbnail texture. */
    public void close() {
        this.thumbnail.close();
    }
}
