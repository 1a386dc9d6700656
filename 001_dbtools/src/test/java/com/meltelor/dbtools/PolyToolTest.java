/*
 * The Poly tool job through the launcher (the preview turned and flipped, cells filled and cleared,
 * the tiles drawn on them, Clear All Cells), and the corner configuration rules it rests on.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelor.dbtools.client.PolyTool.PolyAssetRegistry;
import com.meltelor.dbtools.client.PolyTool.PolyGrid;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

class PolyToolTest {
    @Test
    void filledCellsShowTheirTilesAndClicksAndClearAllTakeThemAway() throws Exception {
        Path game = Files.createTempDirectory("poly");
        try (InputStream in = getClass().getResourceAsStream("/assets/dbtools/polytool/assets/poly_asset_outer_edge.bp")) {
            Files.copy(in, game.resolve("corner.bp"));
        }
        String fill = "frames 1\naction RIGHT_MOUSE\n";
        String out = SessionRunner.run(game, "tool Poly\nframes 1\nfile " + game.resolve("corner.bp") + "\n"
                + "click Select Blueprint\nframes 2\nlook 4 63 4\nframes 1\nprint preview 1 64 -4 4 64 0\n"
                + "click Rotate (R)\nframes 2\nprint preview 1 64 -4 4 64 0\naction FLIP_PLACEMENT\nframes 1\n"
                + "print preview 1 64 -4 4 64 0\nclick Clear Selection\n"
                + fill + "look 13 63 4\n" + fill + "look 13 63 13\n" + fill + "frames 1\nprint preview\n"
                + "print preview 0 64 9 8 64 17\nprint preview 9 64 9 17 64 17\n"
                + "look 13 63 4\nframes 1\naction LEFT_MOUSE\nframes 1\nprint preview\nclick Clear All Cells\nframes 2\n"
                + "print preview\nprint screen\n");
        // The selected corner piece over the hovered cell: its east part, gone after a quarter turn, back after the flip.
        assertTrue(out.contains("preview 1 64 -4 to 4 64 0: 20 non-air\n"), out);
        assertTrue(out.contains("preview 1 64 -4 to 4 64 0: 0 non-air\npreview 1 64 -4 to 4 64 0: 20 non-air\n"), out);
        // Three cells of the ground layer (y 7 of 9-block cells): stone on top exactly where they are, the
        // empty fourth cell of the square bare; one cleared leaves two, Clear All Cells none.
        assertTrue(out.contains("preview: 838 blocks drawn, bounds -4 63 -4 to 21 64 21\n  595 minecraft:grass_block\n"
                + "  243 minecraft:stone\n"), out);
        assertTrue(out.contains("preview 0 64 9 to 8 64 17: 0 non-air\npreview 9 64 9 to 17 64 17: 81 non-air\n"), out);
        assertTrue(out.contains("\n  162 minecraft:stone\npreview: 0 blocks drawn\n"), out);
        assertTrue(out.contains("[text] Filled Main Cells: 0") && out.contains("[text] Offset Cells (tiles): 0"), out);
    }

    @Test
    void cornerConfigurationsPickTheTileTurnedWithThem() {
        PolyGrid grid = new PolyGrid(class_2338.field_10980, 9);
        grid.setMainCellFilled(0, 0, 0, true);
        grid.setMainCellFilled(1, 0, 1, true);
        // Node (x, z) has the cells (x, z), (x+1, z), (x, z+1), (x+1, z+1) as its NW, NE, SW, SE corners.
        assertEquals(9, grid.calculateCornerConfig(0, 0, 0));
        assertEquals(2, grid.calculateCornerConfig(-1, 0, 0));
        assertEquals(4, grid.calculateCornerConfig(1, 0, 0));
        assertEquals(0, grid.calculateCornerConfig(0, 1, 0));
        PolyAssetRegistry registry = new PolyAssetRegistry();
        // Turning the corners a quarter clockwise picks the same tile a quarter further (rotation + 3);
        // the saddle's two opposite corners look the same after a half turn.
        for (int config = 1; config < 15; config++) {
            PolyAssetRegistry.MarchingSquaresEntry entry = registry.getMarchingSquaresEntry(config);
            PolyAssetRegistry.MarchingSquaresEntry turned = registry.getMarchingSquaresEntry(PolyAssetRegistry.rotateCornerConfig90CW(config));
            int period = entry.assetName().equals("poly_asset_diagonal") ? 2 : 4;
            assertEquals(entry.assetName(), turned.assetName(), "config " + config);
            assertEquals((entry.rotation() + 3) % period, turned.rotation() % period, "config " + config);
        }
        assertEquals("poly_asset_empty", registry.getMarchingSquaresEntry(16).assetName());
        assertEquals(null, registry.createModuleForConfiguration(15));
    }
}
