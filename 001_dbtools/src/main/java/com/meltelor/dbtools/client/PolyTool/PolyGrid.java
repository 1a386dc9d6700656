/*
 * Keeps the sparse state of a Marching Squares layout in block space: a set of user-filled main
 * cells and a map of derived offset nodes, both keyed by coordinates packed into one long by
 * cellKey. Conversions place cells in the world through origin and cellSize, and offset nodes are
 * shifted by OFFSET_AMOUNT on X and Z only. When a main cell changes, getAffectedOffsetCells lists
 * the four nodes that share it. calculateCornerConfig builds each node's bitmask from the filled
 * set, and the caller stores the chosen module with setOffsetCell, where null removes the node.
 */
package com.meltelor.dbtools.client.PolyTool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

import org.jetbrains.annotations.Nullable;

/**
 * Represents the 3D Marching Squares grid data structure.
 *
 * The grid has two layers:
 * - Cell layer: This is the layer that you click to place blocks on. Each cell has a position.
 * - Node layer: Located between cells, this is where the assets are drawn to fill the space.
 *
 * We store the filled state of every main cell, defaulting to empty.
 */
@Environment(EnvType.CLIENT)
public class PolyGrid {

    /** Default cell size */
    public static final int DEFAULT_CELL_SIZE = 9;

    /** Node offset amount in its cell, such that an asset is centered within the cell. */
    public static final int OFFSET_AMOUNT = 4;

    /** Cell size in blocks. */
    private final int cellSize;

    /** Origin position in world space (corner of the grid). */
    private final class_2338 origin;

    /**
     * Set of filled main nodes in the cell layer.
     * These are the "core filled" nodes, ie those were placed by the user.
     * Key: combined cell coordinates packed into a long.
     */
    private final Set<Long> filledMainCells;

    /**
     * Offset nodes for the cell in the node layer.
     * These are derived from the 4 surrounding main nodes.
     * Key: combined cell coordinates packed into a long.
     */
    private final Map<Long, PolyCell> offsetCells;

    /**
     * cellSize is a divisor in worldToCell, so it must be nonzero; both collections start empty.
     */
    public PolyGrid(class_2338 origin, int cellSize) {
        this.origin = origin;
        this.cellSize = cellSize;
        this.filledMainCells = new HashSet<>();
        this.offsetCells = new HashMap<>();
    }


    /**
     * Packs cell coordinates into a long (21 bits for x and y, 22 bits for z).
     */
    public static long cellKey(int cellX, int cellY, int cellZ) {
        // Each coordinate is masked to its field width, so values outside the range wrap. x and y
        // keep 21 bits (-1048576 to 1048575) and z keeps 22 bits in the top bits. Negatives are
        // stored in two's complement; e.g. x = -1 becomes 0x1FFFFF in the low bits.
        return ((long) (cellX & 0x1FFFFF))
             | ((long) (cellY & 0x1FFFFF) << 21)
             | ((long) (cellZ & 0x3FFFFF) << 42);
    }

    /**
     * Unpacks the x from a cell key.
     */
    public static int cellKeyX(long key) {
        int raw = (int) (key & 0x1FFFFF);
        // Shifting left 11 and then arithmetically right 11 sign-extends the 21-bit field; e.g.
        // raw 0x1FFFFF returns -1, raw 5 returns 5.
        return (raw << 11) >> 11;
    }

    /**
     * Unpacks the y from a cell key.
     */
    public static int cellKeyY(long key) {
        int raw = (int) ((key >> 21) & 0x1FFFFF);
        // Same sign extension for the y field stored in bits 21 to 41.
        return (raw << 11) >> 11;
    }

    /**
     * Unpacks the z from a cell key.
     */
    public static int cellKeyZ(long key) {
        int raw = (int) ((key >> 42) & 0x3FFFFF);
        // z has 22 bits, so the shift is 10. The mask drops the sign copies that >> 42 brings in
        // from bit 63 before re-extending.
        return (raw << 10) >> 10;
    }


