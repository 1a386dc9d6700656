/*
 * The Blueprint To Path, Blueprint To Shape and Grid Place jobs through the launcher, with two
 * blueprints of our own written by BlueprintIo: "post" (two oak logs under a glowstone) and "bar"
 * (two red wool and an east-facing oak stair along x).
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.blueprint.BlueprintHeader;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlueprintPathShapeGridTest {
    private static Path dir;

    static class_2680 state(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60654(id)).method_9564();
    }

    @BeforeAll
    static void writeBlueprints() throws Exception {
        dir = Files.createTempDirectory("bps");
        ChunkedBlockRegion post = new ChunkedBlockRegion();
        post.addBlock(0, -1, 0, state("oak_log"));
        post.addBlock(0, 0, 0, state("oak_log"));
        post.addBlock(0, 1, 0, state("glowstone"));
        ChunkedBlockRegion bar = new ChunkedBlockRegion();
        bar.addBlock(-1, 0, 0, state("red_wool"));
        bar.addBlock(0, 0, 0, state("red_wool"));
        bar.addBlock(1, 0, 0, state("oak_stairs").method_26186(class_2470.field_11463));
        for (var e : Map.of("post", post, "bar", bar).entrySet()) {
            try (OutputStream out = Files.newOutputStream(dir.resolve(e.getKey() + ".bp"))) {
                BlueprintIo.write(out, new BlueprintHeader(e.getKey(), "test", List.of(), 0, 0, false, 3, false),
                        null, e.getValue(), new Long2ObjectOpenHashMap<>(), List.of());
            }
        }
    }

    private static String run(String script) {
        return SessionRunner.run(script.replace("$BP", dir.toString()));
    }

    @Test
    void pathPlacesAlongLineAndInvertedCatenaryAndUndoRestoresThePath() {
        String out = run("""
                clipboard $BP/post.bp
                tool Blueprint To Path
                click Add Blueprint
                file $BP/bar.bp
                frames 2
                set Distance 4
                look 0 63 0
                action RIGHT_MOUSE
                look 12 63 0
                action RIGHT_MOUSE
                frames 1
                action ENTER
                print blocks -2 64 0 14 64 0
                undo
                click axiom.tool.path.curve_catenary
                frames 1
                click axiom.tool.path.inverted
                set axiom.tool.path.slack 40
                frames 1
                click "Paste Blueprints"
                frames 1
                print world
                undo
                frames 1
                print screen
                action ENTER
                print world
                """);
        // The browser's bar is used (the clipboard stands in only for an empty list): a copy at each
        // voxel more than 4 blocks from the last, so centred on x = 0, 5 and 10.
        assertTrue(out.contains(bars(0) + bars(5) + bars(10)), out);
        // Undo emptied the list (the clipboard's post stands in) and gave back both points: the
        // inverted catenary arches up to y 71, and the restored path pastes the same arch again.
        String arch = "world: 15 blocks changed, bounds 0 64 0 to 12 71 0\n  5 minecraft:glowstone\n  10 minecraft:oak_log[axis=y]\n";
        assertEquals(2, out.split(Pattern.quote(arch), -1).length - 1, out);
        assertTrue(out.contains("[checkbox] axiom.tool.path.inverted = true"), out);
    }

    private static String bars(int x) {
        return String.format("  %d 64 0 minecraft:red_wool\n  %d 64 0 minecraft:red_wool\n  %d 64 0 minecraft:oak_stairs"
                + "[facing=east,half=bottom,shape=straight,waterlogged=false]\n", x - 1, x, x + 1);
    }

    @Test
    void shapeByCountCornersPlusEdgesAndDistance() {
        String out = run("""
                clipboard $BP/post.bp
                tool Blueprint To Shape
                click "Count Based"
                frames 1
                set "Blueprint Count" 4
                frames 1
                look -5 63 -5
                action RIGHT_MOUSE
                frames 1
                action ENTER
                print blocks -16 64 -16 6 64 6
                undo
                click axiom.tool.shape.plane
                frames 1
                click "Corners + Edges"
                frames 1
                set "Total Count" 8
                set Size 10
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                click "Paste Blueprints"
                frames 1
                print blocks -6 64 -6 6 64 6
                undo
                action RIGHT_MOUSE
                frames 1
                set "Placement Mode" "Distance Based"
                frames 1
                set Distance 10
                frames 1
                click "Paste Blueprints"
                frames 1
                print blocks -6 64 -6 6 64 6
                """);
        // Four posts evenly round the circle of radius 10 about the block centre -4.5, -4.5; the
        // west and north ones floored to -15.
        assertTrue(out.contains("4 non-air\n" + logs("-5 -15", "-15 -5", "5 -5", "-5 5")), out);
        // Rectangle of size 10: the four corners, then one between each pair.
        assertTrue(out.contains("8 non-air\n" + logs("-5 -5", "0 -5", "5 -5", "-5 0", "5 0", "-5 5", "0 5", "5 5")), out);
        // Distance 10 on the same square: a post on each corner, where each side starts.
        assertTrue(out.endsWith("4 non-air\n" + logs("-5 -5", "5 -5", "-5 5", "5 5")), out);
    }

    @Test
    void gridStacksLayersAbovePlatforms() {
        String out = run("""
                tool Grid Place
                click Add Blueprint
                file $BP/post.bp
                frames 2
                click Add Blueprint
                file $BP/post.bp
                frames 2
                set "Grid Y" 2
                click "Create Platform"
                frames 1
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                action ENTER
                print blocks 0 64 0 0 71 0
                """);
        // Each layer is a platform block under a whole post: the second platform sits above the
        // first post's glowstone instead of replacing it.
        assertTrue(out.contains("8 non-air\n  0 64 0 minecraft:gray_concrete\n  0 65 0 minecraft:oak_log[axis=y]\n"
                + "  0 66 0 minecraft:oak_log[axis=y]\n  0 67 0 minecraft:glowstone\n  0 68 0 minecraft:gray_concrete\n"), out);
    }

    @Test
    void gridPlacesInSlotsAndUndoRestoresIt() {
        String out = run("""
                tool Grid Place
                click Add Blueprint
                file $BP/post.bp
                frames 2
                click Add Blueprint
                file $BP/bar.bp
                frames 2
                click Add Blueprint
                file $BP/post.bp
                frames 2
                set "Grid X" 2
                set Space/Gap 1 0 0
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                action ENTER
                print blocks -1 64 0 6 66 1
                undo
                action ENTER
                print blocks -1 64 0 6 66 1
                click Clear
                frames 2
                print screen
                """);
        // Slots 3 x 3 x 1 (the bar's width, the post's height), a gap of 1 on x: the second
        // blueprint fills the next slot along z, the third the next column along x.
        String placed = "9 non-air\n  1 64 0 minecraft:oak_log[axis=y]\n  5 64 0 minecraft:oak_log[axis=y]\n"
                + "  0 64 1 minecraft:red_wool\n  1 64 1 minecraft:red_wool\n  2 64 1 minecraft:oak_stairs";
        assertEquals(2, out.split(Pattern.quote(placed), -1).length - 1, out);
        assertTrue(out.contains("Slot Size (auto) = 1 0 1 (disabled)") && out.contains("[text] Blueprints: 0"), out);
    }

    private static String logs(String... xz) {
        StringBuilder b = new StringBuilder();
        for (String p : xz) {
            b.append("  ").append(p.replace(" ", " 64 ")).append(" minecraft:oak_log[axis=y]\n");
        }
        return b.toString();
    }
}
