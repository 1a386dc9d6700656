/*
 * Builds Hytale prefab records from the block region of an Axiom Blueprint or ClipboardObject, and
 * moves them to and from JSON with Gson. A mapping loaded by loadBlockMapping is passed to
 * convertBlueprint or convertSchematic. These pick an anchor with calculateAnchor, shift every
 * block by it and hand each block to createHytaleBlock. That method looks up the block's registry
 * id and drops blocks without a mapping. It routes stairs, slabs, walls and fences to converters
 * that encode their state as a name suffix plus a rotation index. All methods are static and keep
 * no state between calls, so the only order is load mapping, convert, then write.
 */
package com.meltelor.dbtools.client.UI;

import com.meltelor.dbtools.client.Utils.VersionUtilsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2310;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2354;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_2778;
import net.minecraft.class_4778;
import net.minecraft.class_7923;

/**
 * Handles the conversion of Minecraft blueprints and schematics to Hytale Prefab format.
 */
@Environment(EnvType.CLIENT)
public class HytaleConversion {

    // Hytale format version constants
    private static final int PREFAB_VERSION = 8;
    /**
     * Both constants are written unchanged into every prefab built here; readPrefabJson does not
     * compare them with what it reads.
     */
    private static final int BLOCK_ID_VERSION = 10;

    /**
     * Anchor point positioning modes for prefab generation.
     * <p>
     * Controls where the prefab's coordinate origin (0,0,0) is positioned.
     */
    @Environment(EnvType.CLIENT)
    public enum AnchorMode {
        /**
         * Center-bottom positioning.
         * Uses the geometric center of the selection on the X and Z axes,
         * with the Y (vertical) axis at the minimum bottom point.
         */
        CENTER,

        /**
         * Custom anchor point specified by user coordinates.
         * Allows precise positioning relative to any point within the selection.
         */
        CUSTOM
    }

    /**
     * Represents the Hytale Prefab JSON structure.
     */
    @Environment(EnvType.CLIENT)
    public record HytalePrefabData(
            int version,
            int blockIdVersion,
            int anchorX,
            int anchorY,
            int anchorZ,
            List<HytaleBlock> blocks,
            List<HytaleBlock> fluids,
            List<Object> entities
    ) {}

    /**
     * Represents a single block in Hytale format.
     *
     * @param x X coordinate relative to anchor
     * @param y Y coordinate relative to anchor
     * @param z Z coordinate relative to anchor
     * @param name Hytale block name (null for fluids)
     * @param filler filler value (optional, null if not used)
     * @param support support value (optional, null if not used)
     * @param rotation block rotation index (optional, null for default rotation)
     * @param level fluid level (only for fluids)
     */
    @Environment(EnvType.CLIENT)
    public record HytaleBlock(
            int x,
            int y,
            int z,
            String name,
            Integer filler,
            Integer support,
            Integer rotation,
            Integer level
    ) {
        /**
         * Creates a minimal block without optional fields.
         */
        public HytaleBlock(int x, int y, int z, String name) {
            // Leaves filler, support, rotation and level null, so writePrefabJson leaves those
            // keys out of the entry.
            this(x, y, z, name, null, null, null, null);
        }

        /**
         * Creates a block with rotation but without optional fields.
         */
        public HytaleBlock(int x, int y, int z, String name, int rotation) {
            // Callers use this form only for a non-zero rotation, so a rotation of 0 never appears
            // in the JSON and an absent key stands for it.
            this(x, y, z, name, null, null, rotation, null);
        }

        /**
         * Creates a fluid block.
         */
        public static HytaleBlock fluid(int x, int y, int z, int level) {
            // Sets only the coordinates and level; the null name is left out of the written JSON.
            return new HytaleBlock(x, y, z, null, null, null, null, level);
        }
    }