    /**
     * Converts world position to cell coordinates.
     */
    public int[] worldToCell(class_2338 worldPos) {
        // Positions are made relative to origin before division.
        int relX = worldPos.method_10263() - origin.method_10263();
        int relY = worldPos.method_10264() - origin.method_10264();
        int relZ = worldPos.method_10260() - origin.method_10260();
        // floorDiv rounds toward negative infinity, so blocks just below origin fall in cell -1;
        // e.g. relX = -1 with size 9 gives -1, where plain division would give 0.
        return new int[] {
            Math.floorDiv(relX, cellSize),
            Math.floorDiv(relY, cellSize),
            Math.floorDiv(relZ, cellSize)
        };
    }

    /**
     * Converts cell coordinates to world position (cell min corner).
     */
    public class_2338 cellToWorld(int cellX, int cellY, int cellZ) {
        // Inverse of worldToCell for the cell's minimum corner; e.g. cell 2 with size 9 starts 18
        // blocks past origin on that axis.
        return new class_2338(
            origin.method_10263() + (cellX * cellSize),
            origin.method_10264() + (cellY * cellSize),
            origin.method_10260() + (cellZ * cellSize)
        );
    }

    /**
     * Checks if a main cell is filled.
     */
    public boolean isMainCellFilled(int cellX, int cellY, int cellZ) {
        // Any key absent from the set counts as empty, so the grid has no bounds and defaults to
        // empty everywhere.
        return filledMainCells.contains(cellKey(cellX, cellY, cellZ));
    }

    /**
     * Sets whether a main cell is in the filled set.
     */
    public void setMainCellFilled(int cellX, int cellY, int cellZ, boolean filled) {
        // Adding a present key or removing a missing one changes nothing, so repeated calls are
        // harmless.
        long key = cellKey(cellX, cellY, cellZ);
        if (filled) {
            filledMainCells.add(key);
        } else {
            filledMainCells.remove(key);
        }
    }

    /**
     * Toggles a main cell's filled state in the set.
     *
     * @return The new filled state
     */
    public boolean toggleMainCell(int cellX, int cellY, int cellZ) {
        long key = cellKey(cellX, cellY, cellZ);
        // Returns the state after the flip: true means the cell was just added.
        if (filledMainCells.contains(key)) {
            filledMainCells.remove(key);
            return false;
        } else {
            filledMainCells.add(key);
            return true;
        }
    }

    /**
     * Gets the count of filled main cells.
     */
    public int getFilledMainCellCount() {
        return filledMainCells.size();
    }

    /**
     * Gets all filled main cell keys.
     */
    public Set<Long> getFilledMainCells() {
        // The live set, so changes by callers alter grid state directly.
        return filledMainCells;
    }

    /**
     * Gets an offset node at the given coordinates.
     * @return The PolyCell to place an asset with, or null if no asset should be placed in this node.
     */
    @Nullable
    public PolyCell getOffsetCell(int cellX, int cellY, int cellZ) {
        // Null when no node is stored, including nodes whose module was cleared with null.
        return offsetCells.get(cellKey(cellX, cellY, cellZ));
    }

    /**
     * Sets an offset node at the given coordinates.
     */
    public PolyCell setOffsetCell(int cellX, int cellY, int cellZ, @Nullable PolyModule module) {
        long key = cellKey(cellX, cellY, cellZ);
        // A null module removes the node instead of storing an empty cell, so offsetCells only
        // ever holds cells that carry a module.
        if (module == null) {
            offsetCells.remove(key);
            return null;
        }
        // An existing PolyCell is reused and only its module replaced; a new one gets the node's
        // coordinates.
        PolyCell cell = offsetCells.computeIfAbsent(key, k -> new PolyCell(cellX, cellY, cellZ));
        cell.setModule(module);
        return cell;
    }

