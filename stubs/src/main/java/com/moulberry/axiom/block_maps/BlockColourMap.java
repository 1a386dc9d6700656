// Stand-in for Axiom: holds only what the mod calls.
// Average colours of a few dozen common blocks, written out plainly, in CIELab (D65, L 0..100);
// the nearest block to a colour, among the blocks that pass the filter flags.
package com.moulberry.axiom.block_maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BlockColourMap {
    /** Each flag leaves out the blocks that lack the property it names. */
    public static final int FLAG_SOLID = 1;
    public static final int FLAG_OPAQUE = 2;
    public static final int FLAG_FULL_CUBE = 4;
    public static final int FLAG_SAME_TEXTURE = 8;
    public static final int FLAG_NO_ORES = 16;
    public static final int FLAG_NO_GLAZED_TERRACOTTA = 32;
    public static final int FLAG_NO_TILE_ENTITIES = 64;

    /**
     * "id rrggbb [tags]"; tags name what a block is not or has: n not solid, t not opaque, c not a
     * full cube, x sides differ, e has a block entity. Ores (id ending in _ore) and glazed terracotta
     * are known by their ids.
     */
    private static final String[] TABLE = {
        "stone 7d7d7d", "granite 956756", "polished_granite 9a6a59", "diorite bcbcbc", "polished_diorite c0c1c2",
        "andesite 888889", "polished_andesite 848786", "cobblestone 7a7a7a", "mossy_cobblestone 6e7c5e",
        "stone_bricks 7a7979", "mossy_stone_bricks 737a64", "deepslate 505053 x", "cobbled_deepslate 4d4d51",
        "tuff 6c6d66", "calcite dfe0dc", "dirt 866043", "grass_block 7f9e4d x", "mud 3c393d", "moss_block 596d2d",
        "sand dbcfa3", "red_sand be6621", "gravel 837f7e", "clay a0a6b3", "sandstone d8cb9b x", "red_sandstone b5621f x",
        "snow_block f9fefe", "ice 91b7fd t", "packed_ice 8db4fa", "bricks 976253", "mud_bricks 89684f",
        "terracotta 985e44", "white_terracotta d2b2a1", "orange_terracotta a15325", "red_terracotta 8f3d2f",
        "black_terracotta 251710", "white_wool e9ecec", "orange_wool f07613", "yellow_wool f8c527", "lime_wool 70b919",
        "green_wool 546d1b", "light_blue_wool 3aafd9", "blue_wool 35399d", "purple_wool 792aac", "red_wool a12722",
        "brown_wool 724728", "gray_wool 3e4447", "light_gray_wool 8e8e86", "black_wool 141519",
        "white_concrete cfd5d6", "light_gray_concrete 7d7d73", "gray_concrete 373a3e", "black_concrete 080a0f",
        "red_concrete 8e2121", "blue_concrete 2c2e8f", "green_concrete 495b24", "yellow_concrete f1af15",
        "oak_planks a2834f", "spruce_planks 735531", "birch_planks c0af79", "jungle_planks a07351",
        "acacia_planks a85a32", "dark_oak_planks 422b14", "oak_log 6d5532 x", "spruce_log 3a2610 x", "birch_log d8d7d2 x",
        "oak_leaves 4a7a23 t", "glass c0dbe0 t", "obsidian 0f0a18", "netherrack 622626", "nether_bricks 2c1519",
        "blackstone 2a2328", "quartz_block ece6df", "purpur_block a97da9", "prismarine 639c97", "end_stone dbde9e",
        "copper_block c06c50", "cut_copper bf6b51", "coal_ore 696969", "iron_ore 887f76", "diamond_ore 7d8e8d",
        "white_glazed_terracotta bcd4ca x", "chest 9f7a3e tce", "cobblestone_wall 7a7a7a c", "stone_brick_wall 7a7979 c",
        "brick_wall 976253 c", "oak_trapdoor 7c6339 tc", "spruce_trapdoor 674f30 tc", "glass_pane c0dbe0 tc"
    };

    private record Entry(String id, float l, float a, float b, String tags) {}

    private static final Map<class_2960, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        for (String row : TABLE) {
            String[] parts = row.split(" ");
            int rgb = Integer.parseInt(parts[1], 16);
            float[] lab = lab(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
            ENTRIES.put(class_2960.method_60654(parts[0]), new Entry(parts[0], lab[0], lab[1], lab[2], parts.length > 2 ? parts[2] : ""));
        }
    }

    /** Creates the blocks of this table and of HDVoxelMap's families in the registry (the game has them all). */
    public static void standinRegisterBlocks() {
        ENTRIES.keySet().forEach(class_7923.field_41175::method_10223);
        HDVoxelMap.families();
    }

    /** The block's colour as (L, a, b), or null for a block not in the table. */
    public static class_243 getLab(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        Entry entry = id == null ? null : ENTRIES.get(id);
        return entry == null ? null : new class_243(entry.l(), entry.a(), entry.b());
    }

    /** The default state of the table block nearest in Lab that passes the flags, or null. */
    public static class_2680 getNearestLab(float l, float a, float b, int flags) {
        Entry best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Entry entry : ENTRIES.values()) {
            if (!passes(entry, flags)) continue;
            float dl = entry.l() - l, da = entry.a() - a, db = entry.b() - b;
            float distance = dl * dl + da * da + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        return best == null ? null : HDVoxelMap.block(best.id()).method_9564();
    }

    private static boolean passes(Entry entry, int flags) {
        String t = entry.tags();
        return !((flags & FLAG_SOLID) != 0 && t.contains("n"))
                && !((flags & FLAG_OPAQUE) != 0 && t.contains("t"))
                && !((flags & FLAG_FULL_CUBE) != 0 && t.contains("c"))
                && !((flags & FLAG_SAME_TEXTURE) != 0 && t.contains("x"))
                && !((flags & FLAG_NO_ORES) != 0 && entry.id().endsWith("_ore"))
                && !((flags & FLAG_NO_GLAZED_TERRACOTTA) != 0 && entry.id().contains("glazed_terracotta"))
                && !((flags & FLAG_NO_TILE_ENTITIES) != 0 && t.contains("e"));
    }

    // sRGB (0..1) to CIELab under D65.
    private static float[] lab(float r, float g, float b) {
        double lr = linear(r), lg = linear(g), lb = linear(b);
        double x = f((lr * 0.4124564 + lg * 0.3575761 + lb * 0.1804375) / 0.95047);
        double y = f(lr * 0.2126729 + lg * 0.7151522 + lb * 0.0721750);
        double z = f((lr * 0.0193339 + lg * 0.1191920 + lb * 0.9503041) / 1.08883);
        return new float[] {(float) (116 * y - 16), (float) (500 * (x - y)), (float) (200 * (y - z))};
    }

    private static double linear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116.0;
    }
}
