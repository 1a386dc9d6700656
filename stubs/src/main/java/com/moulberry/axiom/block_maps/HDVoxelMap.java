// Stand-in for Axiom: holds only what the mod calls.
// Block families of one material: a full block with its stairs and slab. A table of common
// families, written out plainly; any of the three blocks finds its family.
package com.moulberry.axiom.block_maps;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class HDVoxelMap {
    public record HDVoxelBaseBlocks(class_2248 full, class_2248 stair, class_2248 slab) {}

    /** "full" or "full:base": the stairs are base_stairs and the slab base_slab (base defaults to full). */
    static final String[] FAMILIES = {
        "stone", "cobblestone", "mossy_cobblestone", "stone_bricks:stone_brick", "mossy_stone_bricks:mossy_stone_brick",
        "granite", "polished_granite", "diorite", "polished_diorite", "andesite", "polished_andesite",
        "cobbled_deepslate", "polished_deepslate", "deepslate_bricks:deepslate_brick", "deepslate_tiles:deepslate_tile",
        "bricks:brick", "mud_bricks:mud_brick", "sandstone", "smooth_sandstone", "red_sandstone", "smooth_red_sandstone",
        "nether_bricks:nether_brick", "red_nether_bricks:red_nether_brick", "blackstone", "polished_blackstone",
        "polished_blackstone_bricks:polished_blackstone_brick", "quartz_block:quartz", "smooth_quartz",
        "purpur_block:purpur", "prismarine", "prismarine_bricks:prismarine_brick", "dark_prismarine",
        "end_stone_bricks:end_stone_brick", "tuff", "polished_tuff", "tuff_bricks:tuff_brick",
        "cut_copper", "copper_block:cut_copper", "exposed_cut_copper", "weathered_cut_copper", "oxidized_cut_copper",
        "oak_planks:oak", "spruce_planks:spruce", "birch_planks:birch", "jungle_planks:jungle", "acacia_planks:acacia",
        "dark_oak_planks:dark_oak", "mangrove_planks:mangrove", "cherry_planks:cherry", "crimson_planks:crimson",
        "warped_planks:warped"
    };

    private static Map<class_2248, HDVoxelBaseBlocks> byBlock;

    public static HDVoxelBaseBlocks getAssociatedBlocks(class_2248 block) {
        return families().get(block);
    }

    /** Family of each full block, then (first entry wins) of each stairs and slab block. */
    static synchronized Map<class_2248, HDVoxelBaseBlocks> families() {
        if (byBlock == null) {
            Map<class_2248, HDVoxelBaseBlocks> map = new HashMap<>();
            for (String entry : FAMILIES) {
                String[] parts = entry.split(":");
                String base = parts.length > 1 ? parts[1] : parts[0];
                HDVoxelBaseBlocks family = new HDVoxelBaseBlocks(block(parts[0]), block(base + "_stairs"), block(base + "_slab"));
                map.putIfAbsent(family.full(), family);
            }
            for (HDVoxelBaseBlocks family : new java.util.ArrayList<>(map.values())) {
                map.putIfAbsent(family.stair(), family);
                map.putIfAbsent(family.slab(), family);
            }
            byBlock = map;
        }
        return byBlock;
    }

    static class_2248 block(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60654(id));
    }
}
