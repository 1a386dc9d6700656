/*
 * DBTools menu → Bulk Edit Blueprints through the launcher: blueprints of the game's blueprint folder
 * are selected in the window, edited and rewritten by Apply Changes; the written headers are read back.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintHeader;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1011;
import org.junit.jupiter.api.Test;

/**
 * Each test builds a throwaway game folder, writes its input blueprints with write, drives the
 * window through a SessionRunner script and then checks the files on disk with header or
 * BlueprintIo.
 */
class BulkBlueprintEditTest {
    /**
     * Every script starts with this prefix, so the Bulk Edit Blueprints window is open before the
     * tests click its list items.
     */
    private static final String OPEN = "frames 1\nclick DBTools\nframes 1\nclick \"Bulk Edit Blueprints\"\nframes 1\n";

    /** A one-block-per-entry blueprint ("minecraft:stone@x,y,z"), as the test's input. */
    static void write(Path file, String name, String author, List<String> tags, String... blocks) throws Exception {
        // Each entry is split at "@" into a state and "x,y,z". For example,
        // "minecraft:stone@1,0,0" adds stone at 1 0 0. An entry without "@" fails at at[1].
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        for (String block : blocks) {
            String[] at = block.split("@"), xyz = at[1].split(",");
            region.addBlock(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]), BlueprintIo.standinParseState(at[0]));
        }
        // Parent folders such as blueprints/trees have to exist before Files.newOutputStream can
        // create the file.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            // The header starts with yaw and pitch 0 and a block count taken from the region. The
            // thumbnail is a blank 96 by 96 image, and no further entries are passed.
            BlueprintIo.write(out, new BlueprintHeader(name, author, tags, 0, 0, false, region.count(), false),
                    new class_1011(96, 96, true), region, new Long2ObjectOpenHashMap<>(), List.of());
        }
    }

    /**
     * Only the header is read, so a test can compare it whole against an expected BlueprintHeader.
     */
    static BlueprintHeader header(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return BlueprintIo.readRawBlueprint(in).header();
        }
    }

    @Test
    void numberedPrefixAndSuffixAuthorTagsAndAngleRewriteEverySelectedBlueprint() throws Exception {
        // The temporary folder stands for the game folder, and the window lists the blueprints
        // under its blueprints subfolder.
        Path game = Files.createTempDirectory("bulk"), bps = game.resolve("blueprints");
        write(bps.resolve("house_a.bp"), "House A", "alice", List.of("wood", "small"), "minecraft:oak_planks@0,0,0");
        write(bps.resolve("house_b.bp"), "House B", "bob", List.of("stone"), "minecraft:cobblestone@0,0,0");
        // Ctrl is held while clicking item_1, so both blueprints are selected. {i} numbers them in
        // list order: house_a gets 1 and house_b gets 2. Clicking wood drops that tag, and fresh
        // is added to each.
        String out = SessionRunner.run(game, OPEN + """
                click ##item_0
                frames 1
                imkey Ctrl
                click ##item_1
                frames 1
                click "Modify Names"
                click "Change Author"
                click "Change Preview Angle"
                frames 1
                set Prefix P{i}_
                set Suffix _{i}
                set "Author Name" dave
                set "Add Tag" fresh
                set Yaw/Pitch 45 30
                frames 1
                click wood
                frames 1
                click "Apply Changes"
                frames 4
                print screen
                """);
        // Progress 100% shows the run finished before the headers are read back.
        assertTrue(out.contains("[text] Progress: 100%"), out);
        // "P1_" + "House A" + "_1" gives the new name. The tags keep their order with fresh
        // appended, yaw and pitch become 45 and 30, and the count stays 1.
        assertEquals(new BlueprintHeader("P1_House A_1", "dave", List.of("small", "fresh"), 45, 30, false, 1, false),
                header(bps.resolve("house_a.bp")));
        assertEquals(new BlueprintHeader("P2_House B_2", "dave", List.of("stone", "fresh"), 45, 30, false, 1, false),
                header(bps.resolve("house_b.bp")));
    }

    @Test
    void searchAndReplaceRenamesTheFileInASubfolderAroundATakenName() throws Exception {
        Path game = Files.createTempDirectory("bulk"), sub = game.resolve("blueprints/trees");
        // This file already holds the name that the rename of "Tree 1" will want.
        write(sub.resolve("Oak Tree 1.bp"), "Oak Tree 1", "carol", List.of(), "minecraft:oak_log@0,0,0");
        write(sub.resolve("tree_1.bp"), "Tree 1", "carol", List.of(), "minecraft:birch_log@0,0,0");
        // Search Tree with Replace "Oak Tree" turns "Tree 1" into "Oak Tree 1", whose file name is
        // taken.
        String out = SessionRunner.run(game, OPEN + """
                click ##item_0
                frames 1
                click ##item_1
                frames 1
                click "Search and Replace in Names"
                frames 1
                set Search Tree
                set Replace "Oak Tree"
                frames 1
                click "Apply Changes"
                frames 3
                print screen
                """);
        // The screen shows the blueprint's folder relative to blueprints.
        assertTrue(out.contains("[text] Path: trees"), out);
        assertFalse(Files.exists(sub.resolve("tree_1.bp")));
        // Because the name was taken, "_1" is appended. The birch log inside proves this is the
        // moved blueprint and not the existing oak one.
        try (InputStream in = Files.newInputStream(sub.resolve("Oak Tree 1_1.bp"))) {
            Blueprint renamed = BlueprintIo.readBlueprint(in);
            assertEquals("Oak Tree 1", renamed.header().name());
            assertEquals("minecraft:birch_log[axis=y]", renamed.blockRegion().getBlockStateOrNull(0, 0, 0).toString());
        }
        assertTrue(out.contains("[text] Oak Tree 1_1"), out);
    }

    @Test
    void cancellingARenameRunLeavesNoOriginalBehind() throws Exception {
        // Two files are needed so the run can be cancelled after it has handled only the first.
        Path game = Files.createTempDirectory("bulk"), bps = game.resolve("blueprints");
        write(bps.resolve("a.bp"), "Tree A", "carol", List.of(), "minecraft:oak_log@0,0,0");
        write(bps.resolve("b.bp"), "Tree B", "carol", List.of(), "minecraft:birch_log@0,0,0");
        // Only one frame passes between Apply Changes and Cancel, so the run stops part way.
        SessionRunner.run(game, OPEN + """
                click ##item_0
                frames 1
                imkey Ctrl
                click ##item_1
                frames 1
                click "Search and Replace in Names"
                frames 1
                set Search Tree
                set Replace Oak
                frames 1
                click "Apply Changes"
                frames 1
                click Cancel
                frames 1
                """);
        // The first blueprint was rewritten as "Oak A.bp" before Cancel: its old file goes with it.
        assertTrue(Files.exists(bps.resolve("Oak A.bp")));
        // The old file goes with its rewrite, while b.bp, not yet reached, keeps its name.
        assertFalse(Files.exists(bps.resolve("a.bp")));
        assertTrue(Files.exists(bps.resolve("b.bp")));
    }
}
