// Stand-in for Axiom: holds only what the mod calls.
// Reads and writes blueprint (.bp) files in the stand-in's own plain format, one gzip NBT compound:
//   Header:    {Name, Author, Tags (list of strings), ThumbnailYaw, ThumbnailPitch, LockedThumbnail,
//               BlockCount, ContainsAir}
//   Thumbnail: PNG bytes (empty when there is none)
//   BlockData: {Palette: list of block state strings ("minecraft:oak_stairs[facing=east,...]"),
//               Blocks: int array of x, y, z, palette index per block,
//               BlockEntities: list of {Pos: [x, y, z], Data: the block entity's NBT},
//               Entities: list of entity NBT}
package com.moulberry.axiom.blueprint;

import com.moulberry.axiom.custom_blocks.ServerCustomBlocks;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.utils.DynamicTextureSupplier;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1011;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2680;

/**
 * Writes a blueprint as one NBT root and reads it back. Write numbers each distinct block state in
 * the order it first appears, then stores four ints per block. createFromRaw maps those indices
 * back through the parsed palette. It adds blocks without marking them dirty and marks the whole
 * region dirty once at the end. It rebuilds each block-entity key from its three-int position.
 * Reading rejects a root that lacks a Header or BlockData compound. A missing or unreadable
 * thumbnail becomes a blank 96x96 image.
 */
public class BlueprintIo {
    private static final int TAG_STRING = 8, TAG_COMPOUND = 10;

    public static void write(OutputStream out, BlueprintHeader header, class_1011 thumbnail, ChunkedBlockRegion blockRegion,
            Long2ObjectMap<CompressedBlockEntity> blockEntities, List<class_2487> entities) throws IOException {
        class_2487 root = new class_2487();
        root.method_10566("Header", writeHeader(header));
        root.method_10570("Thumbnail", thumbnail == null ? new byte[0] : thumbnail.method_24036());

        class_2487 data = new class_2487();
        class_2499 palette = new class_2499();
        Object2IntOpenHashMap<class_2680> indices = new Object2IntOpenHashMap<>();
        IntArrayList blocks = new IntArrayList();
        blockRegion.forEachEntry((x, y, z, state) -> {
            if (!indices.containsKey(state)) {
                indices.put(state, palette.size());
                palette.add(class_2519.method_23256(state.toString()));
            }
            int index = indices.getInt(state);
            blocks.add(x);
            blocks.add(y);
            blocks.add(z);
            blocks.add(index);
        });
        data.method_10566("Palette", palette);
        data.method_10539("Blocks", blocks.toIntArray());

        class_2499 blockEntityList = new class_2499();
        if (blockEntities != null) {
            for (Long2ObjectMap.Entry<CompressedBlockEntity> entry : blockEntities.long2ObjectEntrySet()) {
                class_2487 tag = new class_2487();
                tag.method_10539("Pos", TransformedBlockRegions.standinUnpack(entry.getLongKey()));
                tag.method_10566("Data", entry.getValue().decompress());
                blockEntityList.add(tag);
            }
        }
        data.method_10566("BlockEntities", blockEntityList);

        class_2499 entityList = new class_2499();
        if (entities != null) {
            for (class_2487 entity : entities) entityList.add(entity.method_10553());
        }
        data.method_10566("Entities", entityList);
        root.method_10566("BlockData", data);

        class_2507.method_10634(root, out);
    }

    public static Blueprint readBlueprint(InputStream in) throws IOException {
        return createFromRaw(readRawBlueprint(in));
    }

    public static RawBlueprint readRawBlueprint(InputStream in) throws IOException {
        class_2487 root = class_2507.method_10629(in, class_2505.method_53898());
        if (!root.method_10573("Header", TAG_COMPOUND) || !root.method_10573("BlockData", TAG_COMPOUND)) {
            throw new IOException("Not a blueprint file");
        }
        return new RawBlueprint(readHeader(root.method_10562("Header")), root.method_10547("Thumbnail"), root.method_10562("BlockData"));
    }

