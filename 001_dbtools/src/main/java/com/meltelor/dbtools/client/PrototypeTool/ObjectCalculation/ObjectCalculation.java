/*
 * Shapes shared by the prototype houses, all written into a caller's region in the caller's
 * coordinates. The box arguments are the house walls' inclusive bounds; roofs sit on top of them,
 * from maxY + 1 upwards. roof draws one HouseRoofType from the theme's blocks: the gable kinds
 * slope across the given axis (the ridge runs along it) and close both ends with gable walls, the
 * pyramid slopes in from all four sides, and the flat kinds lay a layer, a parapet or the theme's
 * top wall pattern. hollowRoof gives the air under a sloped roof, hollowRectangle the air inside
 * the walls, and calcFloorCeiling the floor and ceiling layers. getPatternMod and
 * getCopyFromCoords wrap a world coordinate into a tiled pattern, as OuterWallObjectCalculation
 * does inline.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectCalculation;

import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.HouseRoofType;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.PatternRegion;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeConfig;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2771;

/**
 * Stateless; every method is static.
 */
@Environment(EnvType.CLIENT)
public class ObjectCalculation {

    /**
     * Receives one block of a roof column: dy is its height above the wall top (0 is maxY + 1).
     */
    @FunctionalInterface
    private interface ColumnOut {
        void put(int dy, class_2680 state);
    }

