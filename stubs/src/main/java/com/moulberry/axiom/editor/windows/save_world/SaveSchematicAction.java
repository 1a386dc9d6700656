// Stand-in for Axiom: holds only what the mod calls.
// Writes a region as a schematic file (gzip NBT) covering the region's bounding box, cells the
// region lacks as air, offset at the region's lowest corner. For the current version (no version
// given) or a version whose data version is 1631 or above: Sponge version 3 ({Schematic: {Version,
// DataVersion, Metadata, Width, Height, Length, Offset, Blocks: {Palette, Data (varint indices in
// y, z, x order), BlockEntities}, Entities}}). Below 1631: a legacy MCEdit .schematic (Blocks and
// Data bytes through SchematicLoader.StandinLegacyBlocks, TileEntities, Entities, WEOffset).
package com.moulberry.axiom.editor.windows.save_world;

import com.moulberry.axiom.downgrade.DowngradeVersion;
import com.moulberry.axiom.downgrade.DowngradeVersionList;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2680;

/**
 * Each block's palette index is written as a varint of seven bits per byte, low bits first, with
 * the high bit set on every byte but the last: index 300 becomes 0xAC then 0x02. Indices are
 * handed out in the order states are first met in the y, z, x scan, so the state at the lowest
 * corner always gets 0. Block entity positions are stored relative to the lowest corner: for
 * Sponge as a Pos array beside an Id taken out of the data, and for the legacy format as x, y and
 * z fields written into the data itself, which keeps its id.
 */
public class SaveSchematicAction {
    private static final int FIRST_FLATTENED_DATA_VERSION = 1631;

    private final Path path;
    private final ChunkedBlockRegion blockRegion;
    private final Long2ObjectMap<CompressedBlockEntity> blockEntities;
    private final int dataVersion;
    private final String name;
    private final String author;
    private final List<class_2487> entities;

    /** A null version exports for the current version; null block entities or entities write none. */
    public SaveSchematicAction(Path path, ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities,
            DowngradeVersion version, String name, String author, List<class_2487> entities) {
        this.path = path;
        this.blockRegion = blockRegion;
        this.blockEntities = blockEntities == null ? new Long2ObjectOpenHashMap<>() : blockEntities;
        this.dataVersion = version == null ? DowngradeVersionList.STANDIN_CURRENT_DATA_VERSION : version.getMaxDataVersion();
        this.name = name;
        this.author = author;
        this.entities = entities == null ? List.of() : entities;
    }

    /** Writes the file; answers false (and prints why) when the region is empty or the file cannot be written. */
    public boolean run() {
        if (this.blockRegion.isEmpty()) {
            System.err.println("Not saving an empty schematic: " + this.path);
            return false;
        }
        class_2487 root = new class_2487();
        if (this.dataVersion < FIRST_FLATTENED_DATA_VERSION) {
            root = this.legacy();
        } else {
            root.method_10566("Schematic", this.sponge());
        }
        try (OutputStream out = Files.newOutputStream(this.path)) {
            class_2507.method_10634(root, out);
            return true;
        } catch (IOException e) {
            System.err.println("Failed to save schematic " + this.path + ": " + e);
            return false;
        }
    }

