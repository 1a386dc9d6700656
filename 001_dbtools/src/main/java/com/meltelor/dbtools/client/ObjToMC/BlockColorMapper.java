/*
 * Maps an sRGB colour to the block whose CIELAB colour is nearest, using the colours held by
 * BlockColourMap. Colours are converted with toLab and compared by squared Euclidean distance in
 * Lab space, and stone is returned whenever nothing matches. Besides whole blocks, the class
 * builds candidate lists of stairs, slabs, walls and trapdoors. Each candidate carries a Lab
 * colour taken from the block itself or from the full block of its HDVoxelMap family.
 * Registry-wide lists are built on first request and kept in static fields, so every caller
 * receives the same list object.
 */
package com.meltelor.dbtools.client.ObjToMC;

import com.moulberry.axiom.block_maps.BlockColourMap;
import com.moulberry.axiom.block_maps.HDVoxelMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BlockColorMapper {

    /**
     * A block state with its L, a and b components precomputed as floats, so the distance loop
     * reads them directly instead of converting a Vec3 each time.
     */
    public record ColorEntry(BlockState state, float l, float a, float b) {}

    /**
     * These stay null until the matching getter first runs, and are then reused for every later
     * call.
     */
    private static List<ColorEntry> allStairs;
    private static List<ColorEntry> allSlabs;
    private static List<ColorEntry> allWalls;
    private static List<ColorEntry> allTrapdoors;

    // ── Primary single-block API ──────────────────────────────────────────────

    public static BlockState findClosest(float r, float g, float b, int axiomFlags,
                                          List<BlockState> customPalette) {
        // A non-empty custom palette skips the flag-based lookup entirely, so axiomFlags has no
        // effect in that case.
        if (customPalette != null && !customPalette.isEmpty()) {
            return findClosestFromList(r, g, b, customPalette);
        }
        // The inputs are channels in 0..1, since toLab applies the sRGB curve to them directly;
        // for example, white (1,1,1) gives L≈100, a≈0, b≈0.
        float[] lab = toLab(r, g, b);
        BlockState result = BlockColourMap.getNearestLab(lab[0], lab[1], lab[2], axiomFlags);
        // getNearestLab can yield null, and stone is returned then.
        return result != null ? result : Blocks.STONE.defaultBlockState();
    }

    /**
     * Scans the palette linearly. Because only a strictly smaller distance replaces best, ties
     * keep the earlier state.
     */
    private static BlockState findClosestFromList(float r, float g, float b, List<BlockState> palette) {
        float[] target = toLab(r, g, b);
        BlockState best = null;
        float bestDist = Float.MAX_VALUE;
        for (BlockState state : palette) {
            // Colour is looked up per block, so several states of one block share a colour and the
            // first one listed wins.
            Vec3 lab = BlockColourMap.getLab(state.getBlock());
            if (lab == null) continue;
            float dL = target[0] - (float)lab.x;
            float da = target[1] - (float)lab.y;
            float db = target[2] - (float)lab.z;
            float d  = dL*dL + da*da + db*db;
            if (d < bestDist) { bestDist = d; best = state; }
        }
        // Stone is returned when no palette block had colour data.
        return best != null ? best : Blocks.STONE.defaultBlockState();
    }

    // ── Candidate list builders ───────────────────────────────────────────────

    public static List<ColorEntry> getStairCandidates(List<BlockState> customPalette) {
        // Each palette block's HDVoxelMap family supplies its stair variant, and blocks with no
        // family are skipped. Two palette blocks in one family add the same stair twice.
        if (customPalette != null && !customPalette.isEmpty()) {
            List<ColorEntry> candidates = new ArrayList<>();
            for (BlockState bs : customPalette) {
                HDVoxelMap.HDVoxelBaseBlocks family = HDVoxelMap.getAssociatedBlocks(bs.getBlock());
                if (family == null) continue;
                Vec3 lab = labForBlock(family.stair());
                if (lab != null) candidates.add(entry(family.stair().defaultBlockState(), lab));
            }
            // If no palette block yields a stair, every registered stair is used instead of
            // returning an empty list.
            if (!candidates.isEmpty()) return candidates;
        }
        // Built once from the registry and shared by all later calls.
        if (allStairs == null)
            allStairs = buildList(b -> b instanceof StairBlock);
        return allStairs;
    }

    /**
     * Mirrors getStairCandidates but takes each family's slab and falls back to every registered
     * SlabBlock.
     */
    public static List<ColorEntry> getSlabCandidates(List<BlockState> customPalette) {
        if (customPalette != null && !customPalette.isEmpty()) {
            List<ColorEntry> candidates = new ArrayList<>();
            for (BlockState bs : customPalette) {
                HDVoxelMap.HDVoxelBaseBlocks family = HDVoxelMap.getAssociatedBlocks(bs.getBlock());
                if (family == null) continue;
                Vec3 lab = labForBlock(family.slab());
                if (lab != null) candidates.add(entry(family.slab().defaultBlockState(), lab));
            }
            if (!candidates.isEmpty()) return candidates;
        }
        if (allSlabs == null)
            allSlabs = buildList(b -> b instanceof SlabBlock);
        return allSlabs;
    }

    /**
     * Walls and trapdoors take no custom palette and always come from the full registry.
     */
    public static List<ColorEntry> getWallCandidates() {
        if (allWalls == null)
            allWalls = buildList(b -> b instanceof WallBlock);
        return allWalls;
    }

    public static List<ColorEntry> getTrapdoorCandidates() {
        if (allTrapdoors == null)
            allTrapdoors = buildList(b -> b instanceof TrapDoorBlock);
        return allTrapdoors;
    }

    /**
     * lab is a triple from toLab, and an empty candidate list gives stone. For example, lab
     * (50,0,0) against entries (40,0,0) and (55,5,0) gives distances 100 and 50, so the second
     * entry is picked.
     */
    public static BlockState findClosestFromCandidates(float[] lab, List<ColorEntry> candidates) {
        BlockState best = null;
        float bestDist = Float.MAX_VALUE;
        for (ColorEntry e : candidates) {
            float dL = lab[0] - e.l();
            float da = lab[1] - e.a();
            float db = lab[2] - e.b();
            float d  = dL*dL + da*da + db*db;
            if (d < bestDist) { bestDist = d; best = e.state(); }
        }
        return best != null ? best : Blocks.STONE.defaultBlockState();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static List<ColorEntry> buildList(Predicate<Block> filter) {
        // Walks every registered block in registry order. It keeps only blocks that pass the
        // filter and have a Lab colour, using each block's default state.
        List<ColorEntry> list = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!filter.test(block)) continue;
            Vec3 lab = labForBlock(block);
            if (lab == null) continue;
            list.add(entry(block.defaultBlockState(), lab));
        }
        return list;
    }

    /**
     * Prefers the block's own colour and otherwise borrows the colour of the full block in its
     * HDVoxelMap family, so a stair with no colour entry takes its base block's colour.
     */
    private static Vec3 labForBlock(Block block) {
        Vec3 lab = BlockColourMap.getLab(block);
        if (lab != null) return lab;
        HDVoxelMap.HDVoxelBaseBlocks family = HDVoxelMap.getAssociatedBlocks(block);
        if (family != null) return BlockColourMap.getLab(family.full());
        return null;
    }

    private static ColorEntry entry(BlockState state, Vec3 lab) {
        // Narrows the double components to float.
        return new ColorEntry(state, (float)lab.x, (float)lab.y, (float)lab.z);
    }

    // ── Color math ───────────────────────────────────────────────────────────

    static float[] toLab(float r, float g, float b) {
        // Linearises gamma-encoded sRGB channels in 0..1, using a linear segment near black and a
        // 2.4 power curve above it.
        r = r <= 0.04045f ? r / 12.92f : (float) Math.pow((r + 0.055f) / 1.055f, 2.4);
        g = g <= 0.04045f ? g / 12.92f : (float) Math.pow((g + 0.055f) / 1.055f, 2.4);
        b = b <= 0.04045f ? b / 12.92f : (float) Math.pow((b + 0.055f) / 1.055f, 2.4);

        // Converts linear RGB to CIEXYZ, dividing X and Z by the white point so that white maps to
        // 1, 1, 1.
        float X = (0.4124564f * r + 0.3575761f * g + 0.1804375f * b) / 0.95047f;
        float Y =  0.2126729f * r + 0.7151522f * g + 0.0721750f * b;
        float Z = (0.0193339f * r + 0.1191920f * g + 0.9503041f * b) / 1.08883f;

        // Applies the CIELAB f(t): a cube root above the threshold and a linear segment below it,
        // which avoids the infinite slope of the cube root at zero.
        X = X > 0.008856f ? (float) Math.cbrt(X) : 7.787f * X + 16f / 116f;
        Y = Y > 0.008856f ? (float) Math.cbrt(Y) : 7.787f * Y + 16f / 116f;
        Z = Z > 0.008856f ? (float) Math.cbrt(Z) : 7.787f * Z + 16f / 116f;

        // Gives L in 0..100 for inputs in 0..1, followed by a and b. Black gives f=16/116 on every
        // axis, so L, a and b are all 0.
        return new float[]{116f * Y - 16f, 500f * (X - Y), 200f * (Y - Z)};
    }
}
