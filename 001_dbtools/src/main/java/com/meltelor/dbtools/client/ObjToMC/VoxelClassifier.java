/*
 * Turns the occupancy of a 2x2x2 group of sub-voxels, packed into one byte, into a single block
 * state. A full byte gives the full block and an empty one gives null. A full high or low nibble
 * selects a slab, or a stair oriented by which of the other four bits are set. Four-bit planes
 * become walls or panes, and two-bit strips become open trapdoors. Callers pass the candidate
 * states, any of which may be null to disable that shape, and get null when nothing fits.
 */
package com.meltelor.dbtools.client.ObjToMC;

import com.meltelor.dbtools.client.Utils.VersionUtilsClient;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Holds only static constants and functions, with no instance state.
 */
public class VoxelClassifier {
    // Helper voxel bit patterns (2x2x2 voxel padded array represented in as 8 bits)
    private static final int BOTTOM = 0b11110000; // Verical (bottom)
    /**
     * The high nibble is treated as the lower layer and the low nibble as the upper one:
     * 0b11110000 alone gives a bottom slab below.
     */
    private static final int TOP = 0b00001111; // Verical (top)

    /**
     * Each plane is four bits, and the two planes of one axis split the byte: PLANE_X0 | PLANE_X1
     * and PLANE_Z0 | PLANE_Z1 both equal 0b11111111.
     */
    private static final int PLANE_X0 = 0b11001100; //Row of X is fully seperated F=B, B=F
    private static final int PLANE_X1 = 0b00110011;
    private static final int PLANE_Z0 = 0b10101010; //Row of Z is fully seperated R=L, L=R
    private static final int PLANE_Z1 = 0b01010101;

    /**
     * Each half pattern is the lower or upper two bits of one plane: HALF_X0_BOT | HALF_X0_TOP =
     * 0b11001100 = PLANE_X0, and the same holds for the other three.
     */
    private static final int HALF_X0_BOT = 0b11000000; // Right is front (bottom)
    private static final int HALF_X0_TOP = 0b00001100; // Right is front (top)
    private static final int HALF_X1_BOT = 0b00110000; // Right is back (bottom)
    private static final int HALF_X1_TOP = 0b00000011; // Right is back (top)

    private static final int HALF_Z0_BOT = 0b10100000; //Left is front (bottom)
    private static final int HALF_Z0_TOP = 0b00001010; //Left is front (top)
    private static final int HALF_Z1_BOT = 0b01010000; //Left is back (bottom)
    private static final int HALF_Z1_TOP = 0b00000101; //Left is back (top)

    /**
     * Apart from zero, these are exactly the bytes for which createFromVoxel222 returns a block
     * when every candidate is non-null. Stair entries with two bits in the partial layer include
     * only adjacent pairs such as 0b11111100. Diagonal pairs like 0b11111001 are absent, because
     * the method returns null for them.
     */
    public static final int[] VALID_PATTERNS = new int[]{
            0b00000000,
            0b11111111,

            BOTTOM, TOP,

            0b11111000,
            0b11110100,
            0b11110010,
            0b11110001,
            0b11111100,
            0b11111010,
            0b11110101,
            0b11110011,
            0b11110111,
            0b11111011,
            0b11111101,
            0b11111110,
            0b10001111,
            0b01001111,
            0b00101111,
            0b00011111,

            0b11001111,
            0b10101111,
            0b01011111,
            0b00111111,
            0b01111111,
            0b10111111,
            0b11011111,
            0b11101111,

            PLANE_X0, PLANE_X1, PLANE_Z0, PLANE_Z1,
            HALF_X0_BOT, HALF_X0_TOP, HALF_X1_BOT, HALF_X1_TOP, HALF_Z0_BOT, HALF_Z0_TOP, HALF_Z1_BOT, HALF_Z1_TOP
    };