    /**
     * Loads a block mapping from a text file.
     * Format: minecraft_block_id=hytale_block_name
     * Lines starting with # are treated as comments.
     *
     * @param mappingFile the file containing block mappings
     * @return map of Minecraft blocks to Hytale block names
     * @throws IOException if the file does not exist or cannot be read
     */
    public static Map<String, String> loadBlockMapping(Path mappingFile) throws IOException {
        // A later line with the same key replaces the value from an earlier one.
        Map<String, String> mapping = new HashMap<>();

        // A null or missing path fails here instead of yielding an empty map, which would make
        // every conversion produce no blocks.
        if (mappingFile == null || !Files.exists(mappingFile)) {
            throw new IOException("Mapping file does not exist: " + mappingFile);
        }

        // The whole file is read at once as UTF-8; bytes that are not valid UTF-8 make this throw
        // an IOException subclass.
        List<String> lines = Files.readAllLines(mappingFile);
        for (String line : lines) {
            // Trimming first means indented comment lines and whitespace-only lines are skipped
            // too.
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // The limit of 2 splits only on the first '=', so 'a=b=c' yields key 'a' and value
            // 'b=c'; a line with no '=' gives one part and is ignored.
            String[] parts = line.split("=", 2);
            if (parts.length == 2) {
                String minecraftId = parts[0].trim();
                String hytaleName = parts[1].trim();
                // An empty right side, as in 'minecraft:stone=', is stored as an empty string,
                // which createHytaleBlock treats the same as no mapping.
                mapping.put(minecraftId, hytaleName);
            }
        }

        return mapping;
    }

    /**
     * Converts a Blueprint to Hytale Prefab format.
     * Converts the entire block region.
     *
     * @param blueprint the blueprint to convert
     * @param blockMapping the block mapping from Minecraft to Hytale
     * @param anchorMode the anchor positioning mode
     * @param customAnchor custom anchor position (used when anchorMode is CUSTOM)
     * @return Hytale Prefab JSON structure
     */
    public static HytalePrefabData convertBlueprint(
            Blueprint blueprint,
            Map<String, String> blockMapping,
            AnchorMode anchorMode,
            int[] customAnchor) {

        // The region is read once: its min and max drive CENTER anchoring, and its entries drive
        // conversion.
        ChunkedBlockRegion blockRegion = blueprint.blockRegion();

        // Calculate anchor point
        int[] anchor = calculateAnchor(blockRegion, anchorMode, customAnchor);
        int anchorX = anchor[0];
        int anchorY = anchor[1];
        int anchorZ = anchor[2];

        // Convert blocks and position them relative to anchor
        List<HytaleBlock> hytaleBlocks = new ArrayList<>();
        int finalAnchorX = anchorX;
        int finalAnchorY = anchorY;
        int finalAnchorZ = anchorZ;
        // Each stored block is shifted by the anchor; with anchor (5, 64, 7), a block at (6, 64,
        // 5) becomes (1, 0, -2).
        blockRegion.forEachEntry((x, y, z, blockState) -> {
            // Position relative to anchor
            int relX = x - finalAnchorX;
            int relY = y - finalAnchorY;
            int relZ = z - finalAnchorZ;

            HytaleBlock hytaleBlock = createHytaleBlock(relX, relY, relZ, blockState, blockMapping);
            // Unmapped blocks come back as null and are skipped, so the list can be shorter than
            // the region or empty.
            if (hytaleBlock != null) {
                hytaleBlocks.add(hytaleBlock);
            }
        });

        // Blocks are already relative to the anchor, so the anchor is written as 0,0,0 in every mode
        // Fluids and entities are always written as empty lists; only blocks come from the region.
        return new HytalePrefabData(
                PREFAB_VERSION,
                BLOCK_ID_VERSION,
                0,
                0,
                0,
                hytaleBlocks,
                new ArrayList<>(),
                new ArrayList<>()
        );
    }

