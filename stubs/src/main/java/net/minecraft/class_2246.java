// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Blocks: the blocks the mod names, taken from the block registry.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = get("air");
    public static final class_2248 field_10543 = get("cave_air");
    public static final class_2248 field_10243 = get("void_air");
    public static final class_2248 field_10340 = get("stone");
    public static final class_2248 field_10474 = get("granite");
    public static final class_2248 field_10508 = get("diorite");
    public static final class_2248 field_10115 = get("andesite");
    public static final class_2248 field_10566 = get("dirt");
    public static final class_2248 field_10126 = get("oak_wood");
    public static final class_2248 field_10334 = get("jungle_planks");
    public static final class_2248 field_10569 = get("spruce_stairs");
    public static final class_2248 field_10071 = get("spruce_slab");
    public static final class_2248 field_10056 = get("stone_bricks");
    public static final class_2248 field_10392 = get("stone_brick_stairs");
    public static final class_2248 field_10131 = get("stone_brick_slab");
    public static final class_2248 field_10252 = get("stone_brick_wall");
    public static final class_2248 field_10207 = get("mossy_cobblestone_stairs");
    public static final class_2248 field_10405 = get("mossy_cobblestone_slab");
    public static final class_2248 field_9990 = get("mossy_cobblestone_wall");
    public static final class_2248 field_10454 = get("stone_slab");
    public static final class_2248 field_10353 = get("light_gray_concrete");
    public static final class_2248 field_10038 = get("gray_concrete");
    public static final class_2248 field_27137 = get("copper_block");
    public static final class_2248 field_37551 = get("mangrove_leaves");
    public static final class_2248 field_37557 = get("mud_bricks");
    public static final class_2248 field_37558 = get("mud_brick_stairs");
    public static final class_2248 field_37562 = get("mud_brick_slab");
    public static final class_2248 field_37567 = get("mud_brick_wall");

    /**
     * Unlike the game's Blocks class, which creates and registers each block, this stub only looks
     * each id up in the block registry.
     */
    private static class_2248 get(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60655("minecraft", id));
    }
}
