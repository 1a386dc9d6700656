/*
 * The Tree tool through the launcher (seed, rotation, stairs and slabs, presets) and its settings
 * round trip (WriteSettings then LoadSettings) as a plain unit test, and a four-spline trunk that
 * comes out the same on the negative side; tree parts merged into one region join opposite slabs.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelor.dbtools.client.TreeTool.TreeBlockCalculation;
import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.meltelor.dbtools.client.TreeTool.TreeTool;
import com.meltelor.dbtools.client.TreeTool.Configs.TreeConfig;
import com.meltelor.dbtools.client.TreeTool.Presets.LoadSettings;
import com.meltelor.dbtools.client.TreeTool.Presets.WriteSettings;
import com.meltelor.dbtools.client.Utils.RegionUtils;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.BlockWithFloat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

/**
 * The launcher tests drive the Tree tool through session scripts. The other tests call the tree
 * classes directly in this JVM.
 */
class TreeToolTest {
    /** Right click on 0 63 0 with that seed, Enter, then print and undo. */
    private static String paste(String seed, String extra) {
        // Each paste ends with an undo of its own change, so the next paste in the same session
        // starts from an empty world again.
        return "set axiom.tool.generic.noise_seed " + seed + "\nframes 1\naction RIGHT_MOUSE\n" + extra
                + "frames 1\naction ENTER\nprint world\nundo\n";
    }

    @Test
    void sameSeedSameTreeOtherSeedOtherTreeAndRotation() {
        // The seeds run 42, 43 and 42, then 42 again with a quarter turn, all aimed at the same
        // block.
        String out = SessionRunner.run("tool Tree\nlook 0 63 0\n" + paste("42", "") + paste("43", "") + paste("42", "")
                + paste("42", "action ROTATE_PLACEMENT\n"));
        // Each paste is one change: its undo empties the world again.
        assertFalse(out.contains("world: 0 blocks"), out);
        // The output is split at each undo line, so piece i holds the world printed by paste i.
        // Piece 0 matches piece 2 because both used seed 42, and piece 1 differs because it used
        // 43.
        String[] worlds = out.split("undo: axiom.history_description.placed .*\n");
        assertEquals(worlds[0], worlds[2]);
        assertNotEquals(worlds[0], worlds[1]);
        assertTrue(worlds[0].contains("minecraft:spruce_stairs") && worlds[0].contains("minecraft:spruce_slab"), worlds[0]);
        // A quarter turn about the clicked column: x' = z, z' = -x.
        int[] b = bounds(worlds[0]);
        int[] r = bounds(worlds[3]);
        // Bounds run minX minY minZ maxX maxY maxZ. Under x' = z, z' = -x the new min x is the old
        // min z, and the new min z is minus the old max x. For example, -2 64 -1 to 3 70 4 becomes
        // -1 64 -3 to 4 70 2. Heights stay the same.
        assertEquals(Arrays.toString(new int[] {b[2], b[1], -b[3], b[5], b[4], -b[0]}), Arrays.toString(r));
    }

    /** A four-spline trunk (shape 2) of radius 3.6 from x z to x+3 z+2, y 64 to 74: its block count. */
    private static int fourSplineTrunk(int x, int z) {
        // The single stone state serves as the trunk's block list and as each point's blocks.
        List<CustomBlockState> blocks = List.of((CustomBlockState) class_2246.field_10340.method_9564());
        List<Gizmo> gizmos = List.of(new Gizmo(new class_2338(x, 64, z)), new Gizmo(new class_2338(x + 3, 74, z + 2)));
        List<TreePointConfig> radii = List.of(new TreePointConfig(blocks, 3.6f), new TreePointConfig(blocks, 3.6f));
        // Only the block count is returned and compared, so the two calls differ in nothing but
        // the start column.
        return TreeBlockCalculation.calculateTree(gizmos, 0, 0, null, false, radii, blocks, 2, 0f, 0f, 4).count();
    }

    @Test
    void fourSplineTrunkIsTheSameOnTheNegativeSide() {
        // The same trunk at 1000 1000 and at -1000 -1000 must cover the same number of blocks.
        assertEquals(fourSplineTrunk(1000, 1000), fourSplineTrunk(-1000, -1000));
    }