    /**
     * Converts a ClipboardObject (schematic) to Hytale Prefab format.
     * Converts the entire block region.
     *
     * @param clipboard the schematic clipboard object to convert
     * @param blockMapping the block mapping from Minecraft to Hytale
     * @param anchorMode the anchor positioning mode
     * @param customAnchor custom anchor position (used when anchorMode is CUSTOM)
     * @return Hytale Prefab JSON structure
     */
    public static HytalePrefabData convertSchematic(
            ClipboardObject clipboard,
            Map<String, String> blockMapping,
            AnchorMode anchorMode,
            int[] customAnchor) {

        // Same steps as convertBlueprint, differing only in where the region comes from; a change
        // to one should be mirrored in the other so both outputs stay consistent.
        ChunkedBlockRegion blockRegion = clipboard.blockRegion();

        // Calculate anchor point
        int[] anchor = calculateAnchor(blockRegion, anchorMode, customAnchor);
        int anchorX = anchor[0];
        int anchorY = anchor[1];
        int anchorZ = anchor[2];

        // Convert blocks and position them relative to anchor
        List<HytaleBlock> hytaleBlocks = new ArrayList<>();
        int finalAnchorX = anchorX;
        int finalAnchorY = anchorY;
        int finalAnchorZ = anchorZ;
        // For CENTER the shift puts the bottom centre of the region at 0,0,0. For CUSTOM, blocks
        // are shifted by the given point, so that point becomes 0,0,0 in the anchor fields.
        blockRegion.forEachEntry((x, y, z, blockState) -> {
            // Position relative to anchor
            int relX = x - finalAnchorX;
            int relY = y - finalAnchorY;
            int relZ = z - finalAnchorZ;

            HytaleBlock hytaleBlock = createHytaleBlock(relX, relY, relZ, blockState, blockMapping);
            if (hytaleBlock != null) {
                hytaleBlocks.add(hytaleBlock);
            }
        });

        // Blocks are already relative to the anchor, so the anchor is written as 0,0,0 in every mode
        return new HytalePrefabData(
                PREFAB_VERSION,
                BLOCK_ID_VERSION,
                0,
                0,
                0,
                hytaleBlocks,
                new ArrayList<>(),
                new ArrayList<>()
        );
    }

    /**
     * Reads a Hytale Prefab from a JSON file.
     *
     * @param inputPath the input file path
     * @return the Hytale Prefab data structure
     * @throws IOException if the file cannot be read or parsed
     */
    public static HytalePrefabData readPrefabJson(Path inputPath) throws IOException {
        // Malformed JSON surfaces as Gson's unchecked exceptions rather than IOException;
        // try-with-resources closes the reader either way.
        Gson gson = new GsonBuilder()
                .create();

        try (BufferedReader reader = Files.newBufferedReader(inputPath)) {
            return gson.fromJson(reader, HytalePrefabData.class);
        }
    }

    /**
     * Writes a Hytale Prefab to a JSON file.
     *
     * @param prefab the Hytale Prefab data structure
     * @param outputPath the output file path
     * @throws IOException if the file cannot be written
     */
    public static void writePrefabJson(HytalePrefabData prefab, Path outputPath) throws IOException {
        // Null serialization is left off, so null optional fields are omitted rather than written
        // as null.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        // Files.newBufferedWriter creates the file or truncates an existing one, so a prefab
        // already at this path is replaced.
        try (BufferedWriter writer = Files.newBufferedWriter(outputPath)) {
            gson.toJson(prefab, writer);
        }
    }