    private class_2487 sponge() {
        class_2338 min = this.blockRegion.min(), max = this.blockRegion.max();
        int width = max.method_10263() - min.method_10263() + 1, height = max.method_10264() - min.method_10264() + 1;
        int length = max.method_10260() - min.method_10260() + 1;

        Object2IntLinkedOpenHashMap<String> palette = new Object2IntLinkedOpenHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    class_2680 state = this.blockRegion.getBlockStateOrAir(min.method_10263() + x, min.method_10264() + y, min.method_10260() + z);
                    String key = state.toString();
                    if (!palette.containsKey(key)) palette.put(key, palette.size());
                    int index = palette.getInt(key);
                    while ((index & ~0x7F) != 0) {
                        data.write(index & 0x7F | 0x80);
                        index >>>= 7;
                    }
                    data.write(index);
                }
            }
        }

        class_2487 paletteTag = new class_2487();
        palette.forEach(paletteTag::method_10569);
        class_2499 blockEntityList = new class_2499();
        for (Long2ObjectMap.Entry<CompressedBlockEntity> entry : this.blockEntities.long2ObjectEntrySet()) {
            int[] pos = TransformedBlockRegions.standinUnpack(entry.getLongKey());
            class_2487 nbt = entry.getValue().decompress();
            class_2487 blockEntity = new class_2487();
            blockEntity.method_10539("Pos", new int[]{pos[0] - min.method_10263(), pos[1] - min.method_10264(), pos[2] - min.method_10260()});
            blockEntity.method_10582("Id", nbt.method_10558("id"));
            nbt.method_10551("id");
            blockEntity.method_10566("Data", nbt);
            blockEntityList.add(blockEntity);
        }
        class_2487 blocks = new class_2487();
        blocks.method_10566("Palette", paletteTag);
        blocks.method_10570("Data", data.toByteArray());
        blocks.method_10566("BlockEntities", blockEntityList);

        class_2499 entityList = new class_2499();
        for (class_2487 entity : this.entities) {
            class_2487 entry = new class_2487();
            entry.method_10582("Id", entity.method_10558("id"));
            if (entity.method_10580("Pos") != null) entry.method_10566("Pos", entity.method_10580("Pos").method_10707());
            entry.method_10566("Data", entity.method_10553());
            entityList.add(entry);
        }

        class_2487 schematic = new class_2487();
        schematic.method_10569("Version", 3);
        schematic.method_10569("DataVersion", this.dataVersion);
        schematic.method_10566("Metadata", this.metadata());
        schematic.method_10575("Width", (short) width);
        schematic.method_10575("Height", (short) height);
        schematic.method_10575("Length", (short) length);
        schematic.method_10539("Offset", new int[]{min.method_10263(), min.method_10264(), min.method_10260()});
        schematic.method_10566("Blocks", blocks);
        schematic.method_10566("Entities", entityList);
        return schematic;
    }

    private class_2487 legacy() {
        class_2338 min = this.blockRegion.min(), max = this.blockRegion.max();
        int width = max.method_10263() - min.method_10263() + 1, height = max.method_10264() - min.method_10264() + 1;
        int length = max.method_10260() - min.method_10260() + 1;
        byte[] ids = new byte[width * height * length];
        byte[] data = new byte[ids.length];
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    class_2680 state = this.blockRegion.getBlockStateOrNull(min.method_10263() + x, min.method_10264() + y, min.method_10260() + z);
                    int[] legacy = SchematicLoader.StandinLegacyBlocks.toLegacy(state == null ? class_2246.field_10124.method_9564() : state);
                    int index = x + z * width + y * width * length;
                    ids[index] = (byte) legacy[0];
                    data[index] = (byte) legacy[1];
                }
            }
        }
        class_2499 tileEntities = new class_2499();
        for (Long2ObjectMap.Entry<CompressedBlockEntity> entry : this.blockEntities.long2ObjectEntrySet()) {
            int[] pos = TransformedBlockRegions.standinUnpack(entry.getLongKey());
            class_2487 nbt = entry.getValue().decompress();
            nbt.method_10569("x", pos[0] - min.method_10263());
            nbt.method_10569("y", pos[1] - min.method_10264());
            nbt.method_10569("z", pos[2] - min.method_10260());
            tileEntities.add(nbt);
        }
        class_2499 entityList = new class_2499();
        for (class_2487 entity : this.entities) entityList.add(entity.method_10553());

        class_2487 tag = new class_2487();
        tag.method_10575("Width", (short) width);
        tag.method_10575("Height", (short) height);
        tag.method_10575("Length", (short) length);
        tag.method_10582("Materials", "Alpha");
        tag.method_10570("Blocks", ids);
        tag.method_10570("Data", data);
        tag.method_10566("TileEntities", tileEntities);
        tag.method_10566("Entities", entityList);
        tag.method_10569("WEOffsetX", min.method_10263());
        tag.method_10569("WEOffsetY", min.method_10264());
        tag.method_10569("WEOffsetZ", min.method_10260());
        return tag;
    }

    private class_2487 metadata() {
        class_2487 metadata = new class_2487();
        metadata.method_10582("Name", this.name);
        metadata.method_10582("Author", this.author);
        metadata.method_10544("Date", System.currentTimeMillis());
        return metadata;
    }
}