    /** Builds the blocks, block entities, entities and thumbnail texture of a raw blueprint. */
    public static Blueprint createFromRaw(RawBlueprint raw) {
        class_2487 data = raw.blockData();
        class_2499 paletteTag = data.method_10554("Palette", TAG_STRING);
        class_2680[] palette = new class_2680[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = standinParseState(paletteTag.method_10608(i));

        ChunkedBlockRegion region = new ChunkedBlockRegion();
        int[] blocks = data.method_10561("Blocks");
        for (int i = 0; i + 3 < blocks.length; i += 4) {
            region.addBlockWithoutDirty(blocks[i], blocks[i + 1], blocks[i + 2], palette[blocks[i + 3]]);
        }
        region.dirtyAll();

        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        class_2499 blockEntityList = data.method_10554("BlockEntities", TAG_COMPOUND);
        for (int i = 0; i < blockEntityList.size(); i++) {
            class_2487 tag = blockEntityList.method_10602(i);
            int[] pos = tag.method_10561("Pos");
            if (pos.length == 3) {
                blockEntities.put(class_2338.method_10064(pos[0], pos[1], pos[2]), CompressedBlockEntity.compress(tag.method_10562("Data")));
            }
        }

        List<class_2487> entities = new ArrayList<>();
        class_2499 entityList = data.method_10554("Entities", TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) entities.add(entityList.method_10602(i));

        return new Blueprint(raw.header(), new DynamicTextureSupplier(decodeThumbnail(raw.thumbnail())), region, blockEntities, entities);
    }

    /** The thumbnail of a blueprint file, or null when the file has none. */
    public static DynamicTextureSupplier readThumbnail(InputStream in) throws IOException {
        byte[] png = readRawBlueprint(in).thumbnail();
        return png.length == 0 ? null : new DynamicTextureSupplier(decodeThumbnail(png));
    }

    /** A block state from its string, "minecraft:oak_stairs[facing=east,half=bottom]"; unknown properties are ignored. */
    public static class_2680 standinParseState(String text) {
        return ServerCustomBlocks.standinParseLenient(text);
    }

    private static class_1011 decodeThumbnail(byte[] png) {
        if (png.length > 0) {
            try {
                ByteBuffer buffer = ByteBuffer.allocateDirect(png.length);
                buffer.put(png).rewind();
                return class_1011.method_4324(buffer);
            } catch (IOException ignored) {
                // An unreadable thumbnail shows as a blank one.
            }
        }
        return new class_1011(96, 96, true);
    }

    private static class_2487 writeHeader(BlueprintHeader header) {
        class_2487 tag = new class_2487();
        tag.method_10582("Name", header.name());
        tag.method_10582("Author", header.author());
        class_2499 tags = new class_2499();
        for (String t : header.tags()) tags.add(class_2519.method_23256(t));
        tag.method_10566("Tags", tags);
        tag.method_10548("ThumbnailYaw", header.thumbnailYaw());
        tag.method_10548("ThumbnailPitch", header.thumbnailPitch());
        tag.method_10556("LockedThumbnail", header.lockedThumbnail());
        tag.method_10569("BlockCount", header.blockCount());
        tag.method_10556("ContainsAir", header.containsAir());
        return tag;
    }

    private static BlueprintHeader readHeader(class_2487 tag) {
        class_2499 tagList = tag.method_10554("Tags", TAG_STRING);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.method_10608(i));
        return new BlueprintHeader(tag.method_10558("Name"), tag.method_10558("Author"), tags,
                tag.method_10583("ThumbnailYaw"), tag.method_10583("ThumbnailPitch"), tag.method_10577("LockedThumbnail"),
                tag.method_10550("BlockCount"), tag.method_10577("ContainsAir"));
    }
}