    /**
     * Calculates the anchor point coordinates based on the anchor mode.
     *
     * @param blockRegion the block region
     * @param anchorMode the anchor positioning mode
     * @param customAnchor custom anchor coordinates (if applicable)
     * @return integer array {anchorX, anchorY, anchorZ}
     */
    private static int[] calculateAnchor(
            ChunkedBlockRegion blockRegion,
            AnchorMode anchorMode,
            int[] customAnchor) {

        // A null anchorMode makes this enum switch throw a NullPointerException.
        return switch (anchorMode) {
            // Integer division truncates toward zero: x from 2 to 7 gives 9 / 2 = 4, while x from
            // -7 to -2 gives -9 / 2 = -4, not -5.
            case CENTER -> {
                class_2338 min = blockRegion.min();
                class_2338 max = blockRegion.max();

                // These asserts run only when the JVM enables assertions; otherwise a null min or
                // max fails below with a NullPointerException on its first method call.
                assert max != null;
                assert min != null;

                // Anchor at the center of the XZ plane, bottom of the region
                yield new int[] {
                        (min.method_10263() + max.method_10263()) / 2,
                        min.method_10264(),
                        (min.method_10260() + max.method_10260()) / 2
                };
            }
            // A null array, or one shorter than 3, falls back to 0,0,0. Extra elements are
            // ignored, and the values are copied, so later changes to the caller's array do not
            // move the anchor.
            case CUSTOM ->
                    (customAnchor != null && customAnchor.length >= 3) ?
                            new int[] {customAnchor[0], customAnchor[1], customAnchor[2]} :
                            new int[] {0, 0, 0};
        };
    }

    /**
     * Gets the Minecraft block ID from a block state.
     *
     * @param blockState the block state
     * @return block ID string (e.g., "minecraft:acacia_stairs")
     */
    private static String getBlockId(class_2680 blockState) {
        // The resulting namespaced id must equal a mapping key exactly, since createHytaleBlock
        // does a plain HashMap lookup; any difference in case means the block is dropped.
        return class_7923.field_41175.method_10221(blockState.method_26204()).toString();
    }

    /**
     * Checks if a block is a stair block.
     *
     * @param blockState the block state
     * @return true if the block is a stair block
     */
    private static boolean isStairBlock(class_2680 blockState) {
        // This is an instanceof test, so subclasses of class_2510 are routed to the stair
        // converter as well.
        return blockState.method_26204() instanceof class_2510;
    }

