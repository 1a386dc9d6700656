/*
 * DBTools menu → File Conversion through the launcher: a folder of blueprints becomes schematics
 * (the licence-gated version combo stays disabled, so the current version is written) and a folder
 * of schematics becomes blueprints with thumbnails, air saved or not, files that hold nothing or an
 * unknown format skipped.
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
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import org.junit.jupiter.api.Test;

/**
 * The tests run both directions of the File Conversion window on temporary folders and compare
 * what ends up on disk.
 */
class FileConversionTest {
    /**
     * Every script starts with this prefix, which opens the File Conversion window from the
     * DBTools menu.
     */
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
        // Two streams are opened because reading the blueprint and reading its thumbnail each
        // start from the beginning of the file.
        try (InputStream in = Files.newInputStream(bp); InputStream again = Files.newInputStream(bp)) {
            Blueprint blueprint = BlueprintIo.readBlueprint(in);
            assertNotNull(BlueprintIo.readThumbnail(again), bp.toString());
            // The keys sort as strings, which is enough here because both sides of a comparison
            // are sorted the same way.
            TreeMap<String, String> sorted = new TreeMap<>();
            blueprint.blockRegion().forEachEntry((x, y, z, s) -> sorted.put(x + " " + y + " " + z, s.toString()));
            // The containsAir flag is appended, so a comparison also covers the header's air flag.
            return sorted.toString() + " air " + blueprint.header().containsAir();
        }
    }

    @Test
    void blueprintsBecomeCurrentVersionSchematicsAndComeBackAsTheSameBlocks() throws Exception {
        Path game = Files.createTempDirectory("conv"), schems = game.resolve("schems"), back = game.resolve("back");
        Path house = game.resolve("blueprints/house.bp");
        // The stairs entry keeps its properties, so the round trip is checked on a block state and
        // not just a block id.
        BulkBlueprintEditTest.write(house, "House A", "alice", List.of(), "minecraft:oak_planks@0,0,0",
                "minecraft:stone@1,0,0", "minecraft:oak_stairs[facing=east,half=top]@0,1,0");
        Files.createDirectories(schems);
        Files.createDirectories(back);
        // start is used instead of run because the test also needs the error stream. The script
        // converts into schems and then converts schems back into the back folder.
        SessionRunner.Result r = SessionRunner.start(game, OPEN + "file " + schems + "\nclick \"Set Folder@2\"\nframes 1\n"
                + "set Version 1.12.2\nframes 1\nclick \"Convert Blueprints to Schematics\"\nframes 2\nprint screen\n"
                + "click Close\nframes 1\n" + TO_BLUEPRINTS.formatted(schems, back, ""));
        // The version combo is disabled without a commercial licence: the set finds no widget.
        assertTrue(r.out().contains("[combo] Version = 1.21.4 (disabled)"), r.out());
        // The error stream lists script inputs that no widget consumed.
        assertTrue(r.err().contains("inputs no widget took: set Version 1.12.2"), r.err());
        try (Stream<Path> files = Files.list(schems)) {
            // Exactly one schematic is written, named from the header name "House A" as
            // house_a.schem.
            assertEquals(List.of(schems.resolve("house_a.schem")), files.toList());
        }
        try (InputStream in = Files.newInputStream(schems.resolve("house_a.schem"))) {
            class_2487 schematic = class_2507.method_10629(in, class_2505.method_53898()).method_10562("Schematic");
            // The data version must be the current one, because the version combo was left alone.
            assertEquals(DowngradeVersionList.STANDIN_CURRENT_DATA_VERSION, schematic.method_10550("DataVersion"));
            assertEquals("House A", schematic.method_10562("Metadata").method_10558("Name"));
        }
        // Going from blueprint to schematic and back must give the same blocks and the same air
        // flag.
        assertEquals(blocks(house), blocks(back.resolve("house_a.bp")));
    }

    @Test
    void legacySchematicsKeepTheirAirAndEmptyOrUnknownFilesAreSkipped() throws Exception {
        Path game = Files.createTempDirectory("conv"), schems = game.resolve("schems"), back = game.resolve("back");
        Files.createDirectories(back);
        // Bricks at x 0 and red wool at x 2 leave a gap at x 1.
        ChunkedBlockRegion old = new ChunkedBlockRegion();
        old.addBlock(0, 0, 0, BlueprintIo.standinParseState("minecraft:bricks"));
        old.addBlock(2, 0, 0, BlueprintIo.standinParseState("minecraft:red_wool"));
        Files.createDirectories(schems);
        // This writes a legacy .schematic using the fourth entry of the version list. run
        // returning true means the file was written.
        assertTrue(new SaveSchematicAction(schems.resolve("old.schematic"), old, null, DowngradeVersionList.getVersions().get(3), "", "", null).run());
        // One file holds only a Width, and the other is an empty compound.
        class_2487 unknown = new class_2487();
        unknown.method_10569("Width", 1);
        for (var e : Map.of("empty.schem", new class_2487(), "unknown.litematic", unknown).entrySet()) {
            try (OutputStream out = Files.newOutputStream(schems.resolve(e.getKey()))) {
                class_2507.method_10634(e.getValue(), out);
            }
        }

        // The extra Save Air click makes the converted blueprint keep the air of the gap.
        String out = SessionRunner.run(game, OPEN + TO_BLUEPRINTS.formatted(schems, back, "click \"Save Air\"\nframes 1"));
        // The unknown file is reported as an error while the run still reaches 100%.
        assertTrue(out.contains("[text] Progress: 100%") && out.contains("Error at: Unknown format with file"), out);
        // The gap at 1 0 0 comes back as air, and the header is marked as containing air.
        assertEquals("{0 0 0=minecraft:bricks, 1 0 0=minecraft:air, 2 0 0=minecraft:red_wool} air true", blocks(back.resolve("old.bp")));
        try (Stream<Path> files = Files.list(back)) {
            // Only old.bp is written: the empty and unknown files leave no blueprint behind.
            assertEquals(List.of(back.resolve("old.bp")), files.toList());
        }
    }
}
