/*
 * Turns a 2x2x2 occupancy bitmask into a block state, and lists which masks a given set of
 * SmoothingShape values can produce. patternsFor builds the list of masks to request for the
 * enabled shapes. createFromVoxel222 maps one mask to a state by testing, in order, for empty,
 * full, a full bottom layer, a full top layer and the four half-planes. It hands the work to
 * flatLayer, sideways and the trapdoor helpers. A missing block variant and a mask outside these
 * families both end in a null result, and the class keeps no mutable state.
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import com.meltelor.dbtools.client.Utils.VersionUtilsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_2482;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_2778;
import net.minecraft.class_4778;

/**
 * Maps a 2x2x2 occupancy bitmask (low nibble: top layer, high nibble: bottom layer) onto a
 * concrete block state: a full block, a stair, a slab, a wall / pane or a trapdoor.
 */
@Environment(EnvType.CLIENT)
public class VoxelClassifier {
  /**
   * A layer counts as full when (mask & BOTTOM) == BOTTOM, or the same with TOP;
   * createFromVoxel222 uses these two tests to choose between the bottom-layer and top-layer
   * branches.
   */
  private static final int BOTTOM = 0b11110000;
  private static final int TOP = 0b00001111;
  /**
   * Each plane mask sets the same two bits in both nibbles, so it is a vertical half of the cube;
   * PLANE_X0 and PLANE_X1 are complements (204 and 51), as are PLANE_Z0 and PLANE_Z1 (170 and 85).
   */
  private static final int PLANE_X0 = 0b11001100;
  private static final int PLANE_X1 = 0b00110011;
  private static final int PLANE_Z0 = 0b10101010;
  private static final int PLANE_Z1 = 0b01010101;

  private static final int[] BASE_PATTERNS = {0, 255};
  private static final int[] SLAB_PATTERNS = {BOTTOM, TOP};
  /**
   * Every mask with one full layer and one, two or three bits in the other layer is listed, except
   * the diagonal pairs (249, 246, 159, 111), which createFromVoxel222 rejects: 2 layers times 12
   * gives 24 entries.
   */
  private static final int[] STAIR_PATTERNS = {248, 244, 242, 241, 252, 250, 245, 243, 247, 251, 253, 254, 143, 79, 47, 31, 207, 175, 95, 63, 127, 191, 223, 239};
  private static final int[] WALL_PATTERNS = {PLANE_X0, PLANE_X1, PLANE_Z0, PLANE_Z1};

  /**
   * The set of classification patterns to request for {@code shapes} — the
   * concatenation of the base patterns plus, for each {@link SmoothingShape}
   * present, the corresponding slab/stair/wall patterns. An empty set yields
   * only the base full/empty patterns.
   */
  public static int[] patternsFor(Set<SmoothingShape> shapes) {
    // Trapdoors stand in for both the slab layers and the wall planes, so they unlock both pattern sets.
    boolean trapdoors = shapes.contains(SmoothingShape.TRAPDOOR);
    // Parts are always appended in the fixed order base, slab, stair, wall, so the Set's iteration
    // order doesn't affect the output; each group is added at most once, so TRAPDOOR with SLAB or
    // WALL adds no duplicates, and {TRAPDOOR} gives {0, 255, 240, 15, 204, 51, 170, 85}.
    List<int[]> parts = new ArrayList<>();
    parts.add(BASE_PATTERNS);
    if (shapes.contains(SmoothingShape.SLAB) || trapdoors) parts.add(SLAB_PATTERNS);
    if (shapes.contains(SmoothingShape.STAIR)) parts.add(STAIR_PATTERNS);
    if (shapes.contains(SmoothingShape.WALL) || trapdoors) parts.add(WALL_PATTERNS);

    // Two passes: the first sums the part lengths to size the array exactly, the second copies
    // each part at a running offset, so {STAIR} yields 2 + 24 = 26 entries.
    int length = 0;
    for (int[] p : parts) length += p.length;
    int[] result = new int[length];
    int offset = 0;
    for (int[] p : parts) {
      System.arraycopy(p, 0, result, offset, p.length);
      offset += p.length;
    }
    return result;
  }