    /**
     * Removes an offset node at the given coordinates.
     */
    public void removeOffsetCell(int cellX, int cellY, int cellZ) {
        offsetCells.remove(cellKey(cellX, cellY, cellZ));
    }

    /**
     * Checks if an offset node exists at the given coordinates.
     */
    public boolean hasOffsetCell(int cellX, int cellY, int cellZ) {
        return offsetCells.containsKey(cellKey(cellX, cellY, cellZ));
    }

    /**
     * Gets all offset nodes.
     */
    public Map<Long, PolyCell> getOffsetCells() {
        // The live map; cellKeyX/Y/Z recover coordinates from its keys.
        return offsetCells;
    }


    /** @deprecated Use {@link #getOffsetCell(int, int, int)} */
    @Deprecated
    @Nullable
    public PolyCell getCell(int cellX, int cellY, int cellZ) {
        // The deprecated names below forward unchanged to the offset-node methods.
        return getOffsetCell(cellX, cellY, cellZ);
    }

    /** @deprecated Use {@link #setOffsetCell(int, int, int, PolyModule)} */
    @Deprecated
    public PolyCell setCell(int cellX, int cellY, int cellZ, @Nullable PolyModule module) {
        return setOffsetCell(cellX, cellY, cellZ, module);
    }

    /** @deprecated Use {@link #removeOffsetCell(int, int, int)} */
    @Deprecated
    public void removeCell(int cellX, int cellY, int cellZ) {
        removeOffsetCell(cellX, cellY, cellZ);
    }

    /** @deprecated Use {@link #hasOffsetCell(int, int, int)} */
    @Deprecated
    public boolean hasCell(int cellX, int cellY, int cellZ) {
        return hasOffsetCell(cellX, cellY, cellZ);
    }

    /** @deprecated Use {@link #getOffsetCells()} */
    @Deprecated
    public Map<Long, PolyCell> getCells() {
        return getOffsetCells();
    }


    /**
     * Clears all cells from the grid.
     */
    public void clear() {
        // Empties both layers; origin and cellSize are kept.
        filledMainCells.clear();
        offsetCells.clear();
    }


    public int getCellSize() {
        return cellSize;
    }

    public class_2338 getOrigin() {
        return origin;
    }

    /**
     * Gets the min corner of a main cell in world coordinates.
     */
    public class_2338 getCellMin(int cellX, int cellY, int cellZ) {
        return cellToWorld(cellX, cellY, cellZ);
    }

    /**
     * Gets the max corner of a main cell in world coordinates.
     */
    public class_2338 getCellMax(int cellX, int cellY, int cellZ) {
        class_2338 min = cellToWorld(cellX, cellY, cellZ);
        // Uses cellSize - 1 on every axis so the max corner is inclusive; with size 9 a cell spans
        // block offsets 0 to 8.
        return min.method_10069(cellSize - 1, cellSize - 1, cellSize - 1);
    }

    /**
     * Converts an offset node's logical coordinates to its world-space position.
     * Since offset nodes span 4 cells, their world position is offset by half a cell.
     */
    public class_2338 offsetCellToWorld(int cellX, int cellY, int cellZ) {
        // An offset node at (cellX, cellY, cellZ) has its min corner at:
        // origin + (cellX * cellSize + OFFSET_AMOUNT, cellY * cellSize, cellZ * cellSize + OFFSET_AMOUNT)
        return new class_2338(
            origin.method_10263() + (cellX * cellSize) + OFFSET_AMOUNT,
            origin.method_10264() + (cellY * cellSize),
            origin.method_10260() + (cellZ * cellSize) + OFFSET_AMOUNT
        );
    }

    /**
     * Gets the min corner of an offset node in world coordinates.
     */
    public class_2338 getOffsetCellMin(int cellX, int cellY, int cellZ) {
        return offsetCellToWorld(cellX, cellY, cellZ);
    }

