/*
 * Through the launcher: the Slab Brush's three edge modes, the Toggle Fly Speed key with the second
 * fly-speed bar on the hotbar switch screen, and the Settings window whose config (DBToolsConfig
 * save, then load on the next start) shows or hides that bar.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Each test runs a script through SessionRunner, in a fresh JVM per session, and checks what the
 * session printed.
 */
class SlabBrushAndFlySpeedTest {
    /**
     * One brush stroke: it looks at the block at y 64 in column x z, presses mouse button 1 at
     * screen point 480 270 and releases it. There is a frame before the press, between press and
     * release, and after the release.
     */
    private static String stroke(String x, String z) {
        return "frames 1\nlook " + x + " 64 " + z + "\nmouse 480 270 1\nframes 1\nmouse 480 270 1 up\nframes 1\n";
    }

    @Test
    void slabBrushShavesRaisesOrBothAsOneChangeEach() {
        // Three set-ups far enough apart that the radius 2 strokes do not overlap: a 3 x 3 plank
        // floor, a three-block stone row with water south of its middle, and a single stone. The
        // first stroke uses the brush's starting edge mode; the other two click a mode first.
        String out = SessionRunner.run("""
                fill 0 64 0 2 64 2 oak_planks
                fill 20 64 0 22 64 0 stone
                fill 21 64 1 21 64 1 water
                fill 40 64 0 40 64 0 stone
                tool Slab
                set "Brush Radius" 2
                """ + stroke("1", "1") + "click \"Raise low edge\"\n" + stroke("21", "0")
                + "click \"Both (smoothest)\"\n" + stroke("40", "0") + """
                print blocks -1 64 -1 3 64 3
                print blocks 19 64 -1 23 64 1
                print blocks 39 64 -1 41 64 1
                undo
                """);
        // The expected text is built from these line endings, so a slab line differs from a full
        // block line only in its state.
        String slab = " minecraft:oak_slab[type=bottom,waterlogged=false]\n";
        String stone = " minecraft:stone_slab[type=bottom,waterlogged=false]\n";
        // The slab raised into the water cell is waterlogged, and so are the two beside it.
        String wet = " minecraft:stone_slab[type=bottom,waterlogged=true]\n";
        // Shave: the eight edge planks become bottom slabs and the centre stays planks (9 blocks).
        // Raise: the three stones stay, and slabs are added around them (3 north, 1 at each end, 3
        // south), 3 + 8 = 11. Both: the single stone and its four neighbours become slabs (5). The
        // closing undo reports only the last stroke, 5 blocks, so each stroke is one change.
        assertEquals("blocks -1 64 -1 to 3 64 3: 9 non-air\n"
                + "  0 64 0" + slab + "  1 64 0" + slab + "  2 64 0" + slab + "  0 64 1" + slab
                + "  1 64 1 minecraft:oak_planks\n  2 64 1" + slab + "  0 64 2" + slab + "  1 64 2" + slab + "  2 64 2" + slab
                + "blocks 19 64 -1 to 23 64 1: 11 non-air\n"
                + "  20 64 -1" + stone + "  21 64 -1" + stone + "  22 64 -1" + stone + "  19 64 0" + stone
                + "  20 64 0 minecraft:stone\n  21 64 0 minecraft:stone\n  22 64 0 minecraft:stone\n  23 64 0" + stone
                + "  20 64 1" + wet + "  21 64 1" + wet + "  22 64 1" + wet
                + "blocks 39 64 -1 to 41 64 1: 5 non-air\n"
                + "  40 64 -1" + stone + "  39 64 0" + stone + "  40 64 0" + stone + "  41 64 0" + stone + "  40 64 1" + stone
                + "undo: Slab Brush (5 blocks)\n", out);
    }

    @Test
    void secondBarSetsTheSpeedTheKeySwapsIn() {
        // The first press of the key before any screen, then a click on the bar, a
        // press-drag-release on the same bar and a second press after closing the screen.
        String out = SessionRunner.run("""
                key Toggle Fly Speed
                frames 1
                print player
                screen hotbar
                mouse 615 408 0
                frames 1
                mouse 615 408 0 up
                frames 1
                print screen
                mouse 615 448 0
                frames 1
                mouse 615 464
                frames 1
                mouse 615 464 0 up
                frames 1
                print screen
                screen
                key Toggle Fly Speed
                frames 1
                print player
                """);
        // 0.05 and 0.1 swap; a click on the bar's top button steps 0.05 to 0.055 (110 %); dragging
        // to a quarter of its track gives (1 + 8.99 / 16) * 0.05, which the next press takes.
        assertTrue(out.startsWith("player: fly speed 0.1\n"), out);
        // Piece 0 holds the first player line, piece 1 the screen after the click and piece 2 the
        // screen after the drag.
        String[] screens = out.split("screen:\n");
        assertTrue(screens[1].startsWith("  [text] 110%\n"), out);
        // 1 + 8.99 / 16 = 1.561875, shown as 156%.
        assertTrue(screens[2].startsWith("  [text] 156%\n"), out);
        // 1.561875 × 0.05 = 0.07809375: the second press swaps in the dragged value.
        assertTrue(out.endsWith("player: fly speed 0.07809375\n"), out);
    }

    @Test
    void settingsCheckboxIsSavedAndLoadedOnTheNextStart() throws Exception {
        // Both sessions use this directory, so the second one starts with the config file the
        // first one wrote.
        Path game = Files.createTempDirectory("settings");
        String open = "click DBTools\nframes 1\nclick Settings\nframes 1\n";
        // A single click on the checkbox is enough for the saved value to be false.
        SessionRunner.run(game, open + "click \"Show 2nd Fly Speed Slider\"\nframes 1\n");
        String json = Files.readString(game.resolve("config/dbtools.json"));
        assertFalse(JsonParser.parseString(json).getAsJsonObject().get("showSecondFlySpeedSlider").getAsBoolean(), json);

        // The second session prints the Settings window and then the hotbar screen. No "%"
        // anywhere means the bar's percentage text is not drawn.
        String out = SessionRunner.run(game, open + "frames 1\nprint screen\nscreen hotbar\nframes 1\nprint screen\n");
        assertTrue(out.contains("[checkbox] Show 2nd Fly Speed Slider = false"), out);
        assertFalse(out.contains("%"), out);
    }
}