    /**
     * Checks run in a fixed order: empty, full, full lower layer, full upper layer, then the exact
     * plane and strip patterns. Any byte that reaches the end unmatched, including a shape whose
     * candidate is null, returns null. Non-null candidates must carry the properties set on them,
     * since setValue rejects a property the state does not have.
     */
    public static BlockState createFromVoxel222(int packedIndex, BlockState full, BlockState stair, BlockState slab, BlockState wall, BlockState glasspainel) {
        // Empty corner
        if(packedIndex == 0b00000000) {
            return null;
        }

        // full is returned as given, so a null full leaves a solid cell empty too.
        if (packedIndex == 0b11111111) {
            return full;
        }

        //Verical (bottom)
        if ((packedIndex & 0b11110000) == BOTTOM) {
            // Only the low nibble can vary here: the high one is known to be full, and 0b11111111
            // was already handled, so the count is 0 to 3.
            int top = packedIndex & 0xF;
            int topSolidCount = Integer.bitCount(top);

            //Slab (bottom)
            if (topSolidCount == 0) {
                // Without a slab candidate the half cell is left empty rather than rounded to
                // another shape.
                if (slab == null) {
                    return null;
                }

                SlabType slabType = SlabType.BOTTOM;
                BlockState slabBlockState = slab.setValue(SlabBlock.TYPE, slabType);
                return slabBlockState;
            }

            // With no stair candidate, partial cells fall through to the plane and strip checks.
            // Those never match a byte with a full high nibble, so null is returned.
            if (stair != null) {
                //Corner (outer)
                if (topSolidCount == 1)
                {
                    Direction facing;
                    // Outer corner: facing comes from the lowest set bit of the partial layer,
                    // mapping bits 0, 1, 2 and 3 to south, east, west and north. Example:
                    // 0b11110100 sets bit 2 and gives a west-facing outer stair.
                    if ((top & 0b00000001) != 0) facing = Direction.SOUTH;
                    else if ((top & 0b00000010) != 0) facing = Direction.EAST;
                    else if ((top & 0b00000100) != 0) facing = Direction.WEST;
                    else facing = Direction.NORTH;

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.BOTTOM)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.OUTER_LEFT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;

                    //Straight
                } else if (topSolidCount == 2)
                {
                    // Straight stair: only adjacent pairs are mapped, with bits 0+1 east, 0+2
                    // south, 3+1 north and 3+2 west. The diagonals 0+3 (0b1001) and 1+2 (0b0110)
                    // leave facing null.
                    Direction facing = null;

                    if ((top & 0b00000001) != 0) {
                        if ((top & 0b00000010) != 0) {
                            facing = Direction.EAST;
                        } else if ((top & 0b00000100) != 0) {
                            facing = Direction.SOUTH;
                        }
                    } else if ((top & 0b00001000) != 0) {
                        if ((top & 0b00000010) != 0) {
                            facing = Direction.NORTH;
                        } else if ((top & 0b00000100) != 0) {
                            facing = Direction.WEST;
                        }
                    }

                    // A diagonal pair has no single stair shape, so the cell is left empty.
                    if (facing == null) {
                        return null;
                    }

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.BOTTOM)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.STRAIGHT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;

                    //Corner (Inner)
                } else if (topSolidCount == 3)
                {
                    Direction facing;

                    // Inner corner: facing comes from the one missing bit and is the opposite of
                    // the outer-corner facing for that bit. Example: 0b11111110 misses bit 0 and
                    // faces north, whereas a lone bit 0 faced south.
                    if ((top & 0b00000001) == 0) facing = Direction.NORTH;
                    else if ((top & 0b00000010) == 0) facing = Direction.WEST;
                    else if ((top & 0b00000100) == 0) facing = Direction.EAST;
                    else facing = Direction.SOUTH;

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.BOTTOM)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.INNER_LEFT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;
                }
            }
        }

        //Verical (top)
        else if ((packedIndex & 0b00001111) == TOP) {
            // Mirror of the lower-layer branch, with the high nibble as the partial layer. Bits 4
            // to 7 take the roles of bits 0 to 3, and the stairs get the top half. This branch is
            // reached only when the high nibble is not full.
            int bottom = packedIndex & 0xF0;
            int bottomSolidCount = Integer.bitCount(bottom);

            //Slab (top)
            if (bottomSolidCount == 0) {
                if (slab == null) {
                    return null;
                }

                SlabType slabType = SlabType.TOP;
                BlockState slabBlockState = slab.setValue(SlabBlock.TYPE, slabType);
                return slabBlockState;
            }

            if (stair != null) {
                //Corner (outer)
                if (bottomSolidCount == 1) {
                    Direction facing;
                    // Same bit-to-facing mapping as the lower-layer outer corner, shifted up by
                    // four bits.
                    if ((bottom & 0b00010000) != 0) facing = Direction.SOUTH;
                    else if ((bottom & 0b00100000) != 0) facing = Direction.EAST;
                    else if ((bottom & 0b01000000) != 0) facing = Direction.WEST;
                    else facing = Direction.NORTH;

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.TOP)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.OUTER_LEFT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;

                    //Straight
                } else if (bottomSolidCount == 2) {
                    Direction facing = null;

                    if ((bottom & 0b00010000) != 0) {
                        if ((bottom & 0b00100000) != 0) {
                            facing = Direction.EAST;
                        } else if ((bottom & 0b01000000) != 0) {
                            facing = Direction.SOUTH;
                        }
                    } else if ((bottom & 0b10000000) != 0) {
                        if ((bottom & 0b00100000) != 0) {
                            facing = Direction.NORTH;
                        } else if ((bottom & 0b01000000) != 0) {
                            facing = Direction.WEST;
                        }
                    }

                    // Diagonal pairs 0b1001 and 0b0110 in the high nibble leave the cell empty, as
                    // in the lower branch.
                    if (facing == null) {
                        return null;
                    }

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.TOP)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.STRAIGHT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;

                    //Corner (Inner)
                } else if (bottomSolidCount == 3) {
                    Direction facing;

                    if ((bottom & 0b00010000) == 0) facing = Direction.NORTH;
                    else if ((bottom & 0b00100000) == 0) facing = Direction.WEST;
                    else if ((bottom & 0b01000000) == 0) facing = Direction.EAST;
                    else facing = Direction.SOUTH;

                    BlockState stairBlockState = stair.setValue(BlockStateProperties.HALF, Half.TOP)
                            .setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.INNER_LEFT)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                    return stairBlockState;
                }
            }
        }


        //Partition X (2)
        if (wall != null) {
            // One candidate serves both shapes: a wall block gets wall side properties, and
            // anything else is treated as a pane with boolean sides.
            boolean isWall = wall.getBlock() instanceof WallBlock;
            switch (packedIndex) {
                // An X plane connects north and south and a Z plane connects east and west; both
                // planes of an axis give the same state.
                case PLANE_X0, PLANE_X1 -> {
                    BlockState wallBlockState;
                    if (isWall) {
                        wallBlockState = wallState(wall, true, true, false, false);
                    } else {
                        wallBlockState = paneState(wall, true, true, false, false);
                    }
                    return wallBlockState;
                }

                //Partition Z (2)
                case PLANE_Z0, PLANE_Z1 -> {
                    BlockState wallBlockState;
                    if (isWall) {
                        wallBlockState = wallState(wall, false, false, true, true);
                    } else {
                        wallBlockState = paneState(wall, false, false, true, true);
                    }
                                    return wallBlockState;
                }

            }
        }

            //Horizontals (8)
        if (glasspainel != null) {
                // Each strip becomes an open trapdoor: X0 strips face east, X1 west, Z0 south and
                // Z1 north. The half follows whether the bits lie in the high or the low nibble.
                if (packedIndex == HALF_X0_BOT) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.EAST, Half.BOTTOM);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_X0_TOP) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.EAST, Half.TOP);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_X1_BOT) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.WEST, Half.BOTTOM);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_X1_TOP) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.WEST, Half.TOP);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_Z0_BOT) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.SOUTH, Half.BOTTOM);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_Z0_TOP) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.SOUTH, Half.TOP);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_Z1_BOT) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.NORTH, Half.BOTTOM);
                    return glasspainelblockstate;
                }
                else if (packedIndex == HALF_Z1_TOP) {
                    BlockState glasspainelblockstate = trapdoorState(glasspainel,Direction.NORTH, Half.TOP);
                    return glasspainelblockstate;
                }
            }
        // Reached by unmatched bytes, such as three scattered bits like 0b10000011, and by shapes
        // whose candidate is null.
        return null;
        }


    /**
     * Sets every horizontal side to LOW or NONE and the post to false. The wall properties are
     * taken from VersionUtilsClient, not BlockStateProperties.
     */
    private static BlockState wallState(BlockState wall, boolean N, boolean S, boolean E, boolean W) {
        BlockState wallblockstate = wall.setValue(VersionUtilsClient.WALL_NORTH, N ? WallSide.LOW : WallSide.NONE)
                .setValue(VersionUtilsClient.WALL_SOUTH, S ? WallSide.LOW : WallSide.NONE)
                .setValue(VersionUtilsClient.WALL_EAST,  E ? WallSide.LOW : WallSide.NONE)
                .setValue(VersionUtilsClient.WALL_WEST,  W ? WallSide.LOW : WallSide.NONE)
                .setValue(VersionUtilsClient.WALL_UP, false);
        return wallblockstate;
    }

    /**
     * Sets the four pane connection booleans; each call touches a different property, so their
     * order does not matter.
     */
    private static BlockState paneState(BlockState pane, boolean N, boolean S, boolean E, boolean W) {
        BlockState paneblockstate = pane.setValue(BlockStateProperties.NORTH, N)
                .setValue(BlockStateProperties.SOUTH, S)
                .setValue(BlockStateProperties.EAST,  E)
                .setValue(BlockStateProperties.WEST,  W);
        return paneblockstate;
    }

    /**
     * Always opens the trapdoor; facing and half decide where it sits within the cell.
     */
    private static BlockState trapdoorState(BlockState trapdoor, Direction facing, Half half) {
        BlockState trapdoorblockstate = trapdoor.setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.HALF, half)
                .setValue(BlockStateProperties.OPEN, true);
        return trapdoorblockstate;
    }
    }
