/*
 * The rules the blueprint path and shape jobs rest on, as plain unit tests of BlueprintUtils:
 * spacing of copies along the pieces of a path, choosing among several blueprints, and turning a
 * blueprint to any angle (rotateAndAddBlocks).
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import org.junit.jupiter.api.Test;

class BlueprintRasterizeTest {
    private static ClipboardObject single(String id) {
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        region.addBlock(0, 0, 0, BlueprintPathShapeGridTest.state(id));
        return new ClipboardObject.Anonymous(region, new Long2ObjectOpenHashMap<>(), List.of(), id, 0, false);
    }

    /** "x id" of every block placed, along a path on x at y 64, z 0, over the given pieces. */
    private static List<String> along(BlueprintUtils.MultiBPRasterize rasterizer, double... xs) {
        ChunkedBlockRegion out = new ChunkedBlockRegion();
        rasterizer.resetCounter();
        for (int i = 0; i + 1 < xs.length; i++) {
            rasterizer.rasterize(out, new class_243(xs[i], 64.5, 0.5), new class_243(xs[i + 1], 64.5, 0.5));
        }
        return blocks(out, false);
    }

    /** "x state" (or "x y z state", properties but the facing left out) of every block, by x then z. */
    private static List<String> blocks(ChunkedBlockRegion region, boolean yz) {
        List<int[]> at = new ArrayList<>();
        region.forEachEntry((x, y, z, state) -> at.add(new int[] {x, y, z}));
        at.sort(java.util.Comparator.<int[]>comparingInt(p -> p[0]).thenComparingInt(p -> p[2]));
        return at.stream().map(p -> (yz ? p[0] + " " + p[1] + " " + p[2] : p[0]) + " "
                + region.getBlockStateOrNull(p[0], p[1], p[2]).toString().replaceAll(",half=.*]", "]")).toList();
    }

    private static BlueprintUtils.MultiBPRasterize rasterizer(int distance, int mode, List<Float> chances, String... ids) {
        List<ClipboardObject> bps = new ArrayList<>();
        for (String id : ids) {
            bps.add(single(id));
        }
        return new BlueprintUtils.MultiBPRasterize(distance, null, bps, chances, mode, false, null, false, false, false, false);
    }

    @Test
    void copiesGoToEachVoxelBeyondTheDistanceAndTheSpacingCarriesOverPieces() {
        // Pieces 0.5..12.5 and 12.5..20.5: copies at 0, 5, 10, then 15 and 20 (not again at 12).
        assertEquals(List.of("0 minecraft:stone", "5 minecraft:stone", "10 minecraft:stone", "15 minecraft:stone",
                "20 minecraft:stone"), along(rasterizer(4, 0, List.of(100f), "stone"), 0.5, 12.5, 20.5));
        assertEquals(4, along(rasterizer(0, 0, List.of(100f), "stone"), 0.5, 3.5).size());
        // The first voxel gets a copy even within the distance of 0 0 0.
        assertEquals(List.of("0 minecraft:stone"), along(rasterizer(100, 0, List.of(100f), "stone"), 0.5, 12.5));
    }

    @Test
    void blueprintsAlternateInTurnOrByChance() {
        assertEquals(List.of("0 minecraft:stone", "3 minecraft:glass", "6 minecraft:stone", "9 minecraft:glass"),
                along(rasterizer(2, BlueprintUtils.SELECTION_MODE_ALTERNATING, List.of(50f, 50f), "stone", "glass"), 0.5, 9.5));
        // By chance: a zero chance is never drawn, and all zero chances fall to the last blueprint.
        assertEquals(List.of("0 minecraft:glass", "3 minecraft:glass", "6 minecraft:glass"),
                along(rasterizer(2, BlueprintUtils.SELECTION_MODE_CHANCE, List.of(0f, 100f), "stone", "glass"), 0.5, 6.5));
        assertEquals(List.of("0 minecraft:glass", "3 minecraft:glass"),
                along(rasterizer(2, BlueprintUtils.SELECTION_MODE_CHANCE, List.of(0f, 0f), "stone", "glass"), 0.5, 3.5));
    }

    @Test
    void rotateAndAddBlocksTurnsByQuarterTurnsThenShearsTheRest() {
        ChunkedBlockRegion bar = new ChunkedBlockRegion();
        bar.addBlock(0, 0, 0, BlueprintPathShapeGridTest.state("red_wool"));
        bar.addBlock(1, 0, 0, BlueprintPathShapeGridTest.state("red_wool"));
        bar.addBlock(2, 0, 0, BlueprintPathShapeGridTest.state("oak_stairs").method_26186(class_2470.field_11463));
        String[] expected = {
            // yaw 0: as it is, centred on 10, 64, 10.
            "[9 64 10 minecraft:red_wool, 10 64 10 minecraft:red_wool, 11 64 10 minecraft:oak_stairs[facing=east]]",
            // yaw -pi/2 (turned the other way round first): a clockwise quarter turn, east to south.
            "[10 64 9 minecraft:red_wool, 10 64 10 minecraft:red_wool, 10 64 11 minecraft:oak_stairs[facing=south]]",
            // yaw pi: a half turn.
            "[9 64 10 minecraft:oak_stairs[facing=west], 10 64 10 minecraft:red_wool, 11 64 10 minecraft:red_wool]",
            // yaw pi/4: no quarter turn; the shears move the ends onto the diagonal, the state stays.
            "[9 64 11 minecraft:red_wool, 10 64 10 minecraft:red_wool, 11 64 9 minecraft:oak_stairs[facing=east]]",
        };
        float[] yaws = {0, (float) (-Math.PI / 2), (float) Math.PI, (float) (Math.PI / 4)};
        for (int i = 0; i < yaws.length; i++) {
            ChunkedBlockRegion out = new ChunkedBlockRegion();
            BlueprintUtils.rotateAndAddBlocks(out, bar, yaws[i], false, false, 10, 64, 10);
            assertEquals(expected[i], blocks(out, true).toString(), "yaw " + yaws[i]);
        }
    }
}