    /**
     * Gets the max corner of an offset node in world coordinates.
     */
    public class_2338 getOffsetCellMax(int cellX, int cellY, int cellZ) {
        // Y is not shifted, so nodes share the main cells' vertical range. Horizontally a node
        // straddles four main cells; e.g. node 0 with size 9 covers X 4 to 12, across main cells 0
        // and 1.
        class_2338 min = offsetCellToWorld(cellX, cellY, cellZ);
        return min.method_10069(cellSize - 1, cellSize - 1, cellSize - 1);
    }

    /**
     * Gets the 4 offset node positions that should be considered when a main cell is toggled.
     * Main cell (x, y, z) affects 4 offset nodes:
     * - Offset node at (x, y, z): spans main cells (x, z), (x+1, z), (x, z+1), (x+1, z+1)
     * - Offset node at (x-1, y, z): spans main cells (x-1, z), (x, z), (x-1, z+1), (x, z+1)
     * - Offset node at (x, y, z-1): spans main cells (x, z-1), (x+1, z-1), (x, z), (x+1, z)
     * - Offset node at (x-1, y, z-1): spans main cells (x-1, z-1), (x, z-1), (x-1, z), (x, z)
     *
     * @return Array of 4 offset node positions to recalculate [x, y, z]
     */
    public int[][] getAffectedOffsetCells(int mainCellX, int mainCellY, int mainCellZ) {
        // The given main cell is the NW, NE, SW and SE corner of these four nodes respectively.
        // E.g. toggling (3, 0, 5) means recomputing nodes (3,0,5), (2,0,5), (3,0,4) and (2,0,4). Y
        // stays fixed because corner configs only read one layer.
        return new int[][] {
            {mainCellX, mainCellY, mainCellZ},
            {mainCellX - 1, mainCellY, mainCellZ},
            {mainCellX, mainCellY, mainCellZ - 1},
            {mainCellX - 1, mainCellY, mainCellZ - 1}
        };
    }

    /**
     * Calculates the corner configuration for an offset node based on the 4 surrounding main cells.
     * An offset node at (x, y, z) spans main cells at:
     * - NW corner: (x, z) - meaning main cell at x, z
     * - NE corner: (x+1, z)
     * - SW corner: (x, z+1)
     * - SE corner: (x+1, z+1)
     *
     * @param offsetCellX The offset node's X coordinate
     * @param offsetCellY The offset node's Y coordinate
     * @param offsetCellZ The offset node's Z coordinate
     * @return Corner configuration bitmask (0-15) where NW=1, NE=2, SW=4, SE=8
     */
    public int calculateCornerConfig(int offsetCellX, int offsetCellY, int offsetCellZ) {
        // The bit layout matches PolyAssetRegistry's table. Corners come from main cells on the
        // same Y at +1 in X and Z; e.g. if main cells (0,0,0) and (1,0,1) are filled, node (0,0,0)
        // gets 1|8 = 9.
        int config = 0;
        if (isMainCellFilled(offsetCellX, offsetCellY, offsetCellZ)) {
            config |= 1; // NW
        }
        if (isMainCellFilled(offsetCellX + 1, offsetCellY, offsetCellZ)) {
            config |= 2; // NE
        }
        if (isMainCellFilled(offsetCellX, offsetCellY, offsetCellZ + 1)) {
            config |= 4; // SW
        }
        if (isMainCellFilled(offsetCellX + 1, offsetCellY, offsetCellZ + 1)) {
            config |= 8; // SE
        }
        return config;
    }


    /**
     * Gets the neighboring offset node in the direction of the given face.
     */
    @Nullable
    public PolyCell getNeighbor(int cellX, int cellY, int cellZ, PolyCellFace face) {
        // Only stored nodes are found, so a neighbour that was never set or was cleared returns
        // null; UP and DOWN step to another layer.
        int[] offset = face.getOffset();
        return getOffsetCell(
            cellX + offset[0],
            cellY + offset[1],
            cellZ + offset[2]
        );
    }
}
