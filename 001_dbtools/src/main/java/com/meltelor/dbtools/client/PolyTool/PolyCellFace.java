/*
 * Enumerates the six cube faces, each pairing a unit grid offset with its game direction constant.
 * Exhaustive switches convert a direction to a face, give the opposite face and turn horizontal
 * faces about Y. PolyGrid.getNeighbor adds getOffset to a cell's coordinates to reach the adjacent
 * node.
 */
package com.meltelor.dbtools.client.PolyTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;

/**
 * Represents the 6 faces of a poly cell.
 */
@Environment(EnvType.CLIENT)
public enum PolyCellFace {
    /**
     * North is -Z, east +X, up +Y; PolyGrid.getNeighbor adds these offsets directly to cell
     * coordinates.
     */
    NORTH(0, 0, -1, class_2350.field_11043),
    SOUTH(0, 0, 1, class_2350.field_11035),
    EAST(1, 0, 0, class_2350.field_11034),
    WEST(-1, 0, 0, class_2350.field_11039),
    UP(0, 1, 0, class_2350.field_11036),
    DOWN(0, -1, 0, class_2350.field_11033);

    private final int[] offset;
    private final class_2350 direction;

    PolyCellFace(int x, int y, int z, class_2350 direction) {
        // Each constant creates its array once, and getOffset returns that same array, so writing
        // into it would change the offset for every later caller.
        this.offset = new int[] { x, y, z };
        this.direction = direction;
    }

    /**
     * Gets the PolyCellFace from a block direction.
     */
    public static PolyCellFace fromDirection(class_2350 direction) {
        // Each case returns the constant whose constructor was given that same direction.
        return switch (direction) {
            case field_11043 -> NORTH;
            case field_11035 -> SOUTH;
            case field_11034 -> EAST;
            case field_11039 -> WEST;
            case field_11036 -> UP;
            case field_11033 -> DOWN;
        };
    }

    /**
     * Gets the opposite face.
     */
    public PolyCellFace getOpposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /**
     * Rotates this face around the Y axis (clockwise when viewed from above).
     * @param steps Number of 90° clockwise rotations
     * @return The rotated face
     */
    public PolyCellFace rotateY(int steps) {
        // Vertical faces return before the loop, so any step count leaves them unchanged.
        if (this == UP || this == DOWN) {
            return this; // Y-axis rotation doesn't affect vertical faces
        }

        // Normalising makes negative steps work: -1 gives ((-1 % 4) + 4) % 4 = 3 clockwise turns,
        // the same as one counterclockwise turn.
        steps = ((steps % 4) + 4) % 4; // Normalize to 0-3
        PolyCellFace current = this;
        // Each step advances one place around N, E, S, W; e.g. WEST with steps 2 goes to NORTH,
        // then EAST.
        for (int i = 0; i < steps; i++) {
            current = switch (current) {
                case NORTH -> EAST;
                case SOUTH -> WEST;
                case EAST -> SOUTH;
                case WEST -> NORTH;
                default -> current; // UP and DOWN don't change
            };
        }
        return current;
    }

    public int[] getOffset() {
        return offset;
    }

    public class_2350 getDirection() {
        return direction;
    }

    public String getSerializedName() {
        // Lowercased constant name, e.g. "north".
        return name().toLowerCase();
    }
}