    private static int[] bounds(String out) {
        // Only the first "bounds" in the text is read, so callers pass one paste's output at a
        // time.
        Matcher m = Pattern.compile("bounds (-?\\d+) (-?\\d+) (-?\\d+) to (-?\\d+) (-?\\d+) (-?\\d+)").matcher(out);
        assertTrue(m.find(), out);
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = Integer.parseInt(m.group(i + 1));
        }
        return v;
    }

    @Test
    void savedPresetLoadsTheSameTreeAndDefaultsAreListed() throws Exception {
        // Both sessions share this game directory, so the preset saved in the first is listed in
        // the second.
        Path game = Files.createTempDirectory("tree");
        // Seed 42, four-spline trunk, no stairs or slabs, leaf noise with two thresholds; saved as "mine".
        String saved = SessionRunner.run(game, """
                tool Tree
                click Block
                frames 1
                click Leaf@2
                frames 1
                click "Enable Noise Variation"
                click Flags
                click Trunk
                frames 1
                click "Four Splines"
                click "Use Stairs/ Slabs/ Walls"
                click "Use Stairs/ Slabs/ Walls"
                click "Use Stairs/ Slabs/ Walls"
                click "Use Stairs/ Slabs/ Walls"
                click +##AddBlock
                frames 1
                click +##AddBlock
                frames 1
                set "Value 1" 40
                click minecraft:stone@2
                frames 1
                set axiom.widget.select_block minecraft:oak_leaves
                frames 1
                set axiom.tool.generic.noise_seed 42
                frames 1
                set "Preset Name" mine
                click "Save Preset"
                frames 1
                look 0 63 0
                """ + paste("42", ""));
        // This session never sets a seed; the same tree can only come from the seed stored in the
        // preset.
        String loaded = SessionRunner.run(game, "tool Tree\nframes 1\nprint screen\nclick mine\nframes 1\n"
                + "look 0 63 0\naction RIGHT_MOUSE\nframes 1\naction ENTER\nprint world\nundo\n");
        // Everything from the first "world:" on is compared, so differences in what each script
        // printed earlier do not count.
        String world = saved.substring(saved.indexOf("world:"));
        assertFalse(world.contains("_stairs") || world.contains("_slab"), world);
        assertTrue(world.contains("minecraft:stone\n") && world.contains("minecraft:oak_leaves\n"), world);
        assertEquals(world, loaded.substring(loaded.indexOf("world:")));
        // The preset list shows the default "oak" next to the saved "mine".
        assertTrue(loaded.contains("[selectable] oak\n") && loaded.contains("[selectable] mine\n"), loaded);
    }

    @Test
    void writeThenLoadGivesTheSameSettings() {
        // A fresh tool's defaults are changed in four places: trunk shape 2, leaf noise on, one
        // stone threshold at 40, and twig stairs off.
        TreeConfig config = new TreeTool().tree.config;
        config.trunk.shape[0] = 2;
        config.leaf.noise.enabled = true;
        config.leaf.noise.blockThresholds.add(new BlockWithFloat(
                (CustomBlockState) class_2246.field_10340.method_9564(), new float[] {40}, null));
        config.flags.useStairsAndSlabsTwig = false;
        class_2487 written = new class_2487();
        WriteSettings.writeSettings(config, new imgui.moulberry92.type.ImString("7"), written);

        TreeTool other = new TreeTool();
        other.loadSettings(written.method_10553());
        class_2487 again = new class_2487();
        other.writeSettings(again);
        // The settings are written, loaded into a second tool and written again. The two compounds
        // must be equal, so a field that is written but not loaded, or loaded differently, fails
        // here.
        assertEquals(written, again);
        assertEquals(2, other.tree.config.trunk.shape[0]);
        assertEquals(40, other.tree.config.leaf.noise.blockThresholds.get(0).percentage()[0]);
        assertEquals(7, other.getSeed());
    }

    @Test
    void mergedTreePartsJoinOppositeSlabsIntoTheFullBlock() {
        ChunkedBlockRegion into = new ChunkedBlockRegion(), from = new ChunkedBlockRegion();
        into.addBlock(0, 0, 0, BlueprintIo.standinParseState("minecraft:spruce_slab[type=bottom]"));
        from.addBlock(0, 0, 0, BlueprintIo.standinParseState("minecraft:spruce_slab[type=top]"));
        RegionUtils.mergeRegion(from, into, false);
        // The bottom slab already in the target and the top slab merged in from the other region
        // end as the full spruce planks block.
        assertEquals("minecraft:spruce_planks", into.getBlockStateOrNull(0, 0, 0).toString());
    }
}
