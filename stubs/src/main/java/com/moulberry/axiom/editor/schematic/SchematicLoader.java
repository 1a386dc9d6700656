// Stand-in for Axiom: holds only what the mod (and the other stand-ins) call.
// Reads schematic NBT into a clipboard object: Sponge (.schem, versions 1-3), legacy MCEdit
// (.schematic, the block ids and data in the table below, unknown ones as air) and Litematica
// (.litematic, every region's palette and packed block states). Every cell of a schematic's box
// is loaded, air too (containsAir then says so); positions keep the schematic's offset.
package com.moulberry.axiom.editor.schematic;

import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.custom_blocks.ServerCustomBlocks;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_310;

public class SchematicLoader {
    private static final int TAG_COMPOUND = 10;

    public static class SchematicLoadException extends RuntimeException {
        public SchematicLoadException(String message) {
            super(message);
        }
    }

    /** <game directory>/schematics, made when missing. */
    public static Path getDefaultSchematicDir() {
        Path directory = class_310.method_1551().field_1697.toPath().resolve("schematics");
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return directory;
    }

    /** Sponge schematic: version 3 keeps the blocks under "Blocks", versions 1 and 2 at the top. */
    public static ClipboardObject loadSponge(class_2487 tag) {
        int version = tag.method_10550("Version");
        class_2487 blocks = version >= 3 ? tag.method_10562("Blocks") : tag;
        class_2487 paletteTag = blocks.method_10562("Palette");
        byte[] data = blocks.method_10547(version >= 3 ? "Data" : "BlockData");
        int width = tag.method_10568("Width") & 0xFFFF, height = tag.method_10568("Height") & 0xFFFF, length = tag.method_10568("Length") & 0xFFFF;
        int[] offset = tag.method_10561("Offset");
        int ox = offset.length == 3 ? offset[0] : 0, oy = offset.length == 3 ? offset[1] : 0, oz = offset.length == 3 ? offset[2] : 0;

        Int2ObjectMap<class_2680> palette = new Int2ObjectOpenHashMap<>();
        for (String key : paletteTag.method_10541()) palette.put(paletteTag.method_10550(key), ServerCustomBlocks.standinParseLenient(key));

        ChunkedBlockRegion region = new ChunkedBlockRegion();
        boolean containsAir = false;
        int pos = 0;
        for (int index = 0; pos < data.length && index < width * height * length; index++) {
            int value = 0, shift = 0;
            byte b;
            do {
                b = data[pos++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && pos < data.length);
            class_2680 state = palette.getOrDefault(value, class_2246.field_10124.method_9564());
            containsAir |= state.method_26215();
            int x = index % width, z = (index / width) % length, y = index / (width * length);
            region.addBlockWithoutDirty(x + ox, y + oy, z + oz, state);
        }
        region.dirtyAll();

        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        class_2499 blockEntityList = blocks.method_10554(version == 1 ? "TileEntities" : "BlockEntities", TAG_COMPOUND);
        for (int i = 0; i < blockEntityList.size(); i++) {
            class_2487 entry = blockEntityList.method_10602(i);
            int[] p = entry.method_10561("Pos");
            if (p.length != 3) continue;
            class_2487 nbt = version >= 3 ? entry.method_10562("Data").method_10553() : entry.method_10553();
            nbt.method_10551("Pos");
            nbt.method_10551("Id");
            nbt.method_10582("id", entry.method_10558("Id"));
            blockEntities.put(class_2338.method_10064(p[0] + ox, p[1] + oy, p[2] + oz), CompressedBlockEntity.compress(nbt));
        }

        List<class_2487> entities = new ArrayList<>();
        class_2499 entityList = tag.method_10554("Entities", TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            class_2487 entry = entityList.method_10602(i);
            entities.add(entry.method_10573("Data", TAG_COMPOUND) ? entry.method_10562("Data") : entry);
        }

        String name = tag.method_10562("Metadata").method_10558("Name");
        return new ClipboardObject.Anonymous(region, blockEntities, entities, name, 0f, containsAir);
    }

    /** MCEdit schematic: a byte block id and a 4-bit data value per cell (y, z, x order). */
    public static ClipboardObject loadLegacy(class_2487 tag) {
        int width = tag.method_10568("Width") & 0xFFFF, height = tag.method_10568("Height") & 0xFFFF, length = tag.method_10568("Length") & 0xFFFF;
        byte[] ids = tag.method_10547("Blocks");
        byte[] data = tag.method_10547("Data");
        int ox = tag.method_10550("WEOffsetX"), oy = tag.method_10550("WEOffsetY"), oz = tag.method_10550("WEOffsetZ");

        ChunkedBlockRegion region = new ChunkedBlockRegion();
        boolean containsAir = false;
        for (int index = 0; index < ids.length && index < width * height * length; index++) {
            int id = ids[index] & 0xFF, meta = index < data.length ? data[index] & 0xF : 0;
            class_2680 state = StandinLegacyBlocks.byLegacy(id, meta);
            containsAir |= state.method_26215();
            int x = index % width, z = (index / width) % length, y = index / (width * length);
            region.addBlockWithoutDirty(x + ox, y + oy, z + oz, state);
        }
        region.dirtyAll();

        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        readTileEntities(tag, ox, oy, oz, blockEntities);

        List<class_2487> entities = new ArrayList<>();
        class_2499 entityList = tag.method_10554("Entities", TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) entities.add(entityList.method_10602(i));
        return new ClipboardObject.Anonymous(region, blockEntities, entities, "", 0f, containsAir);
    }

    /**
     * Litematica schematic: each region has a position, a size (negative along an axis when it
     * grows the other way), a palette of {Name, Properties} and the palette indices packed into
     * longs at max(2, bits for the palette size) bits each, entries crossing long boundaries.
     */
    public static ClipboardObject loadLitematic(class_2487 tag) {
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        List<class_2487> entities = new ArrayList<>();
        boolean containsAir = false;

        class_2487 regions = tag.method_10562("Regions");
        for (String regionName : regions.method_10541()) {
            class_2487 r = regions.method_10562(regionName);
            class_2487 position = r.method_10562("Position"), size = r.method_10562("Size");
            int sx = size.method_10550("x"), sy = size.method_10550("y"), sz = size.method_10550("z");
            int minX = position.method_10550("x") + (sx < 0 ? sx + 1 : 0);
            int minY = position.method_10550("y") + (sy < 0 ? sy + 1 : 0);
            int minZ = position.method_10550("z") + (sz < 0 ? sz + 1 : 0);
            sx = Math.abs(sx);
            sy = Math.abs(sy);
            sz = Math.abs(sz);

            class_2499 paletteList = r.method_10554("BlockStatePalette", TAG_COMPOUND);
            class_2680[] palette = new class_2680[paletteList.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = paletteState(paletteList.method_10602(i));
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(palette.length - 1, 1)));
            long mask = (1L << bits) - 1;
            long[] states = r.method_10565("BlockStates");

            for (int index = 0; index < sx * sy * sz; index++) {
                long bit = (long) index * bits;
                int start = (int) (bit >> 6), end = (int) ((bit + bits - 1) >> 6), shift = (int) (bit & 63);
                if (end >= states.length) break;
                long value = start == end ? states[start] >>> shift & mask
                        : (states[start] >>> shift | states[end] << (64 - shift)) & mask;
                class_2680 state = value < palette.length ? palette[(int) value] : class_2246.field_10124.method_9564();
                containsAir |= state.method_26215();
                int x = index % sx, z = (index / sx) % sz, y = index / (sx * sz);
                region.addBlockWithoutDirty(minX + x, minY + y, minZ + z, state);
            }

            readTileEntities(r, minX, minY, minZ, blockEntities);
            class_2499 entityList = r.method_10554("Entities", TAG_COMPOUND);
            for (int i = 0; i < entityList.size(); i++) entities.add(entityList.method_10602(i));
        }
        region.dirtyAll();
        String name = tag.method_10562("Metadata").method_10558("Name");
        return new ClipboardObject.Anonymous(region, blockEntities, entities, name, 0f, containsAir);
    }

