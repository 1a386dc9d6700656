// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Registries: the block registry. Blocks are made by id; stairs, slabs, walls, fences, trapdoors
// and panes get their block class and properties from the id's suffix.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_7923::create);

    /** Blocks registered from the start, so iterating the registry sees them. */
    private static final String[] COMMON = {
        "air", "cave_air", "void_air", "stone", "granite", "polished_granite", "diorite", "polished_diorite", "andesite",
        "polished_andesite", "grass_block", "dirt", "coarse_dirt", "podzol", "cobblestone", "mossy_cobblestone", "bedrock",
        "sand", "red_sand", "gravel", "sandstone", "red_sandstone", "clay", "terracotta", "snow_block", "ice", "packed_ice",
        "water", "lava", "short_grass", "tall_grass", "fern",
        "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "oak_wood", "spruce_wood",
        "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks",
        "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "mangrove_leaves",
        "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "bricks", "mud_bricks", "deepslate", "cobbled_deepslate",
        "deepslate_bricks", "tuff", "calcite", "blackstone", "netherrack", "end_stone", "obsidian", "quartz_block",
        "smooth_stone", "copper_block", "white_concrete", "light_gray_concrete", "gray_concrete", "black_concrete",
        "white_wool", "glass",
        "stone_stairs", "stone_slab", "cobblestone_stairs", "cobblestone_slab", "cobblestone_wall",
        "mossy_cobblestone_stairs", "mossy_cobblestone_slab", "mossy_cobblestone_wall",
        "stone_brick_stairs", "stone_brick_slab", "stone_brick_wall", "mud_brick_stairs", "mud_brick_slab", "mud_brick_wall",
        "oak_stairs", "oak_slab", "oak_fence", "oak_trapdoor", "spruce_stairs", "spruce_slab", "spruce_fence", "spruce_trapdoor",
        "brick_stairs", "brick_slab", "brick_wall", "glass_pane", "iron_bars"
    };

    static {
        for (String id : COMMON) field_41175.method_10223(class_2960.method_60655("minecraft", id));
        // The blocks Axiom's colour and family tables name are in the game from the start too.
        com.moulberry.axiom.block_maps.BlockColourMap.standinRegisterBlocks();
    }

    private static class_2248 create(class_2960 id) {
        String path = id.method_12832();
        List<class_2769<?>> p = new ArrayList<>();
        List<Object> d = new ArrayList<>();
        if (path.endsWith("_stairs")) {
            add(p, d, class_2741.field_12481, class_2350.field_11043, class_2741.field_12518, class_2760.field_12617,
                    class_2741.field_12503, class_2778.field_12710, class_2741.field_12508, false);
            return new class_2510(id, p, d.toArray());
        }
        if (path.endsWith("_slab")) {
            add(p, d, class_2741.field_12485, class_2771.field_12681, class_2741.field_12508, false);
            return new class_2482(id, p, d.toArray());
        }
        if (path.endsWith("_wall")) {
            add(p, d, class_2544.field_11717, true, class_2544.field_22157, class_4778.field_22178, class_2544.field_22156, class_4778.field_22178,
                    class_2544.field_22158, class_4778.field_22178, class_2544.field_22159, class_4778.field_22178, class_2741.field_12508, false);
            return new class_2544(id, p, d.toArray());
        }
        if (path.endsWith("_trapdoor")) {
            add(p, d, class_2741.field_12481, class_2350.field_11043, class_2741.field_12518, class_2760.field_12617,
                    class_2741.field_12537, false, class_2741.field_12484, false, class_2741.field_12508, false);
            return new class_2533(id, p, d.toArray());
        }
        boolean pane = path.endsWith("_pane") || path.equals("iron_bars");
        if (pane || path.endsWith("_fence")) {
            add(p, d, class_2310.field_10905, false, class_2310.field_10907, false, class_2310.field_10904, false,
                    class_2310.field_10903, false, class_2741.field_12508, false);
            if (path.endsWith("_stained_glass_pane")) return new class_2504(id, p, d.toArray());
            return pane ? new class_2389(id, p, d.toArray()) : new class_2354(id, p, d.toArray());
        }
        if (path.equals("water") || path.equals("lava")) return new class_2404(id, p, d.toArray());
        if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")
                || path.endsWith("_pillar") || path.equals("basalt") || path.equals("hay_block")) {
            add(p, d, class_2741.field_12496, class_2350.class_2351.field_11052);
        }
        return new class_2248(id, p, d.toArray());
    }

    private static void add(List<class_2769<?>> properties, List<Object> defaults, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            properties.add((class_2769<?>) pairs[i]);
            defaults.add(pairs[i + 1]);
        }
    }
}
