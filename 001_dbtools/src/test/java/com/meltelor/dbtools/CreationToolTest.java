/*
 * The Creation job through the launcher: boxes by two clicks, by a drag and by the Position/Size
 * fields, grid copies by scrolling, magic groups, one .bp per box (read back with BlueprintIo); and
 * the rule it rests on: the suffix numbers continue from the files the folder already holds.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class CreationToolTest {
    /** The file's header name, then its blocks, sorted, "x y z id" (state properties left out). */
    static String read(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            Blueprint bp = BlueprintIo.readBlueprint(in);
            TreeSet<String> blocks = new TreeSet<>();
            bp.blockRegion().forEachEntry((x, y, z, s) -> blocks.add(x + " " + y + " " + z + " " + s.toString().replaceAll("minecraft:|\\[.*", "")));
            return bp.header().name() + ": " + String.join(", ", blocks);
        }
    }

    static List<String> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void gridBoxesByClicksAndScrollAndMagicGroupsByFieldsBecomeOneBlueprintEach() throws Exception {
        Path game = Files.createTempDirectory("creation");
        String out = SessionRunner.run(game, """
                fill 3 64 2 4 65 3 stone_bricks
                fill 6 64 3 6 66 3 oak_planks
                tool Creation
                look 2 63 2
                action RIGHT_MOUSE
                frames 1
                look 6 66 3
                action RIGHT_MOUSE
                frames 1
                fill 2 68 2 3 68 2 glass
                action SCROLL -2
                frames 1
                action ENTER
                frames 6
                click Close
                frames 1
                tool Place
                frames 1
                print screen
                tool Creation
                frames 1
                fill 10 70 10 11 71 10 stone_bricks
                fill 12 72 11 12 72 11 oak_log
                fill 14 70 10 14 72 10 oak_planks
                fill 10 73 11 10 73 11 glass
                click Magic
                frames 1
                set axiom.tool.box_select.position 10 70 10
                set axiom.tool.box_select.size 5 3 1
                set axiom.editorui.window.create_blueprint.name group.schematic
                frames 1
                click "Create Blueprints (Enter)"
                frames 6
                print screen
                """);
        // The last box is skipped, and the clipboard is still emptied after the run.
        assertTrue(out.contains("[text] Progress: 100%") && out.contains("Clipboard empty."), out);
        Path dir = game.resolve("blueprints");
        // Box 2 64 2 to 6 67 3 and two copies above it; the third, all air, is skipped. A blank name saves as "unnamed".
        assertEquals(List.of("group_1.bp", "group_2.bp", "unnamed_1.bp", "unnamed_2.bp"), files(dir));
        assertEquals("unnamed_1: -1 -1 0 stone_bricks, -1 -1 1 stone_bricks, -1 0 0 stone_bricks, -1 0 1 stone_bricks, "
                + "0 -1 0 stone_bricks, 0 -1 1 stone_bricks, 0 0 0 stone_bricks, 0 0 1 stone_bricks, "
                + "2 -1 1 oak_planks, 2 0 1 oak_planks, 2 1 1 oak_planks", read(dir.resolve("unnamed_1.bp")));
        assertEquals("unnamed_2: -1 -1 0 glass, -2 -1 0 glass", read(dir.resolve("unnamed_2.bp")));
        // Each connected group is one blueprint (the schematic extension dropped from the name); the
        // log joins the first by a corner, outside the box. The fields give the box 10 70 10 to 14 72 10,
        // so the glass above it is left out.
        assertEquals("group_1: -1 -1 0 stone_bricks, -1 0 0 stone_bricks, 0 -1 0 stone_bricks, 0 0 0 stone_bricks, "
                + "1 1 1 oak_log", read(dir.resolve("group_1.bp")));
        assertEquals("group_2: 0 -1 0 oak_planks, 0 0 0 oak_planks, 0 1 0 oak_planks", read(dir.resolve("group_2.bp")));
    }

    @Test
    void suffixContinuesAfterTheHighestNumberSavedUnderTheSameFileName() throws Exception {
        Path game = Files.createTempDirectory("creation");
        Path dir = Files.createDirectories(game.resolve("blueprints"));
        for (String name : List.of("my_tower_3.bp", "my_tower_12.bp", "my_tower_old_50.bp", "house_99.bp")) {
            Files.writeString(dir.resolve(name), "");
        }
        String out = SessionRunner.run(game, """
                fill 20 64 20 21 64 21 bricks
                tool Creation
                action ENTER
                frames 1
                look 20 63 19
                mouse 0 0 1
                frames 1
                look 21 64 21
                frames 1
                mouse 0 0 1 up
                frames 1
                set axiom.editorui.window.create_blueprint.name "My Tower"
                frames 1
                action ENTER
                frames 4
                click Close
                click "Set number of suffix digits"
                frames 1
                action ENTER
                frames 4
                print screen
                """);
        // Enter before any box does nothing; the drag marks 20 64 19 to 21 65 21.
        assertTrue(out.contains("[input] axiom.tool.box_select.size = 2 2 3"), out);
        assertEquals(List.of("house_99.bp", "my_tower_014.bp", "my_tower_12.bp", "my_tower_13.bp", "my_tower_3.bp",
                "my_tower_old_50.bp"), files(dir));
        assertEquals("My_Tower_13: 0 0 0 bricks, 0 0 1 bricks, 1 0 0 bricks, 1 0 1 bricks", read(dir.resolve("my_tower_13.bp")));
    }
}
