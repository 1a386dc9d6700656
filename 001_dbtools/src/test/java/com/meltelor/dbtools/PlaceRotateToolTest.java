/*
 * The Place and Rotate jobs through the launcher with one blueprint of our own, "ell": a row of
 * three stone bricks along x, a fourth south of its west end, an east-facing oak stair on its east
 * end; and "mix": air, a bottom slab and a full block in a row. And the rule both rest on: after any
 * turn a flip still mirrors along the axis looked along.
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
import net.minecraft.class_2470;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlaceRotateToolTest {
    private static Path dir;

    @BeforeAll
    static void writeBlueprint() throws Exception {
        dir = Files.createTempDirectory("bps");
        ChunkedBlockRegion ell = new ChunkedBlockRegion();
        for (int[] p : new int[][]{{-1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {-1, 0, 1}}) {
            ell.addBlock(p[0], p[1], p[2], BlueprintPathShapeGridTest.state("stone_bricks"));
        }
        ell.addBlock(1, 1, 0, BlueprintPathShapeGridTest.state("oak_stairs").method_26186(class_2470.field_11463));
        ChunkedBlockRegion mix = new ChunkedBlockRegion();
        mix.addBlock(-1, 0, 0, BlueprintPathShapeGridTest.state("air"));
        mix.addBlock(0, 0, 0, BlueprintPathShapeGridTest.state("stone_brick_slab"));
        mix.addBlock(1, 0, 0, BlueprintPathShapeGridTest.state("stone_bricks"));
        for (String name : new String[]{"ell", "mix"}) {
            try (OutputStream out = Files.newOutputStream(dir.resolve(name + ".bp"))) {
                BlueprintIo.write(out, new BlueprintHeader(name, "test", List.of(), 0, 0, false, 5, false),
                        null, name.equals("ell") ? ell : mix, new Long2ObjectOpenHashMap<>(), List.of());
            }
        }
    }

    private static String run(String script) {
        return SessionRunner.run(("clipboard $BP/ell.bp\n" + script).replace("$BP", dir.toString()));
    }

    /** What print blocks gives for "x y z bricks|glass|stairs <facing>" (the box's header left out). */
    private static String blocks(String... blocks) {
        StringBuilder out = new StringBuilder(blocks.length + " non-air\n");
        for (String b : blocks) {
            String[] w = b.split(" ");
            String id = switch (w[3]) {
                case "stairs" -> "oak_stairs[facing=" + w[4] + ",half=bottom,shape=straight,waterlogged=false]";
                case "bricks" -> "stone_bricks";
                default -> w[3];
            };
            out.append("  ").append(String.join(" ", w[0], w[1], w[2])).append(" minecraft:").append(id).append('\n');
        }
        return out.toString();
    }

    @Test
    void placeTurnsByTheHitFaceFlipsAndOffsetsAndUndoRemoves() {
        String out = SessionRunner.run("""
                tool Place
                frames 1
                action RIGHT_MOUSE
                print world
                print screen
                """) + run("""
                fill 65 64 60 65 64 60 glass
                tool Place
                look 65 64 60 west
                frames 1
                action RIGHT_MOUSE
                print blocks 55 64 55 70 70 65
                undo
                print blocks 55 64 55 70 70 65
                action FLIP_PLACEMENT
                action SCROLL -1
                frames 1
                action PASTE
                print blocks 55 64 55 70 70 65
                undo
                look 65 120 60 north
                frames 1
                action PASTE
                print blocks 55 64 55 70 70 65
                """);
        // An empty clipboard: a hint, and a right click places nothing.
        assertTrue(out.contains("Clipboard empty.") && out.contains("world: 0 blocks changed"), out);
        // The west face turns the ell three quarter turns about the hit block; undo brings the glass back.
        assertTrue(out.contains(blocks("64 64 59 bricks", "65 64 59 bricks", "65 64 60 bricks", "65 64 61 bricks",
                "65 65 61 stairs south") + "undo: axiom.history_description.placed 5\nblocks 55 64 55 to 70 70 65: " + blocks("65 64 60 glass")), out);
        // Flipped along x (looking east) and one block back toward the viewer.
        assertTrue(out.contains(blocks("64 64 59 bricks", "65 64 59 bricks", "64 64 60 bricks", "65 64 60 glass",
                "64 64 61 bricks", "64 65 61 stairs south")), out);
        // With the crosshair on nothing, a paste places nothing.
        assertTrue(out.endsWith("blocks 55 64 55 to 70 70 65: " + blocks("65 64 60 glass")), out);
    }

    @Test
    void pasteAirAndMergeBlocksDecideWhatThePasteReplaces() {
        String out = SessionRunner.run("""
                clipboard $BP/mix.bp
                fill 59 63 60 59 63 60 glass
                fill 61 63 60 61 63 60 smooth_stone_slab
                tool Place
                look 60 63 60
                frames 1
                action RIGHT_MOUSE
                print blocks 59 63 60 61 63 60
                undo
                set axiom.editorui.window.clipboard.placement_options.paste_air false
                set "Merge Blocks" false
                frames 2
                action RIGHT_MOUSE
                print blocks 59 63 60 61 63 60
                undo
                set "Merge Blocks" true
                set axiom.editorui.window.clipboard.placement_options.keep_existing true
                frames 2
                action RIGHT_MOUSE
                print blocks 59 63 60 61 63 60
                """.replace("$BP", dir.toString()));
        String slab = "stone_brick_slab[type=bottom,waterlogged=false]";
        // By default the air clears the glass, the stone keeps out the slab it covers, the bricks cover the slab.
        assertTrue(out.contains("2 non-air\n  60 63 60 minecraft:stone\n  61 63 60 minecraft:stone_bricks\n"), out);
        // Without Paste Air and Merge Blocks the glass stays and the slab replaces the stone.
        assertTrue(out.contains("3 non-air\n  59 63 60 minecraft:glass\n  60 63 60 minecraft:" + slab + "\n  61 63 60 minecraft:stone_bricks\n"), out);
        // Keep Existing with Merge Blocks: only the bricks, which cover the slab, replace a block.
        assertTrue(out.endsWith("3 non-air\n  59 63 60 minecraft:glass\n  60 63 60 minecraft:stone\n  61 63 60 minecraft:stone_bricks\n"), out);
    }

    @Test
    void rotateQuarterTurnIsExactOtherAnglesShearAndUndoRemoves() {
        String out = run("""
                tool Rotate
                look 60 63 60
                action RIGHT_MOUSE
                set "Angle (°)" 90
                frames 2
                action ENTER
                print blocks 55 64 55 65 70 65
                undo
                print blocks 55 64 55 65 70 65
                action RIGHT_MOUSE
                set "Angle (°)" 30
                frames 2
                action ENTER
                print blocks 55 64 55 65 70 65
                """);
        // Centred on the block above the hit one: the row turns to run north-south, the stair faces south.
        assertTrue(out.contains(blocks("60 64 59 bricks", "61 64 59 bricks", "61 64 60 bricks", "61 64 61 bricks",
                "61 65 61 stairs south") + "undo: axiom.history_description.placed 5\nblocks 55 64 55 to 65 70 65: 0 non-air"), out);
        // 30 degrees: moved by the shears, states as they were.
        assertTrue(out.contains(blocks("59 64 60 bricks", "60 64 60 bricks", "59 64 61 bricks", "61 64 61 bricks",
                "61 65 61 stairs east")), out);
    }

    @Test
    void flipAfterATurnMirrorsAlongTheAxisLookedAlong() {
        String out = run("""
                fill 65 64 60 65 64 60 glass
                tool Place
                look 65 64 60 north
                action FLIP_PLACEMENT
                frames 1
                action ENTER
                print blocks 60 64 55 70 70 65
                undo
                tool Rotate
                look 60 63 60
                action RIGHT_MOUSE
                set "Angle (°)" 90
                frames 2
                look 70 64 60 west
                action FLIP_PLACEMENT
                frames 1
                action ENTER
                print blocks 55 64 55 61 70 65
                undo
                tool Rotate
                look 60 63 60
                action RIGHT_MOUSE
                set "Angle (°)" 30
                frames 2
                look 70 64 60 west
                action FLIP_PLACEMENT
                frames 1
                action ENTER
                print blocks 55 64 55 65 70 65
                """);
        // Place, north face (two quarter turns), looking south: mirrored along z, the fourth brick at z 61.
        assertTrue(out.contains(blocks("64 64 60 bricks", "65 64 60 bricks", "66 64 60 bricks", "66 64 61 bricks",
                "64 65 60 stairs west")), out);
        // Rotate, one quarter turn, looking east: mirrored along x, the stair still faces south.
        assertTrue(out.contains(blocks("60 64 59 bricks", "61 64 59 bricks", "60 64 60 bricks", "60 64 61 bricks",
                "60 65 61 stairs south")), out);
        // 30 degrees, looking east: the mirror turns the other way, the stair at the west end faces west.
        assertTrue(out.endsWith(blocks("61 64 59 bricks", "60 64 60 bricks", "61 64 60 bricks", "65 64 60 glass",
                "59 64 61 bricks", "59 65 61 stairs west")), out);
    }
}
