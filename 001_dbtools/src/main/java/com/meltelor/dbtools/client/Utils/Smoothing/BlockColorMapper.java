/*
 * Finds the block state whose mapped color is nearest an sRGB input, measuring squared Euclidean
 * distance in CIELab space. findClosest either asks Axiom's map for its nearest match or scans a
 * custom palette. The stair, slab, wall and trapdoor getters produce candidate lists, and
 * toEntries tags each candidate with its Lab values once so findClosestFromCandidates can scan
 * repeatedly without further lookups. All color lookups except the palette scan go through
 * labForBlock, which falls back to the color of a family's full block. The four global lists are
 * built on first request and then reused.
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import com.moulberry.axiom.block_maps.BlockColourMap;
import com.moulberry.axiom.block_maps.HDVoxelMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2533;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

/**
 * Maps RGB colors to CIELab-closest Minecraft blocks, using Axiom's color map.
 * <p>
 * The global stair / slab / wall / trapdoor lists are built once and cached.
 * When a custom palette is supplied, candidates are the family blocks of
 * those palette entries (falling back to the global list when none resolve).
 */
@Environment(EnvType.CLIENT)
public class BlockColorMapper {

    /**
     * Null means not yet built. Each list is filled from the block registry on its first request
     * and is never rebuilt afterwards.
     */
    private static List<class_2680> allStairs;
    private static List<class_2680> allSlabs;
    private static List<class_2680> allWalls;
    private static List<class_2680> allTrapdoors;

    /** A candidate pre-tagged with its CIELab coordinates. */
    @Environment(EnvType.CLIENT)
    public record ColorEntry(class_2680 state, float l, float a, float b) {}

    // --- Main block ---

    public static class_2680 findClosest(float r, float g, float b, int axiomFlags, List<class_2680> customPalette) {
        // Null and empty palettes both use Axiom's global nearest search. A non-empty palette
        // ignores axiomFlags entirely.
        if (customPalette != null && !customPalette.isEmpty()) {
            return findClosestFromList(r, g, b, customPalette);
        }
        float[] lab = toLab(r, g, b);
        class_2680 result = BlockColourMap.getNearestLab(lab[0], lab[1], lab[2], axiomFlags);
        // When Axiom finds no match, the fixed default state class_2246.field_10340 is returned,
        // so callers never receive null.
        return result != null ? result : class_2246.field_10340.method_9564();
    }

