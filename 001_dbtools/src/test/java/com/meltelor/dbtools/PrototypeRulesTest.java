/*
 * The rules the Prototype tool's commit and wall tiles rest on, as plain unit tests: how a block
 * merges with what earlier objects or the world hold there (slabs and stairs) and when it replaces
 * it, how wall tiles repeat around a box with the edge tile in the corners, and which wall tile of
 * a modular house a block belongs to, and where a hollow modular house is carved.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation.OuterWallObjectCalculation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.PatternRegion;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.HouseRoofType;
import com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse.ModularHouse;
import com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse.WallFace;
import com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse.WallTileKey;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.meltelor.dbtools.client.Utils.StairCombiner.StairCombiner;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import org.junit.jupiter.api.Test;

class PrototypeRulesTest {
    private static class_2680 s(String state) {
        return BlueprintIo.standinParseState("minecraft:" + state);
    }

    /** What the commit writes at 0 100 0 (air in the world) for that block, given the region's and the world's block there. */
    private static class_2680 merge(boolean keepExisting, String inRegion, String inWorld, class_2680 added) throws Exception {
        PrototypeTool tool = new PrototypeTool('x');
        Field keep = PrototypeTool.class.getDeclaredField("keepExisting");
        keep.setAccessible(true);
        keep.set(tool, keepExisting);
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        if (inRegion != null) region.addBlock(0, 100, 0, s(inRegion));
        class_638 world = new class_638();
        if (inWorld != null) world.standinSet(new class_2338(0, 100, 0), s(inWorld));
        Method m = PrototypeTool.class.getDeclaredMethod("processMergedBlock", int.class, int.class, int.class, class_2680.class,
                ChunkedBlockRegion.class, class_638.class, class_2338.class_2339.class);
        m.setAccessible(true);
        m.invoke(tool, 0, 100, 0, added, region, world, new class_2338.class_2339());
        return region.getBlockStateOrNull(0, 100, 0);
    }

    @Test
    void slabsAndStairsMergeIntoTheAddedBlocksFullBlock() throws Exception {
        class_2680 full = s("stone_bricks");
        assertEquals(full, merge(false, "mud_brick_slab[type=bottom]", null, s("stone_brick_slab[type=top]")));
        assertEquals(full, merge(false, "mud_brick_slab[type=top]", null, s("stone_brick_stairs[half=bottom]")));
        assertEquals(full, merge(false, "mud_brick_slab[type=bottom]", null, s("stone_brick_stairs[half=top]")));
        assertEquals(s("mud_bricks"), merge(false, "stone_brick_stairs[half=bottom]", null, s("mud_brick_slab[type=top]")));
        // The world's block merges too, when the region holds nothing there.
        assertEquals(full, merge(false, null, "stone_brick_slab[type=top]", s("stone_brick_slab[type=bottom]")));
        // Stair meets stair: the stair combiner decides.
        class_2680 a = s("stone_brick_stairs[facing=north]"), b = s("stone_brick_stairs[facing=east]");
        assertEquals(StairCombiner.combine(a, b), merge(false, "stone_brick_stairs[facing=north]", null, b));
        // Two bottom slabs do not merge: the added one replaces the same shape.
        assertEquals(s("stone_brick_slab[type=bottom]"), merge(false, "mud_brick_slab[type=bottom]", null, s("stone_brick_slab[type=bottom]")));
    }

    @Test
    void anEastStairUnderASouthInnerCornerStaysThatInnerCorner() {
        // East straight (the east half up) adds nothing to a south inner corner (all but the north-west quarter up).
        assertEquals(s("stone_brick_stairs[facing=south,shape=inner_left]"),
                StairCombiner.combine(s("stone_brick_stairs[facing=east]"), s("stone_brick_stairs[facing=south,shape=inner_left]")));
    }

    @Test
    void replaceRulesKeepOrGiveWay() throws Exception {
        // Air is never written; a replaceable world block always gives way.
        assertNull(merge(false, null, null, s("air")));
        assertEquals(s("bricks"), merge(true, null, "short_grass", s("bricks")));
        // Without keep existing: a block whose shape fits inside the existing one replaces it.
        assertEquals(s("stone_brick_slab"), merge(false, null, "stone", s("stone_brick_slab")));
        assertNull(merge(false, null, "stone_brick_slab", s("stone")));
        assertEquals(s("stone"), merge(false, null, "stone", s("stone")));
        assertEquals(s("bricks"), merge(false, "stone", null, s("bricks")));
        // With keep existing: the same shape stays.
        assertNull(merge(true, null, "stone", s("stone")));
        assertEquals(s("stone"), merge(true, "stone", null, s("bricks")));
    }

    @Test
    void wallTilesRepeatFromTheBoxCornerWithEdgeTilesInTheCorners() {
        ChunkedBlockRegion tile = new ChunkedBlockRegion();
        tile.addBlock(0, 0, 0, s("bricks"));
        tile.addBlock(1, 0, 0, s("stone_bricks"));
        ChunkedBlockRegion edge = new ChunkedBlockRegion();
        edge.addBlock(0, 0, 0, s("gold_block"));
        ChunkedBlockRegion out = new ChunkedBlockRegion();
        OuterWallObjectCalculation.outerWalls(out, new PatternRegion(new TransformedBlockRegions(tile, null), new int[3]),
                new PatternRegion(new TransformedBlockRegions(edge, null), new int[3]), new int[3], new int[3], 0, 0, 0, 5, 0, 3);
        StringBuilder plan = new StringBuilder();
        for (int z = 0; z <= 3; z++) {
            for (int x = 0; x <= 5; x++) {
                class_2680 state = out.getBlockStateOrNull(x, 0, z);
                plan.append(state == null ? '.' : state.method_26204().toString().charAt(16));
            }
            plan.append('\n');
        }
        // Along x the tiles start at the box corner on both walls; the side walls (turned tiles) hold
        // the two tile blocks, the inside stays empty.
        String[] rows = plan.toString().split("\n");
        assertEquals("gsbsbg", rows[0]);
        assertEquals("gsbsbg", rows[3]);
        assertTrue(rows[1].matches("[bs]\\.{4}[bs]") && rows[2].matches("[bs]\\.{4}[bs]") && rows[1].charAt(0) != rows[2].charAt(0), plan.toString());
    }

    @Test
    void cornerLayersStartAtTheBottomOfTheWallsLikeTheWallTiles() {
        ChunkedBlockRegion tile = new ChunkedBlockRegion(), edge = new ChunkedBlockRegion();
        for (int y = 0; y < 2; y++) tile.addBlock(0, y, 0, s("bricks"));
        edge.addBlock(0, 0, 0, s("gold_block"));
        edge.addBlock(0, 1, 0, s("iron_block"));
        ChunkedBlockRegion out = new ChunkedBlockRegion();
        // Walls from y 1 to 2 (a roof tile on a box whose top is y 0): the corners start with the edge's bottom layer.
        OuterWallObjectCalculation.outerWalls(out, new PatternRegion(new TransformedBlockRegions(tile, null), new int[3]),
                new PatternRegion(new TransformedBlockRegions(edge, null), new int[3]), new int[3], new int[3], 0, 1, 0, 5, 2, 3);
        assertEquals(s("gold_block"), out.getBlockStateOrNull(0, 1, 0));
        assertEquals(s("iron_block"), out.getBlockStateOrNull(0, 2, 0));
    }

    @Test
    void wallTileHitsGiveFaceTileAndRowButNotCornersOrRoof() {
        ThemeType.loadAllThemes(class_310.method_1551().method_1478(), "dbtools");
        // Bricks: 4 x 4 x 1 wall tiles; 4 x 4 x 4 tiles make a 16 x 16 house from 10 64 20.
        ModularHouse house = new ModularHouse(new int[] {10, 64, 20}, new PrototypeTool('x'), false);
        assertEquals(new WallTileKey(WallFace.NORTH, 1, 0), house.detectWallTileHit(new class_2338(15, 64, 20)));
        assertEquals(new WallTileKey(WallFace.SOUTH, 3, 3), house.detectWallTileHit(new class_2338(24, 79, 35)));
        assertEquals(new WallTileKey(WallFace.EAST, 2, 1), house.detectWallTileHit(new class_2338(10, 68, 28)));
        assertEquals(new WallTileKey(WallFace.WEST, 0, 2), house.detectWallTileHit(new class_2338(25, 72, 21)));
        assertNull(house.detectWallTileHit(new class_2338(10, 66, 20)));
        assertNull(house.detectWallTileHit(new class_2338(15, 80, 20)));
        assertNull(house.detectWallTileHit(new class_2338(15, 66, 25)));
    }

    @Test
    void aHollowModularHouseOverAFoundationIsCarvedFromItsBaseToItsTop() {
        ThemeType.loadAllThemes(class_310.method_1551().method_1478(), "dbtools");
        // 4 x 4 x 4 tiles of 4 blocks over one foundation row: the house from local y 4 to 19.
        StringBuilder flat = new StringBuilder(), gable = new StringBuilder();
        for (HouseRoofType roof : new HouseRoofType[] {HouseRoofType.FLAT, HouseRoofType.STEPPED_GABLE}) {
            ChunkedBlockRegion air = new ModularHouse(new int[] {0, 0, 0}, new PrototypeTool('x'), ThemeType.BRICKS, 4, 4, 4, roof, 0,
                    class_2350.class_2351.field_11048, true, 1, true, new HashMap<>()).calculateHollow();
            for (int y = 0; y < 21; y++) {
                (roof == HouseRoofType.FLAT ? flat : gable).append(air.getBlockStateOrNull(8, y, 8) == null ? '#' : '.');
            }
        }
        // The flat roof keeps its floor (4) and ceiling (19); the gable is open up into its roof.
        assertEquals("....#..............##", flat.toString());
        assertEquals(".....................", gable.toString());
    }
}