    /** The "TileEntities" of a tag (positions in its "x", "y", "z", moved by the offset) into the map. */
    private static void readTileEntities(class_2487 tag, int ox, int oy, int oz, Long2ObjectMap<CompressedBlockEntity> into) {
        class_2499 tileEntities = tag.method_10554("TileEntities", TAG_COMPOUND);
        for (int i = 0; i < tileEntities.size(); i++) {
            class_2487 nbt = tileEntities.method_10602(i).method_10553();
            int x = nbt.method_10550("x"), y = nbt.method_10550("y"), z = nbt.method_10550("z");
            for (String key : new String[]{"x", "y", "z"}) nbt.method_10551(key);
            into.put(class_2338.method_10064(x + ox, y + oy, z + oz), CompressedBlockEntity.compress(nbt));
        }
    }

    private static class_2680 paletteState(class_2487 entry) {
        StringBuilder text = new StringBuilder(entry.method_10558("Name"));
        class_2487 properties = entry.method_10562("Properties");
        if (!properties.method_33133()) {
            List<String> pairs = new ArrayList<>();
            for (String key : properties.method_10541()) pairs.add(key + "=" + properties.method_10558(key));
            text.append('[').append(String.join(",", pairs)).append(']');
        }
        return ServerCustomBlocks.standinParseLenient(text.toString());
    }

    /**
     * The legacy block ids and data values the stand-in knows, both ways. A table entry names
     * only the properties the data value sets; a state is written with the first entry of its
     * block whose named properties it matches, and blocks with no entry are written as air.
     */
    public static class StandinLegacyBlocks {
        private static final Int2ObjectMap<class_2680> BY_LEGACY = new Int2ObjectOpenHashMap<>();
        private static final List<Object[]> ENTRIES = new ArrayList<>();
        private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

