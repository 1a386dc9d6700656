/*
 * Holds one grid slot as fixed integer cell coordinates plus an optional PolyModule that can be
 * swapped or cleared. A cell counts as empty only when its module is null. Socket queries then
 * report "empty" instead of delegating to PolyModule, and canConnectOnFace passes both socket
 * strings to PolySocket.canConnect.
 */
package com.meltelor.dbtools.client.PolyTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a cell in the Marching Squares grid.
 * Each cell can optionally contain a PolyModule.
 */
@Environment(EnvType.CLIENT)
public class PolyCell {

    /**
     * Coordinates are in grid cell units, not blocks, and are fixed at construction;
     * PolyGrid.setOffsetCell passes the node's key coordinates here.
     */
    private final int cellX;
    private final int cellY;
    private final int cellZ;

    /**
     * Starts null; isEmpty, hasModule and the socket lookup all test this one field.
     */
    @Nullable
    private PolyModule module;

    public PolyCell(int cellX, int cellY, int cellZ) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellZ = cellZ;
        this.module = null;
    }

    /**
     * Gets the cell X coordinate (which column in the grid).
     */
    public int getCellX() {
        return cellX;
    }

    /**
     * Gets the cell Y coordinate (which row/layer in the grid).
     */
    public int getCellY() {
        return cellY;
    }

    /**
     * Gets the cell Z coordinate (which column in the grid).
     */
    public int getCellZ() {
        return cellZ;
    }

    /**
     * Gets the module in this cell, or null if empty.
     */
    @Nullable
    public PolyModule getModule() {
        return module;
    }

    /**
     * Sets the module in this cell.
     */
    public void setModule(@Nullable PolyModule module) {
        this.module = module;
    }

    /**
     * Checks if this cell is empty (no module).
     */
    public boolean isEmpty() {
        return module == null;
    }

    /**
     * Checks if this cell has a module.
     */
    public boolean hasModule() {
        return module != null;
    }

    /**
     * Gets the socket type for a face of this cell.
     * Returns "empty" if no module is present.
     */
    public String getSocketForFace(PolyCellFace face) {
        // An empty cell still reports a socket, so a neighbour can test its connection against it.
        if (module == null) {
            return "empty";
        }
        return module.getSocketForFace(face);
    }

    /**
     * Checks if a face of this cell can connect to another cell's face.
     */
    public boolean canConnectOnFace(PolyCellFace face, String neighborSocket) {
        // Passes this cell's socket first and the neighbour's second.
        String mySocket = getSocketForFace(face);
        return PolySocket.canConnect(mySocket, neighborSocket);
    }
}