    /**
     * Converts a stair block to Hytale rotation number.
     * Straight stairs: 0=North, 1=West, 2=South, 3=East; upside-down stairs add 8.
     *
     * @param x block X coordinate
     * @param y block Y coordinate
     * @param z block Z coordinate
     * @param blockState the block state (must be a stair block)
     * @param baseHytaleName base Hytale block name
     * @return HytaleBlock with rotation applied
     */
    private static HytaleBlock convertStairBlock(
            int x, int y, int z,
            class_2680 blockState,
            String baseHytaleName) {

        // Each shape arm below sets both the name and the rotation; a facing not listed in an arm
        // keeps rotation 0, and straight stairs keep the base name.
        class_2350 facing = blockState.method_11654(class_2510.field_11571);
        class_2778 shape = blockState.method_11654(class_2510.field_11565);
        class_2760 half = blockState.method_11654(class_2510.field_11572);

        // Determine upside down state
        boolean isTop = (half == class_2760.field_12619);

        int rotation = 0;
        String finalName = baseHytaleName;

        // Base rotation based on facing direction and shape
        switch (shape) {
            case field_12710 -> {
                // Straight stairs - simple facing
                rotation = switch (facing) {
                    case field_11039 -> 1;
                    case field_11035 -> 2;
                    case field_11034 -> 3;
                    default    -> 0;
                };
                // For the top half the index is turned two steps before adding 8. Facing
                // field_11035 gives 2, then (2 + 2) % 4 + 8 = 8; the default facing gives 0, then
                // 10.
                if (isTop) rotation = (rotation + 2) % 4 + 8; // Shift for upside down
            }
            case field_12712 -> {
                // Inner corner (concave) - state definition name
                finalName = "*" + baseHytaleName + "_State_Definitions_Inverted_Corner_Right";
                // Corner shapes rename the block with a '*' prefix and a suffix, so here the
                // mapped value serves as the stem of a variant name.
                rotation = switch (facing) {
                    case field_11039 -> 3;
                    case field_11034 -> 1;
                    case field_11043 -> 2;
                    default    -> 0;
                };
                // Inner corners add 8 for the top half without turning the index, so facing
                // field_11039 gives 3, then 11.
                if (isTop) rotation += 8;
            }
            case field_12713 -> {
                // Inner corner (concave) - state definition name
                finalName = "*" + baseHytaleName + "_State_Definitions_Inverted_Corner_Left";
                rotation = switch (facing) {
                    case field_11035 -> 1;
                    case field_11034 -> 2;
                    case field_11043 -> 3;
                    default    -> 0;
                };
                // Same rule as the other inner corner: facing field_11043 gives 3, then 11.
                if (isTop) rotation += 8;
            }
            case field_12708 -> {
                // Outer corner (convex) - state definition name
                finalName = "*" + baseHytaleName + "_State_Definitions_Corner_Right";
                rotation = switch (facing) {
                    case field_11039 -> 2;
                    case field_11035 -> 3;
                    case field_11043 -> 1;
                    default    -> 0;
                };
                // Outer right corners turn one step before adding 8, so facing field_11039 gives
                // 2, then (2 + 1) % 4 + 8 = 11.
                if (isTop) rotation = (rotation + 1) % 4 + 8;
            }
            case field_12709 -> {
                // Outer corner (convex) - state definition name
                finalName = "*" + baseHytaleName + "_State_Definitions_Corner_Left";
                rotation = switch (facing) {
                    case field_11035 -> 1;
                    case field_11034 -> 2;
                    case field_11043 -> 3;
                    default    -> 0;
                };
                // Outer left corners turn three steps, so facing field_11035 gives 1, then (1 + 3)
                // % 4 + 8 = 8.
                if (isTop) rotation = (rotation + 3) % 4 + 8;
            }
        }

        // rotation 0 = null, rotation != 0 = number
        if (rotation == 0) {
            return new HytaleBlock(x, y, z, finalName);
        } else {
            // Top-half results are always at least 8, so they always take this branch; bottom-half
            // results here range from 1 to 3.
            return new HytaleBlock(x, y, z, finalName, rotation);
        }
    }

    /**
     * Checks if a block is a slab block.
     *
     * @param blockState the block state
     * @return true if the block is a slab block
     */
    private static boolean isSlabBlock(class_2680 blockState) {
        return blockState.method_26204() instanceof class_2482;
    }

    /**
     * Converts a slab block to Hytale format.
     * Bottom slabs get no rotation, top slabs rotation 8, double slabs the Block variant.
     *
     * @param x block X coordinate
     * @param y block Y coordinate
     * @param z block Z coordinate
     * @param blockState the block state (must be a slab block)
     * @param baseHytaleName base Hytale block name
     * @return HytaleBlock with rotation applied
     */
    private static HytaleBlock convertSlabBlock(
            int x, int y, int z,
            class_2680 blockState,
            String baseHytaleName) {

        // Only this one property is read, so no other slab state affects the output.
        class_2771 type = blockState.method_11654(class_2482.field_11501);

        return switch (type) {
            case field_12681 -> {
                // Bottom slab - no rotation needed
                yield new HytaleBlock(x, y, z, baseHytaleName);
            }
            case field_12679 -> {
                // Top slab - rotation 8
                yield new HytaleBlock(x, y, z, baseHytaleName, 8);
            }
            case field_12682 -> {
                // Double slab - Block variant (*..._State_Definitions_Block)
                String blockVariantName = "*" + baseHytaleName + "_State_Definitions_Block";
                // No rotation for Block variants (rotation = 0 = null in JSON)
                yield new HytaleBlock(x, y, z, blockVariantName);
            }
        };
    }

