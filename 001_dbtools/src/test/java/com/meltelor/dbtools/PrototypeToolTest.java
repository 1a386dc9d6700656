/*
 * The Prototype tool through the launcher: each mode (House, Tower, Asset, Modular House) placed by
 * right click, changed in its panel and committed with Enter; and the editing of placed objects
 * (select, gizmo move, copy, paste, delete, undo, redo) with the commit's undo bringing them back.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class PrototypeToolTest {
    /** The tool with a mode chosen by its button (House, Tower, Asset, Modular House), after the game's first frame loaded the themes. */
    private static String start(char mode) {
        return "frames 1\ntool Prototype\nclick " + mode + "\nframes 1\n";
    }

    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), line + "\n--- in:\n" + out);
        }
    }

    @Test
    void houseIsBuiltFromTheThemesWallFloorAndRoof() {
        String out = SessionRunner.run(start('\uE98B') + """
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                click Flat
                set "Size (X)" 5
                frames 1
                action ENTER
                frames 1
                print world
                """);
        // 5 x 6 x 7 walls of 4 x 4 tiles (bricks over a stone brick course) on the block above the
        // target, with stone brick corners, floor and ceiling, a plank floor inside and a flat roof
        // of mud bricks edged with stone bricks.
        has(out, "world: 200 blocks changed, bounds 0 64 0 to 4 70 6", "  64 minecraft:bricks", "  15 minecraft:mud_bricks",
                "  8 minecraft:oak_planks", "  106 minecraft:stone_bricks");
    }

    @Test
    void hollowTowerWithItsPanelsRoofIsCarvedIntoTheGround() {
        String out = SessionRunner.run(start('\uE98C') + """
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                click Half Sphere
                click Unlock Width
                frames 1
                set "Tower Size" 5 11 9
                set ##SizeY 4
                frames 1
                click Smooth Roof
                frames 1
                action UNDO
                frames 1
                print screen
                action REDO
                click Hollow
                frames 1
                fill -6 64 -6 8 85 8 minecraft:dirt
                action ENTER
                frames 1
                print blocks -6 70 1 8 70 6
                print blocks 1 76 1 1 81 1
                """);
        // Undoing the Smooth Roof click turns it back on.
        has(out, "[checkbox] Smooth Roof = true");
        // A 5 x 9 stone wall ring one block in from the target; inside, the dirt is carved away 3 x 7.
        has(out, "  -1 70 1 minecraft:stone", "  3 70 1 minecraft:stone", "  -2 70 3 minecraft:dirt", "  1 70 5 minecraft:stone");
        assertFalse(out.contains(" 1 70 4 "), out);
        assertFalse(out.contains(" 1 70 1 "), out);
        // The half sphere roof, 4 high, over the ceiling's top slab ring.
        has(out, "  1 80 1 minecraft:mud_bricks");
    }

    @Test
    void assetsComeFromTheThemeBrowserOrTheBlueprintBrowserAndTurn() {
        Path bench = Path.of("src/main/resources/assets/dbtools/blueprints/bricks/build_assets/bench.bp").toAbsolutePath();
        String out = SessionRunner.run(start('\uE98D') + """
                print screen
                click ##OpenAsset@3
                frames 1
                look 0 63 0
                action RIGHT_MOUSE
                click Remove Asset
                frames 1
                file %s
                click Load from Blueprint Browser
                frames 2
                action ROTATE_PLACEMENT
                look 10 63 0
                frames 1
                action RIGHT_MOUSE
                frames 1
                action ENTER
                frames 1
                print world
                print blocks 9 64 -1 11 64 1
                """.formatted(bench));
        has(out, "[text] Bench", "[text] Lamp Post", "[text] Well");
        // The well stands on the ground where the ray hit; the bench (along x, facing north) is turned a quarter.
        has(out, "world: 29 blocks changed, bounds -1 64 -2 to 10 68 2", "  1 minecraft:water",
                "  10 64 -1 minecraft:oak_stairs", "  10 64 1 minecraft:oak_stairs");
        assertFalse(out.contains("oak_stairs[facing=north"), out);
    }

    @Test
    void copiedTowerKeepsItsUnsmoothedRoof() {
        String out = SessionRunner.run(start('\uE98C') + """
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                click Smooth Roof
                frames 1
                action COPY
                look 20 63 0
                action PASTE
                frames 1
                action ENTER
                frames 1
                print blocks -10 64 -10 10 100 10
                print blocks 11 64 -10 35 100 10
                """);
        // The pasted copy has the original's unsmoothed roof, so both towers have the same blocks.
        has(out, "blocks -10 64 -10 to 10 100 10: 438 non-air", "blocks 11 64 -10 to 35 100 10: 438 non-air");
    }

    @Test
    void copiedAssetKeepsTheBlueprintPickedInItsPanel() {
        Path bench = Path.of("src/main/resources/assets/dbtools/blueprints/bricks/build_assets/bench.bp").toAbsolutePath();
        String out = SessionRunner.run(start('\uE98D') + """
                click ##OpenAsset@3
                frames 1
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                action ESCAPE
                frames 1
                look 0 64 0
                action LEFT_MOUSE
                frames 1
                file %s
                click ##OpenAsset
                frames 2
                action COPY
                look 10 63 0
                action PASTE
                frames 1
                action ENTER
                frames 1
                print world
                """.formatted(bench));
        // The well was swapped for the bench in its panel; the copy pasted at x 10 is a bench too.
        has(out, "world: 10 blocks changed", "  6 minecraft:oak_stairs");
        assertFalse(out.contains("minecraft:water"), out);
    }

    @Test
    void modularHouseTilesItsWallsAndTakesPickedWallPatterns() {
        String out = SessionRunner.run(start('\uE98E') + """
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                click Wall Pattern
                frames 1
                look 5 90 0
                action LEFT_MOUSE
                frames 1
                print screen
                click Variant 1
                frames 1
                look 10 90 15
                action LEFT_MOUSE
                frames 1
                click Variant 1
                frames 1
                action ENTER
                frames 1
                print world
                print blocks 4 77 0 11 77 16
                """);
        // 4 x 4 tiles of 4 blocks: 16 x 16, the battlement one block outside.
        has(out, "[text] NORTH (1, 3)", "bounds -1 64 -1 to 16 81 16");
        // The windows sit in the outer walls, north at z 0 and south at z 15.
        has(out, "  5 77 0 minecraft:glass_pane", "  6 77 0 minecraft:glass_pane", "  9 77 15 minecraft:glass_pane",
                "  10 77 15 minecraft:glass_pane", "  8 77 15 minecraft:bricks");
    }

    @Test
    void objectsAreSelectedMovedCopiedDeletedUndoneAndCommitUndoBringsThemBack() {
        String out = SessionRunner.run(start('\uE98B') + """
                look 0 63 0
                action RIGHT_MOUSE
                frames 1
                action ESCAPE
                frames 1
                look 4 80 3
                action LEFT_MOUSE
                frames 1
                look 0 70 0
                mouse 0 0 0
                frames 1
                look 10 70 0
                frames 1
                mouse 0 0 0 up
                frames 1
                action COPY
                look 30 63 0
                action PASTE
                frames 1
                action DELETE
                frames 1
                action UNDO
                click Clear Prototype Clipboard
                frames 1
                look 50 63 0
                action PASTE
                frames 1
                action ENTER
                frames 1
                print world
                undo
                frames 1
                print world
                action UNDO
                action UNDO
                action UNDO
                frames 1
                action ENTER
                frames 1
                print world
                """);
        // Dragged 10 blocks east, its copy at 30: both committed as one change; nothing from the cleared clipboard.
        has(out, "world: 708 blocks changed, bounds 10 64 0 to 38 73 6\n", "undo: axiom.history_description.placed 708\nworld: 0 blocks changed\n");
        // The undo brought both back; undoing the paste and the move leaves the first house where it was placed.
        has(out, "world: 354 blocks changed, bounds 0 64 0 to 8 73 6\n");
    }
}