    public static void roof(ChunkedBlockRegion region, ThemeType theme, int steppedType, HouseRoofType roofType, class_2350.class_2351 axis,
                            int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        ThemeConfig config = theme.getConfig();
        int y0 = maxY + 1;
        switch (roofType) {
            case PYRAMID -> {
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        int dx = Math.min(x - minX, maxX - x);
                        int dz = Math.min(z - minZ, maxZ - z);
                        // The nearer side decides the slope; on the diagonals the x sides win. A
                        // cell in the middle of its sloping axis is the ridge or the peak.
                        boolean alongX = dx <= dz;
                        int low = alongX ? x - minX : z - minZ;
                        int high = alongX ? maxX - x : maxZ - z;
                        class_2350 facing = alongX ? (low < high ? class_2350.field_11034 : class_2350.field_11039)
                                : (low < high ? class_2350.field_11035 : class_2350.field_11043);
                        int fx = x, fz = z;
                        column(HouseRoofType.GABLE, steppedType, config.stairRoof(), config.slabRoof(), config.fullRoof(), facing,
                                Math.min(dx, dz), low == high, (dy, state) -> region.addBlock(fx, y0 + dy, fz, state));
                    }
                }
            }
            case TOWER -> {
                // A parapet of edge blocks with every other block raised as a merlon.
                ring(minX, minZ, maxX, maxZ, (x, z) -> {
                    region.addBlock(x, y0, z, config.fullEdge());
                    if (Math.floorMod(x + z, 2) == 0) region.addBlock(x, y0 + 1, z, config.fullEdge());
                });
            }
            case WALLED -> ring(minX, minZ, maxX, maxZ, (x, z) -> region.addBlock(x, y0, z, config.fullWallRoof()));
            case WALL_PATTERN -> {
                // The theme's top wall pattern tiled around the top, as high as one tile; its own
                // offsets place it (see ThemeType). Without both pattern tiles nothing is drawn.
                PatternRegion wall = config.topWallPattern();
                PatternRegion edge = config.topWallEdgePattern();
                ChunkedBlockRegion tile = wall.transformedBlockRegions().getBlocks(0, false, false);
                if (tile.min() == null || edge.transformedBlockRegions().getBlocks(0, false, false).min() == null) return;
                int height = tile.max().method_10264() - tile.min().method_10264() + 1;
                OuterWallObjectCalculation.outerWalls(region, wall, edge, new int[]{0, 0, 0}, new int[]{0, 0, 0},
                        minX, y0, minZ, maxX, y0 + height - 1, maxZ);
            }
            case SLABBED, FLAT -> {
                // One layer: slabs with a slab edge, or full blocks with a full edge.
                boolean slabs = roofType == HouseRoofType.SLABBED;
                class_2680 inner = slabs ? slab(config.slabRoof(), false) : config.fullRoof();
                class_2680 border = slabs ? slab(config.slabEdge(), false) : config.fullEdge();
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        boolean onEdge = x == minX || x == maxX || z == minZ || z == maxZ;
                        region.addBlock(x, y0, z, onEdge ? border : inner);
                    }
                }
            }
            default -> {
                // The gable kinds: r runs along the ridge, a across it.
                boolean ridgeAlongX = axis != class_2350.class_2351.field_11051;
                int minR = ridgeAlongX ? minX : minZ, maxR = ridgeAlongX ? maxX : maxZ;
                int minA = ridgeAlongX ? minZ : minX, maxA = ridgeAlongX ? maxZ : maxX;
                class_2350 up = ridgeAlongX ? class_2350.field_11035 : class_2350.field_11034;
                for (int r = minR; r <= maxR; r++) {
                    // The outermost rafters of a plain gable take the edge blocks.
                    boolean end = r == minR || r == maxR;
                    boolean edged = end && roofType == HouseRoofType.GABLE;
                    for (int a = minA; a <= maxA; a++) {
                        int low = a - minA, high = maxA - a;
                        int x = ridgeAlongX ? r : a, z = ridgeAlongX ? a : r;
                        int[] lowest = {Integer.MAX_VALUE};
                        column(roofType, steppedType, edged ? config.stairEdge() : config.stairRoof(), edged ? config.slabEdge() : config.slabRoof(),
                                edged ? config.fullEdge() : config.fullRoof(), low < high ? up : up.method_10153(), Math.min(low, high), low == high,
                                (dy, state) -> {
                                    region.addBlock(x, y0 + dy, z, state);
                                    lowest[0] = Math.min(lowest[0], dy);
                                });
                        // Gable walls fill the ends under the roof.
                        if (end) {
                            for (int dy = 0; dy < lowest[0]; dy++) region.addBlock(x, y0 + dy, z, config.fullWall());
                        }
                    }
                }
            }
        }
    }

    /**
     * The blocks of one roof column d blocks in from the eave, the stairs facing up the slope; a
     * ridge column lies in the middle of an odd span. steppedType (STEPPED_GABLE only): 0 slabs on
     * full steps, 1 stairs, 2 full blocks.
     */
    private static void column(HouseRoofType type, int steppedType, class_2680 stair, class_2680 slab, class_2680 full,
                               class_2350 facing, int d, boolean ridge, ColumnOut out) {
        class_2680 step = stair.method_11657(class_2510.field_11571, facing);
        switch (type) {
            case STEPPED_GABLE -> {
                if (steppedType == 0) {
                    // The full block under each slab closes the half-block gap to the next step.
                    if (d > 0) out.put(d - 1, full);
                    out.put(d, slab(slab, false));
                } else {
                    out.put(d, steppedType == 1 && !ridge ? step : full);
                }
            }
            case THICK_GABLE -> {
                if (d > 0) out.put(d - 1, full);
                out.put(d, ridge ? full : step);
            }
            // Half a block up per block in: bottom and top slabs take turns.
            case LOW_ANGLE -> out.put(d / 2, slab(slab, d % 2 == 1));
            // Two blocks up per block in: a full block with a stair on top.
            case HIGH_ANGLE -> {
                out.put(2 * d, full);
                out.put(2 * d + 1, ridge ? slab(slab, false) : step);
            }
            default -> out.put(d, ridge ? full : step);
        }
    }

    private static class_2680 slab(class_2680 slab, boolean top) {
        return slab.method_11657(class_2482.field_11501, top ? class_2771.field_12679 : class_2771.field_12681);
    }

    @FunctionalInterface
    private interface ColumnPos {
        void accept(int x, int z);
    }

    /**
     * Every position on the outline of the rectangle, each once.
     */
    private static void ring(int minX, int minZ, int maxX, int maxZ, ColumnPos out) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (x == minX || x == maxX || z == minZ || z == maxZ) out.accept(x, z);
            }
        }
    }

    /**
     * The floor (minY) and ceiling (maxY) layers inside the walls, in the theme's full edge block;
     * positions the region already holds a block at keep it.
     */
    public static void calcFloorCeiling(ChunkedBlockRegion region, ThemeType theme, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        class_2680 state = theme.getConfig().fullEdge();
        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                region.addBlockIfNotPresent(x, minY, z, state);
                region.addBlockIfNotPresent(x, maxY, z, state);
            }
        }
    }

    /**
     * Air inside the walls: one block in from the x and z sides, over all of minY..maxY.
     */
    public static void hollowRectangle(ChunkedBlockRegion region, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        class_2680 air = class_2246.field_10124.method_9564();
        for (int x = minX + 1; x < maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ + 1; z < maxZ; z++) {
                    region.addBlock(x, y, z, air);
                }
            }
        }
    }

    /**
     * Air under the sloped roof that roof draws for the same arguments, from maxY + 1 up to just
     * below the roof blocks, leaving the gable walls and the eaves. Flat kinds have no cavity.
     */
    public static void hollowRoof(ChunkedBlockRegion region, ThemeType theme, HouseRoofType roofType, class_2350.class_2351 axis,
                                  int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (roofType == HouseRoofType.TOWER || roofType == HouseRoofType.WALLED || roofType == HouseRoofType.WALL_PATTERN
                || roofType == HouseRoofType.SLABBED || roofType == HouseRoofType.FLAT) {
            return;
        }
        ThemeConfig config = theme.getConfig();
        class_2680 air = class_2246.field_10124.method_9564();
        for (int x = minX + 1; x < maxX; x++) {
            for (int z = minZ + 1; z < maxZ; z++) {
                int dx = Math.min(x - minX, maxX - x), dz = Math.min(z - minZ, maxZ - z);
                int d;
                boolean ridge;
                HouseRoofType kind = roofType;
                if (roofType == HouseRoofType.PYRAMID) {
                    d = Math.min(dx, dz);
                    ridge = dx <= dz ? x - minX == maxX - x : z - minZ == maxZ - z;
                    kind = HouseRoofType.GABLE;
                } else {
                    boolean ridgeAlongX = axis != class_2350.class_2351.field_11051;
                    d = ridgeAlongX ? dz : dx;
                    ridge = ridgeAlongX ? z - minZ == maxZ - z : x - minX == maxX - x;
                }
                // Stepped type 0 reaches lowest (a full block under each slab), so the cavity stays
                // below every stepped type's blocks.
                int[] lowest = {Integer.MAX_VALUE};
                column(kind, 0, config.stairRoof(), config.slabRoof(), config.fullRoof(), class_2350.field_11043, d, ridge,
                        (dy, state) -> lowest[0] = Math.min(lowest[0], dy));
                for (int dy = 0; dy < lowest[0]; dy++) region.addBlock(x, maxY + 1 + dy, z, air);
            }
        }
    }

    /**
     * Position inside a pattern tile of the given size: coord's distance from the pattern's minimum,
     * wrapped into 0..size-1 (negative distances too, e.g. -1 with size 4 gives 3).
     */
    public static int getPatternMod(int coord, int patternMin, int size) {
        return Math.floorMod(coord - patternMin, size);
    }

    /**
     * The pattern coordinate to copy from: the tile position shifted by offset, wrapped again so it
     * stays inside the tile, from the pattern's minimum.
     */
    public static int getCopyFromCoords(int patternMin, int mod, int offset, int size) {
        return patternMin + Math.floorMod(mod + offset, size);
    }
}