    /**
     * Checks if a block is a wall block.
     *
     * @param blockState the block state
     * @return true if the block is a wall block
     */
    private static boolean isWallBlock(class_2680 blockState) {
        return blockState.method_26204() instanceof class_2544;
    }

    /**
     * Converts a wall block to Hytale format.
     * Walls connected only north/south get rotation 1, corners use the Corner variant.
     *
     * @param x block X coordinate
     * @param y block Y coordinate
     * @param z block Z coordinate
     * @param blockState the block state (must be a wall block)
     * @param baseHytaleName base Hytale block name
     * @return HytaleBlock with rotation applied
     */
    private static HytaleBlock convertWallBlock(
            int x, int y, int z,
            class_2680 blockState,
            String baseHytaleName) {

        // Check each direction (wall properties from VersionUtilsClient)
        boolean north = blockState.method_11654(VersionUtilsClient.WALL_NORTH) != class_4778.field_22178;
        // A side counts as connected whenever its value differs from class_4778.field_22178, so
        // every other value of that property is treated the same.
        boolean south = blockState.method_11654(VersionUtilsClient.WALL_SOUTH) != class_4778.field_22178;
        boolean east = blockState.method_11654(VersionUtilsClient.WALL_EAST) != class_4778.field_22178;
        boolean west = blockState.method_11654(VersionUtilsClient.WALL_WEST) != class_4778.field_22178;

        // Count valid neighbors
        int neighborCount = (north ? 1:0) + (south ? 1:0) + (east ? 1:0) + (west ? 1:0);

        // 3+ neighbors: base block, no rotation
        if (neighborCount > 2) {
            // This is checked first, so a wall joined on three or four sides keeps the base name
            // even though it would also pass the axis tests below.
            return new HytaleBlock(x, y, z, baseHytaleName);
        }

        // No north/south connection: default orientation
        if (!north && !south) {
            // Covers no connections and any east/west-only combination; a wall joined only to the
            // east is written with the base name and no rotation.
            return new HytaleBlock(x, y, z, baseHytaleName);
        }

        // No east/west connection: rotated once
        if (!east && !west) {
            // Reached only with a north or south link, so north-only, south-only and north-south
            // walls all get rotation 1.
            return new HytaleBlock(x, y, z, baseHytaleName, 1);
        }

        // 2 neighbors: corner variant
        String cornerVariantName = "*" + baseHytaleName + "_State_Definitions_Corner";

        // Determine corner rotation
        int rotation = getCornerRotation(north, south, east, west);

        // rotation 0 = null, rotation != 0 = number
        if (rotation == 0) {
            // Here exactly one north/south side and one east/west side are joined, so
            // getCornerRotation always matches one of its pairs; south plus west gives 0 and is
            // written without rotation.
            return new HytaleBlock(x, y, z, cornerVariantName);
        } else {
            // For example, north plus east gives rotation 2 on the Corner variant.
            return new HytaleBlock(x, y, z, cornerVariantName, rotation);
        }
    }

    /**
     * Checks if a block is a fence block.
     *
     * @param blockState the block state
     * @return true if the block is a fence block
     */
    private static boolean isFenceBlock(class_2680 blockState) {
        return blockState.method_26204() instanceof class_2354;
    }