    /**
     * Reads each entry's color with BlockColourMap.getLab rather than labForBlock, so palette
     * entries without their own mapped color are skipped instead of borrowing a family color.
     */
    private static class_2680 findClosestFromList(float r, float g, float b, List<class_2680> palette) {
        float[] target = toLab(r, g, b);
        class_2680 best = null;
        float bestDist = Float.MAX_VALUE;
        for (class_2680 state : palette) {
            class_243 lab = BlockColourMap.getLab(state.method_26204());
            if (lab == null) continue;
            float dL = target[0] - (float) lab.field_1352;
            float da = target[1] - (float) lab.field_1351;
            float db = target[2] - (float) lab.field_1350;
            // The distance is squared with no square root, which is enough because it is only
            // compared. The strict less-than keeps the first entry on ties.
            float d = dL * dL + da * da + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = state;
            }
        }
        return best != null ? best : class_2246.field_10340.method_9564();
    }

    // --- Block families (stairs / slabs / walls / trapdoors) ---

    public static List<class_2680> getStairs(List<class_2680> customPalette) {
        // A null result means no palette member resolved to a mapped stair, so the cached global
        // list is used instead.
        List<class_2680> family = fromFamilies(customPalette, true);
        if (family != null) return family;
        if (allStairs == null) allStairs = buildList(b -> b instanceof class_2510);
        return allStairs;
    }

    public static List<class_2680> getSlabs(List<class_2680> customPalette) {
        List<class_2680> family = fromFamilies(customPalette, false);
        if (family != null) return family;
        if (allSlabs == null) allSlabs = buildList(b -> b instanceof class_2482);
        return allSlabs;
    }

    /**
     * Walls and trapdoors have no palette variant and always come from the global lists.
     */
    public static List<class_2680> getWalls() {
        if (allWalls == null) allWalls = buildList(b -> b instanceof class_2544);
        return allWalls;
    }

    public static List<class_2680> getTrapdoors() {
        if (allTrapdoors == null) allTrapdoors = buildList(b -> b instanceof class_2533);
        return allTrapdoors;
    }

    /** Builds a color-tagged entry list for a candidate scan; unmapped states are skipped. */
    public static List<ColorEntry> toEntries(List<class_2680> states) {
        List<ColorEntry> entries = new ArrayList<>();
        // A null input yields an empty list, which makes findClosestFromCandidates return the
        // default state.
        if (states == null) return entries;
        for (class_2680 state : states) {
            class_243 lab = labForBlock(state.method_26204());
            if (lab != null) entries.add(entry(state, lab));
        }
        return entries;
    }

    /** Nearest candidate in a pre-tagged list, without per-call color lookups. */
    public static class_2680 findClosestFromCandidates(float[] lab, List<ColorEntry> candidates) {
        class_2680 best = null;
        float bestDist = Float.MAX_VALUE;
        for (ColorEntry e : candidates) {
            float dL = lab[0] - e.l();
            float da = lab[1] - e.a();
            float db = lab[2] - e.b();
            // Example: target {50,0,0} against entries {52,0,0} (d=4) and {50,3,0} (d=9) picks the
            // first entry.
            float d = dL * dL + da * da + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = e.state();
            }
        }
        return best != null ? best : class_2246.field_10340.method_9564();
    }

    /** {L,a,b} of the block's mapped color, or null if unmapped. */
    public static float[] labOf(class_2680 state) {
        // Uses the same family fallback as toEntries, so its result matches what a candidate scan
        // would measure.
        class_243 lab = labForBlock(state.method_26204());
        return lab == null ? null : new float[] {(float) lab.field_1352, (float) lab.field_1351, (float) lab.field_1350};
    }

    /**
     * For each palette entry, resolves its family block of the given kind.
     * Null when the palette is empty or no palette member carries a mapped
     * family block, so the caller can fall back to the global list.
     */
    private static List<class_2680> fromFamilies(List<class_2680> customPalette, boolean stairs) {
        if (customPalette == null || customPalette.isEmpty()) return null;
        List<class_2680> candidates = new ArrayList<>();
        for (class_2680 bs : customPalette) {
            // Two palette entries in the same family add the same block twice. A nearest scan is
            // unaffected by this because ties keep the first entry.
            HDVoxelMap.HDVoxelBaseBlocks family = HDVoxelMap.getAssociatedBlocks(bs.method_26204());
            if (family == null) continue;
            class_2248 block = stairs ? family.stair() : family.slab();
            if (labForBlock(block) != null) {
                // Only the family block's default state is added, so properties of the palette
                // entry are not carried over.
                candidates.add(block.method_9564());
            }
        }
        return candidates.isEmpty() ? null : candidates;
    }

    private static List<class_2680> buildList(Predicate<class_2248> filter) {
        List<class_2680> list = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            // The Lab check keeps only blocks that labForBlock can color, so every listed state
            // survives toEntries.
            if (filter.test(block) && labForBlock(block) != null) {
                list.add(block.method_9564());
            }
        }
        return list;
    }

    /**
     * LAB of a block's color via Axiom's map. Blocks Axiom doesn't map are
     * resolved to the full block of their HD family and reuse its color.
     */
    private static class_243 labForBlock(class_2248 block) {
        class_243 lab = BlockColourMap.getLab(block);
        // A direct mapping always wins over the family fallback.
        if (lab != null) return lab;

        HDVoxelMap.HDVoxelBaseBlocks family = HDVoxelMap.getAssociatedBlocks(block);
        // The full block may itself be unmapped, in which case this also returns null.
        if (family != null) return BlockColourMap.getLab(family.full());

        return null;
    }

    private static ColorEntry entry(class_2680 state, class_243 lab) {
        return new ColorEntry(state, (float) lab.field_1352, (float) lab.field_1351, (float) lab.field_1350);
    }

    /** Standard sRGB -> CIELab (D65). Inputs in 0-1, L* in 0-100, a/b unbounded. */
    public static float[] toLab(float r, float g, float b) {
        // Linearizes sRGB gamma, using the linear segment at or below 0.04045 and the power curve
        // above it.
        r = r <= 0.04045f ? r / 12.92f : (float) Math.pow((r + 0.055f) / 1.055f, 2.4);
        g = g <= 0.04045f ? g / 12.92f : (float) Math.pow((g + 0.055f) / 1.055f, 2.4);
        b = b <= 0.04045f ? b / 12.92f : (float) Math.pow((b + 0.055f) / 1.055f, 2.4);
        // Converts linear RGB to XYZ. X and Z are divided by the D65 white point so that white
        // maps to about 1,1,1.
        float x = (r * 0.4124564f + g * 0.3575761f + b * 0.1804375f) / 0.95047f;
        float y = (r * 0.2126729f + g * 0.7151522f + b * 0.0721750f);
        float z = (r * 0.0193339f + g * 0.1191920f + b * 0.9503041f) / 1.08883f;
        // Takes the cube root above 0.008856. The linear segment below that keeps the curve
        // continuous near black.
        x = x > 0.008856f ? (float) Math.cbrt(x) : 7.787f * x + 16.0f / 116.0f;
        y = y > 0.008856f ? (float) Math.cbrt(y) : 7.787f * y + 16.0f / 116.0f;
        z = z > 0.008856f ? (float) Math.cbrt(z) : 7.787f * z + 16.0f / 116.0f;
        // Worked example: white (1,1,1) gives f≈1 for x, y and z, so L=100 and a, b≈0. Black gives
        // f=16/116 for each, so L=0.
        return new float[] {116.0f * y - 16.0f, 500.0f * (x - y), 200.0f * (y - z)};
    }
}