        static {
            String[] plain = {"0 air", "1 stone", "1:1 granite", "1:2 polished_granite", "1:3 diorite", "1:4 polished_diorite",
                    "1:5 andesite", "1:6 polished_andesite", "2 grass_block", "3 dirt", "3:1 coarse_dirt", "3:2 podzol", "4 cobblestone",
                    "5 oak_planks", "5:1 spruce_planks", "5:2 birch_planks", "5:3 jungle_planks", "5:4 acacia_planks",
                    "5:5 dark_oak_planks", "7 bedrock", "9 water", "11 lava", "12 sand", "12:1 red_sand", "13 gravel", "14 gold_ore",
                    "15 iron_ore", "16 coal_ore", "18 oak_leaves", "18:1 spruce_leaves", "18:2 birch_leaves", "18:3 jungle_leaves",
                    "20 glass", "24 sandstone", "41 gold_block", "42 iron_block", "45 bricks", "46 tnt", "47 bookshelf",
                    "48 mossy_cobblestone", "49 obsidian", "57 diamond_block", "58 crafting_table", "79 ice", "80 snow_block",
                    "82 clay", "85 oak_fence", "87 netherrack", "89 glowstone", "98 stone_bricks", "98:1 mossy_stone_bricks",
                    "98:2 cracked_stone_bricks", "101 iron_bars", "102 glass_pane", "112 nether_bricks", "121 end_stone",
                    "139 cobblestone_wall", "139:1 mossy_cobblestone_wall", "155 quartz_block", "172 terracotta"};
            for (String entry : plain) {
                String[] parts = entry.split(" ");
                String[] idData = parts[0].split(":");
                add(Integer.parseInt(idData[0]), idData.length > 1 ? Integer.parseInt(idData[1]) : 0, parts[1]);
            }
            for (int i = 0; i < 16; i++) {
                add(35, i, COLOURS[i] + "_wool");
                add(159, i, COLOURS[i] + "_terracotta");
                add(251, i, COLOURS[i] + "_concrete");
            }
            String[] woods = {"oak", "spruce", "birch", "jungle"};
            String[] axes = {"y", "x", "z"};
            for (int i = 0; i < 4; i++) {
                for (int a = 0; a < 3; a++) add(17, i + 4 * a, woods[i] + "_log[axis=" + axes[a] + "]");
            }
            String[] facings = {"east", "west", "south", "north"};
            int[] stairIds = {53, 67, 108, 109, 134};
            String[] stairs = {"oak_stairs", "cobblestone_stairs", "brick_stairs", "stone_brick_stairs", "spruce_stairs"};
            for (int i = 0; i < stairIds.length; i++) {
                for (int f = 0; f < 4; f++) {
                    add(stairIds[i], f, stairs[i] + "[facing=" + facings[f] + ",half=bottom]");
                    add(stairIds[i], f + 4, stairs[i] + "[facing=" + facings[f] + ",half=top]");
                }
            }
            int[] slabData = {0, 3, 4, 5};
            String[] slabs = {"smooth_stone_slab", "cobblestone_slab", "brick_slab", "stone_brick_slab"};
            for (int i = 0; i < slabData.length; i++) {
                add(44, slabData[i], slabs[i] + "[type=bottom]");
                add(44, slabData[i] + 8, slabs[i] + "[type=top]");
                add(43, slabData[i], slabs[i] + "[type=double]");
            }
        }

        private static void add(int id, int data, String state) {
            class_2680 parsed = ServerCustomBlocks.standinParseLenient("minecraft:" + state);
            BY_LEGACY.putIfAbsent(id << 4 | data, parsed);
            List<String> named = new ArrayList<>();
            int bracket = state.indexOf('[');
            if (bracket >= 0) {
                for (String pair : state.substring(bracket + 1, state.length() - 1).split(",")) named.add(pair.split("=")[0]);
            }
            ENTRIES.add(new Object[]{id, data, parsed, named});
        }

        /** The state of a legacy id and data value; an unknown data value falls back to data 0, an unknown id to air. */
        public static class_2680 byLegacy(int id, int data) {
            class_2680 state = BY_LEGACY.get(id << 4 | data);
            if (state == null) state = BY_LEGACY.get(id << 4);
            return state == null ? class_2246.field_10124.method_9564() : state;
        }

        /** {id, data} of a state; {0, 0} (air) when the table has no entry for it. */
        @SuppressWarnings("unchecked")
        public static int[] toLegacy(class_2680 state) {
            for (Object[] entry : ENTRIES) {
                class_2680 known = (class_2680) entry[2];
                if (known.method_26204() != state.method_26204()) continue;
                boolean matches = true;
                for (class_2769<?> property : state.method_28501()) {
                    if (((List<String>) entry[3]).contains(property.method_11899())
                            && !known.method_11654(property).equals(state.method_11654(property))) matches = false;
                }
                if (matches) return new int[]{(int) entry[0], (int) entry[1]};
            }
            return new int[]{0, 0};
        }
    }
}