    /**
     * Converts a fence block to Hytale format.
     * Fences connected only north/south get rotation 1, corners use the Corner variant.
     *
     * @param x block X coordinate
     * @param y block Y coordinate
     * @param z block Z coordinate
     * @param blockState the block state (must be a fence block)
     * @param baseHytaleName base Hytale block name
     * @return HytaleBlock with rotation applied
     */
    private static HytaleBlock convertFenceBlock(
            int x, int y, int z,
            class_2680 blockState,
            String baseHytaleName) {

        // Check each direction
        boolean north = blockState.method_11654(class_2310.field_10905);
        // Fence sides are plain booleans, but the decision steps below match convertWallBlock, so
        // a change to one should be copied to the other.
        boolean south = blockState.method_11654(class_2310.field_10904);
        boolean east = blockState.method_11654(class_2310.field_10907);
        boolean west = blockState.method_11654(class_2310.field_10903);

        // Count valid neighbors
        int neighborCount = (north ? 1:0) + (south ? 1:0) + (east ? 1:0) + (west ? 1:0);

        // 3+ neighbors: base block, no rotation
        if (neighborCount > 2) {
            return new HytaleBlock(x, y, z, baseHytaleName);
        }

        // No north/south connection: default orientation
        if (!north && !south) {
            return new HytaleBlock(x, y, z, baseHytaleName);
        }

        // No east/west connection: rotated once
        if (!east && !west) {
            // As with walls, a fence joined only north, only south or on both sides gets rotation
            // 1.
            return new HytaleBlock(x, y, z, baseHytaleName, 1);
        }

        // 2 neighbors: corner variant
        String cornerVariantName = "*" + baseHytaleName + "_State_Definitions_Corner";

        // Determine corner rotation
        int rotation = getCornerRotation(north, south, east, west);

        // rotation 0 = null, rotation != 0 = number
        if (rotation == 0) {
            return new HytaleBlock(x, y, z, cornerVariantName);
        } else {
            return new HytaleBlock(x, y, z, cornerVariantName, rotation);
        }
    }

    /**
     * Determines the rotation for corner variants based on which neighbors are present.
     *
     * @param north true if there's a connection to the north (-Z)
     * @param south true if there's a connection to the south (+Z)
     * @param east true if there's a connection to the east (+X)
     * @param west true if there's a connection to the west (-X)
     * @return rotation number (0-3)
     */
    private static int getCornerRotation(boolean north, boolean south, boolean east, boolean west) {
        // Pairs are tested in this order, so with more than two sides the first matching pair
        // wins; north, east and south gives 2. The converters only call this with exactly two
        // adjacent sides.
        if (north && east) return 2;        // North-east corner
        if (east && south) return 3;        // South-east corner
        if (south && west) return 0;        // South-west corner
        if (west && north) return 1;        // North-west corner
        // Reached only for opposite sides or fewer than two, such as north plus south, which the
        // converters handle before calling.
        return 0; // Default
    }

    /**
     * Creates a Hytale block from Minecraft block data.
     * Handles stairs, slabs, walls, fences, and regular blocks.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @param blockState Minecraft block state
     * @param blockMapping block mapping
     * @return HytaleBlock or null if no mapping exists
     */
    private static HytaleBlock createHytaleBlock(
            int x, int y, int z,
            class_2680 blockState,
            Map<String, String> blockMapping) {

        // Every entry in the region passes through here, so a block is kept only when its id has a
        // non-empty mapping.
        String minecraftId = getBlockId(blockState);
        // A missing key and an empty mapped value both yield the empty string, so both lead to the
        // skip below.
        String hytaleName = blockMapping.getOrDefault(minecraftId, "");

        // Skip if no mapping
        if (hytaleName.isEmpty()) {
            // Null tells both convert methods to leave the block out of the prefab.
            return null;
        }

        // Check for blocks whose shape depends on their state
        if (isStairBlock(blockState)) {
            // The first instanceof match in this chain decides the converter; a block matching
            // none keeps its mapped name with no rotation.
            return convertStairBlock(x, y, z, blockState, hytaleName);
        } else if (isSlabBlock(blockState)) {
            return convertSlabBlock(x, y, z, blockState, hytaleName);
        } else if (isWallBlock(blockState)) {
            return convertWallBlock(x, y, z, blockState, hytaleName);
        } else if (isFenceBlock(blockState)) {
            return convertFenceBlock(x, y, z, blockState, hytaleName);
        }

        // Regular block (no rotation)
        return new HytaleBlock(x, y, z, hytaleName);
    }

}
