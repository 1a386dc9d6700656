/*
 * DBTools menu → File Conversion through the launcher: a folder of blueprints becomes schematics
 * (the licence-gated version combo stays disabled, so the current version is written) and a folder
 * of schematics (Sponge, legacy, Litematica) becomes blueprints with thumbnails, air saved or not.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.downgrade.DowngradeVersionList;
import com.moulberry.axiom.editor.windows.save_world.SaveSchematicAction;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import org.junit.jupiter.api.Test;

class FileConversionTest {
    private static final String OPEN = "frames 1\nclick DBTools\nframes 1\nclick \"File Conversion\"\nframes 1\n";
    private static final String TO_BLUEPRINTS = """
            click "Schematic to Blueprint"
            frames 1
            file %s
            click "Set Folder"
            file %s
            click "Set Folder@2"
            frames 1
            %s
            click "Convert Schematics to Blueprints"
            frames 3000
            print screen
            """;

    /** "x y z state" per block, sorted by position. */
    private static String blocks(Path bp) throws Exception {
        try (InputStream in = Files.newInputStream(bp); InputStream again = Files.newInputStream(bp)) {
            Blueprint blueprint = BlueprintIo.readBlueprint(in);
            assertNotNull(BlueprintIo.readThumbnail(again), bp.toString());
            TreeMap<String, String> sorted = new TreeMap<>();
            blueprint.blockRegion().forEachEntry((x, y, z, s) -> sorted.put(x + " " + y + " " + z, s.toString()));
            return sorted.toString() + " air " + blueprint.header().containsAir();
        }
    }

    @Test
    void blueprintsBecomeCurrentVersionSchematicsAndComeBackAsTheSameBlocks() throws Exception {
        Path game = Files.createTempDirectory("conv"), schems = game.resolve("schems"), back = game.resolve("back");
        Path house = game.resolve("blueprints/house.bp");
        BulkBlueprintEditTest.write(house, "House A", "alice", List.of(), "minecraft:oak_planks@0,0,0",
                "minecraft:stone@1,0,0", "minecraft:oak_stairs[facing=east,half=top]@0,1,0");
        Files.createDirectories(schems);
        Files.createDirectories(back);
        SessionRunner.Result r = SessionRunner.start(game, OPEN + "file " + schems + "\nclick \"Set Folder@2\"\nframes 1\n"
                + "set Version 1.12.2\nframes 1\nclick \"Convert Blueprints to Schematics\"\nframes 2\nprint screen\n"
                + "click Close\nframes 1\n" + TO_BLUEPRINTS.formatted(schems, back, ""));
        // The version combo is disabled without a commercial licence: the set finds no widget.
        assertTrue(r.out().contains("[combo] Version = 1.21.4 (disabled)"), r.out());
        assertTrue(r.err().contains("inputs no widget took: set Version 1.12.2"), r.err());
        try (Stream<Path> files = Files.list(schems)) {
            assertEquals(List.of(schems.resolve("house_a.schem")), files.toList());
        }
        try (InputStream in = Files.newInputStream(schems.resolve("house_a.schem"))) {
            class_2487 schematic = class_2507.method_10629(in, class_2505.method_53898()).method_10562("Schematic");
            assertEquals(DowngradeVersionList.STANDIN_CURRENT_DATA_VERSION, schematic.method_10550("DataVersion"));
            assertEquals("House A", schematic.method_10562("Metadata").method_10558("Name"));
        }
        assertEquals(blocks(house), blocks(back.resolve("house_a.bp")));
    }

    @Test
    void legacyAndLitematicSchematicsBecomeBlueprintsWithTheirAir() throws Exception {
        Path game = Files.createTempDirectory("conv"), schems = game.resolve("schems"), back = game.resolve("back");
        Files.createDirectories(back);
        ChunkedBlockRegion old = new ChunkedBlockRegion();
        old.addBlock(0, 0, 0, BlueprintIo.standinParseState("minecraft:bricks"));
        old.addBlock(2, 0, 0, BlueprintIo.standinParseState("minecraft:red_wool"));
        Files.createDirectories(schems);
        assertTrue(new SaveSchematicAction(schems.resolve("old.schematic"), old, null, DowngradeVersionList.getVersions().get(3), "", "", null).run());
        writeLitematic(schems.resolve("tower.litematic"));

        String out = SessionRunner.run(game, OPEN + TO_BLUEPRINTS.formatted(schems, back, "click \"Save Air\"\nframes 1"));
        assertTrue(out.contains("[checkbox] Save Air = true"), out);
        assertEquals("{0 0 0=minecraft:bricks, 1 0 0=minecraft:air, 2 0 0=minecraft:red_wool} air true", blocks(back.resolve("old.bp")));
        assertEquals("{5 0 5=minecraft:stone, 5 1 5=minecraft:air, 5 2 5=minecraft:glass} air true", blocks(back.resolve("tower.bp")));
    }

    /** One 1x3x1 region at 5 0 5: stone, air, glass (palette indices 1, 0, 2 at 2 bits each). */
    private static void writeLitematic(Path file) throws Exception {
        class_2487 region = new class_2487();
        region.method_10566("Position", xyz(5, 0, 5));
        region.method_10566("Size", xyz(1, 3, 1));
        class_2499 palette = new class_2499();
        for (String name : new String[] {"minecraft:air", "minecraft:stone", "minecraft:glass"}) {
            class_2487 entry = new class_2487();
            entry.method_10582("Name", name);
            palette.add(entry);
        }
        region.method_10566("BlockStatePalette", palette);
        region.method_10566("BlockStates", new class_2501(new long[] {1L | 2L << 4}));
        class_2487 regions = new class_2487();
        regions.method_10566("Main", region);
        class_2487 root = new class_2487();
        root.method_10569("Version", 6);
        root.method_10566("Regions", regions);
        try (OutputStream out = Files.newOutputStream(file)) {
            class_2507.method_10634(root, out);
        }
    }

    private static class_2487 xyz(int x, int y, int z) {
        class_2487 tag = new class_2487();
        tag.method_10569("x", x);
        tag.method_10569("y", y);
        tag.method_10569("z", z);
        return tag;
    }
}