  /**
   * @param classification the 3D smoothing result to classify
   * @param fullBlock the full (solid) version of the placed block
   * @param stairBlock the stair version of the placed block, or null if unavailable
   * @param slabBlock the slab version of the placed block, or null if unavailable
   * @param wallBlock the wall version of the placed block, or null if unavailable
   * @param trapdoorBlock the trapdoor version of the placed block, or null if unavailable
   * @param preferTrapdoors when true, the sub-block (slab-layer / wall-plane) patterns use a
   *     trapdoor instead of a slab / wall (stair patterns are unaffected)
   * @return the block state to place, or null if the classification didn't match
   *     any of the available block variants
   */
  public static class_2680 createFromVoxel222(
      int classification, class_2680 fullBlock, class_2680 stairBlock, class_2680 slabBlock,
      class_2680 wallBlock, class_2680 trapdoorBlock, boolean preferTrapdoors
  ) {
    if (classification == 0) return null; // Empty

    if (classification == 255) {
      return fullBlock; // Full block
    }

    // A full bottom layer becomes a bottom-layer slab or trapdoor when the top is empty, or
    // otherwise a stair with half field_12617; count is never 4 here because 255 has already
    // returned.
    if ((classification & BOTTOM) == BOTTOM) {
      int top = classification & TOP;
      int count = Integer.bitCount(top);

      if (count == 0) {
        return flatLayer(slabBlock, trapdoorBlock, preferTrapdoors, class_2771.field_12681, class_2760.field_12617);
      }

      // Without a stair variant the partial-top cases fall through, and neither the TOP test nor
      // the plane switch can match a mask whose bottom nibble is full, so they end in null.
      if (stairBlock != null) {
        if (count == 1) {
          // Single top - outer corner
          class_2350 direction;
          // The single set bit picks the facing; for example, 241 (top 0b0001) gives field_11035
          // with shape field_12708.
          if ((top & 0b0001) != 0) {
            direction = class_2350.field_11035;
          } else if ((top & 0b0010) != 0) {
            direction = class_2350.field_11034;
          } else if ((top & 0b0100) != 0) {
            direction = class_2350.field_11039;
          } else {
            direction = class_2350.field_11043;
          }

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12617)
              .method_11657(class_2741.field_12503, class_2778.field_12708)
              .method_11657(class_2741.field_12481, direction);
        }

        if (count == 2) {
          // Two tops - straight stair, diagonal pairs have no match
          class_2350 direction1 = null;
          // Only the four adjacent pairs map: bits 1+2 give field_11034, 1+4 give field_11035, 8+2
          // give field_11043 and 8+4 give field_11039; 1+8 and 2+4 leave direction1 null and
          // return null without trying any later branch.
          if ((top & 0b0001) != 0) {
            if ((top & 0b0010) != 0) {
              direction1 = class_2350.field_11034;
            } else if ((top & 0b0100) != 0) {
              direction1 = class_2350.field_11035;
            }
          } else if ((top & 0b1000) != 0) {
            if ((top & 0b0010) != 0) {
              direction1 = class_2350.field_11043;
            } else if ((top & 0b0100) != 0) {
              direction1 = class_2350.field_11039;
            }
          }
          if (direction1 == null) return null; // No match

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12617)
              .method_11657(class_2741.field_12503, class_2778.field_12710)
              .method_11657(class_2741.field_12481, direction1);
        }

        if (count == 3) {
          // Three tops - inner corner
          class_2350 direction1 = (top & 0b0001) == 0 ? class_2350.field_11043
              : (top & 0b0010) == 0 ? class_2350.field_11039
              : (top & 0b0100) == 0 ? class_2350.field_11034
              : class_2350.field_11035;

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12617)
              .method_11657(class_2741.field_12503, class_2778.field_12712)
              .method_11657(class_2741.field_12481, direction1);
        }
      }
    }

    // Mirrors the bottom branch, using the high nibble and half field_12619, with 0b0001_0000 in
    // the role of 0b0001; so 31 gives field_11035 with field_12708, and 239 gives field_11043 with
    // field_12712.
    if ((classification & TOP) == TOP) {
      int bottom = classification & BOTTOM;
      int count = Integer.bitCount(bottom);

      if (count == 0) {
        return flatLayer(slabBlock, trapdoorBlock, preferTrapdoors, class_2771.field_12679, class_2760.field_12619);
      }

      if (stairBlock != null) {
        if (count == 1) {
          // Single bottom - outer corner
          class_2350 direction1 = (bottom & 0b0001_0000) != 0 ? class_2350.field_11035
              : (bottom & 0b0010_0000) != 0 ? class_2350.field_11034
              : (bottom & 0b0100_0000) != 0 ? class_2350.field_11039
              : class_2350.field_11043;

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12619)
              .method_11657(class_2741.field_12503, class_2778.field_12708)
              .method_11657(class_2741.field_12481, direction1);
        }

        if (count == 2) {
          // Two bottoms - straight stair, diagonal pairs have no match
          class_2350 direction1 = null;
          if ((bottom & 0b0001_0000) != 0) {
            if ((bottom & 0b0010_0000) != 0) {
              direction1 = class_2350.field_11034;
            } else if ((bottom & 0b0100_0000) != 0) {
              direction1 = class_2350.field_11035;
            }
          } else if ((bottom & 0b1000_0000) != 0) {
            if ((bottom & 0b0010_0000) != 0) {
              direction1 = class_2350.field_11043;
            } else if ((bottom & 0b0100_0000) != 0) {
              direction1 = class_2350.field_11039;
            }
          }

          if (direction1 == null) return null;

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12619)
              .method_11657(class_2741.field_12503, class_2778.field_12710)
              .method_11657(class_2741.field_12481, direction1);
        }

        if (count == 3) {
          // Three bottoms - inner corner
          class_2350 direction1 = (bottom & 0b0001_0000) == 0 ? class_2350.field_11043
              : (bottom & 0b0010_0000) == 0 ? class_2350.field_11039
              : (bottom & 0b0100_0000) == 0 ? class_2350.field_11034
              : class_2350.field_11035;

          return stairBlock
              .method_11657(class_2741.field_12518, class_2760.field_12619)
              .method_11657(class_2741.field_12503, class_2778.field_12712)
              .method_11657(class_2741.field_12481, direction1);
        }
      }
    }

    // Only the four exact plane masks get a facing; any other mixed mask, such as a single voxel
    // (1) or three bottom voxels, returns null.
    class_2350 facing;
    switch (classification) {
      case PLANE_X0: facing = class_2350.field_11034; break;  // X planes
      case PLANE_X1: facing = class_2350.field_11039; break;
      case PLANE_Z0: facing = class_2350.field_11035; break; // Z planes
      case PLANE_Z1: facing = class_2350.field_11043; break;
      default: facing = null;
    }

    if (facing != null) {
      // With trapdoors preferred, the sub-block patterns map to an open trapdoor on that axis side.
      if (preferTrapdoors && trapdoorBlock != null) {
        return openTrapdoor(trapdoorBlock, facing);
      }
      // When trapdoors aren't preferred, a wall variant wins and the trapdoor is used only when
      // there is no wall variant.
      if (wallBlock != null) {
        // X planes are oriented along Z-axis (horizontal), Z planes along X-axis (vertical)
        boolean isHorizontal = classification == PLANE_X0 || classification == PLANE_X1;

        // PLANE_X0 and PLANE_X1 give the same wall state with north and south set, and the two Z
        // planes give east and west; only the trapdoor path tells the two sides apart, through
        // facing.
        return sideways(wallBlock, isHorizontal, isHorizontal, !isHorizontal, !isHorizontal);
      }
      if (trapdoorBlock != null) {
        return openTrapdoor(trapdoorBlock, facing);
      }
    }

    return null; // No matching block variant for the classification
  }

  /**
   * A flat (half-depth) layer: a bottom or top slab, or — when trapdoors are preferred — a
   * closed trapdoor on that layer's half. Falls back to the slab, then to the trapdoor.
   */
  private static class_2680 flatLayer(
      class_2680 slabBlock, class_2680 trapdoorBlock, boolean preferTrapdoors,
      class_2771 slabType, class_2760 trapdoorHalf
  ) {
    // The order is trapdoor when preferred, then slab with the given type, then trapdoor; so with
    // preferTrapdoors false and a null slab the result is still a trapdoor on the given half, and
    // it is null only when both variants are null.
    if (preferTrapdoors && trapdoorBlock != null) {
      return closedTrapdoor(trapdoorBlock, trapdoorHalf);
    }
    if (slabBlock != null) {
      return slabBlock.method_11657(class_2482.field_11501, slabType);
    }
    if (trapdoorBlock != null) {
      return closedTrapdoor(trapdoorBlock, trapdoorHalf);
    }
    return null;
  }

  private static class_2680 sideways(class_2680 block, boolean north, boolean south, boolean east, boolean west) {
    // The runtime type of the state's block chooses the property set: class_2544 instances get the
    // VersionUtilsClient wall properties, and every other block gets the four boolean side
    // properties of class_2741.
    if (block.method_26204() instanceof class_2544) {
      return wallBlock(block, north, south, east, west);
    } else {
      return wallPaneBlock(block, north, south, east, west);
    }
  }

  private static class_2680 wallBlock(class_2680 wallBlock, boolean north, boolean south, boolean east, boolean west) {
    // Each true side flag maps to field_22179 and each false one to field_22178, and WALL_UP is
    // always set false.
    return wallBlock
        .method_11657(VersionUtilsClient.WALL_NORTH, north ? class_4778.field_22179 : class_4778.field_22178)
        .method_11657(VersionUtilsClient.WALL_SOUTH, south ? class_4778.field_22179 : class_4778.field_22178)
        .method_11657(VersionUtilsClient.WALL_EAST, east ? class_4778.field_22179 : class_4778.field_22178)
        .method_11657(VersionUtilsClient.WALL_WEST, west ? class_4778.field_22179 : class_4778.field_22178)
        .method_11657(VersionUtilsClient.WALL_UP, false);
  }

  private static class_2680 wallPaneBlock(class_2680 paneBlock, boolean north, boolean south, boolean east, boolean west) {
    return paneBlock
        .method_11657(class_2741.field_12489, north)
        .method_11657(class_2741.field_12540, south)
        .method_11657(class_2741.field_12487, east)
        .method_11657(class_2741.field_12527, west);
  }

  /**
   * Facing is always field_11043 whatever the layer, so the two flat layers differ only by half;
   * field_12537 is false.
   */
  private static class_2680 closedTrapdoor(class_2680 trapdoorBlock, class_2760 half) {
    return trapdoorBlock
        .method_11657(class_2741.field_12481, class_2350.field_11043)
        .method_11657(class_2741.field_12518, half)
        .method_11657(class_2741.field_12537, false);
  }

  /**
   * Half is always field_12617 and field_12537 is true; facing comes from the plane switch in
   * createFromVoxel222.
   */
  private static class_2680 openTrapdoor(class_2680 trapdoorBlock, class_2350 facing) {
    return trapdoorBlock
        .method_11657(class_2741.field_12481, facing)
        .method_11657(class_2741.field_12518, class_2760.field_12617)
        .method_11657(class_2741.field_12537, true);
  }
}
