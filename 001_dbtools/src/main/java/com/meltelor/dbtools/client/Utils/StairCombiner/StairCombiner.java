/*
 * Merges two stair states into one stair state through a fixed lookup table, and returns the
 * associated full block's state when the pair has no merge. The static initializer fills
 * combinationMap through add, one row per ordered pair of direction and shape. combine reads both
 * states' properties, looks the pair up in both orders, and applies the direction and shape it
 * finds onto the existing state. The map is written only during class initialization and is only
 * read after that.
 */
package com.meltelor.dbtools.client.Utils.StairCombiner;

import com.moulberry.axiom.block_maps.HDVoxelMap;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2778;

/**
 * <p>Combines two stair states into one stair state, or into the full block if they don't combine.</p>
 */
@Environment(EnvType.CLIENT)
public class StairCombiner {
  /**
   * Keys are ordered pairs (existing, paste); a null value marks a listed pair with no stair
   * result, and combine treats it the same as a missing key.
   */
  private static final Map<StairPropertiesCombo, StairProperties> combinationMap = new HashMap<>();

  /**
   * A null resultShape stores a null value and ignores resultDirection; adding the same key twice
   * would keep the later row.
   */
  private static void add(class_2350 existingDirection, class_2778 existingShape, class_2350 pasteDirection, class_2778 pasteShape, class_2350 resultDirection, class_2778 resultShape) {
    StairProperties stair1 = new StairProperties(existingDirection,existingShape);
    StairProperties stair2 = new StairProperties(pasteDirection,pasteShape);
    StairProperties result = null;
    if (resultShape !=null) {
      result = new StairProperties(resultDirection,resultShape);
    }
    combinationMap.put(new StairPropertiesCombo(stair1, stair2), result);
  }
  static {
    // The 48 rows form four groups of 12, one per existing direction (field_11035, field_11039,
    // field_11043, field_11034), each with four paste directions times three paste shapes; the
    // existing shape is always field_12710, so pairs where neither stair has that shape have no
    // entry and become a full block.
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11035, class_2778.field_12708,class_2350.field_11035,class_2778.field_12710);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11039, class_2778.field_12708,class_2350.field_11035,class_2778.field_12710);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11043, class_2778.field_12708,class_2350.field_11039,class_2778.field_12712);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11034, class_2778.field_12708,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11035, class_2778.field_12710,class_2350.field_11035,class_2778.field_12710);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11039, class_2778.field_12710,class_2350.field_11039,class_2778.field_12712);
    // The pairs field_11035 with field_11043 and field_11039 with field_11034, both in shape
    // field_12710, have a null result here and in their own groups.
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11043, class_2778.field_12710,null,null);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11034, class_2778.field_12710,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11035, class_2778.field_12712,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11039, class_2778.field_12712,class_2350.field_11039,class_2778.field_12712);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11043, class_2778.field_12712,null,null);
    add(class_2350.field_11035,class_2778.field_12710,class_2350.field_11034, class_2778.field_12712,null,null);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11039, class_2778.field_12708,class_2350.field_11039,class_2778.field_12710);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11043, class_2778.field_12708,class_2350.field_11039,class_2778.field_12710);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11034, class_2778.field_12708,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11035, class_2778.field_12708,class_2350.field_11039,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11039, class_2778.field_12710,class_2350.field_11039,class_2778.field_12710);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11043, class_2778.field_12710,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11034, class_2778.field_12710,null,null);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11035, class_2778.field_12710,class_2350.field_11039,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11039, class_2778.field_12712,class_2350.field_11039,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11043, class_2778.field_12712,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11034, class_2778.field_12712,null,null);
    add(class_2350.field_11039,class_2778.field_12710,class_2350.field_11035, class_2778.field_12712,null,null);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11043, class_2778.field_12708,class_2350.field_11043,class_2778.field_12710);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11034, class_2778.field_12708,class_2350.field_11043,class_2778.field_12710);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11035, class_2778.field_12708,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11039, class_2778.field_12708,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11043, class_2778.field_12710,class_2350.field_11043,class_2778.field_12710);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11034, class_2778.field_12710,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11035, class_2778.field_12710,null,null);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11039, class_2778.field_12710,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11043, class_2778.field_12712,class_2350.field_11043,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11034, class_2778.field_12712,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11035, class_2778.field_12712,null,null);
    add(class_2350.field_11043,class_2778.field_12710,class_2350.field_11039, class_2778.field_12712,null,null);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11034, class_2778.field_12708,class_2350.field_11034,class_2778.field_12710);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11035, class_2778.field_12708,class_2350.field_11034,class_2778.field_12710);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11039, class_2778.field_12708,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11043, class_2778.field_12708,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11034, class_2778.field_12710,class_2350.field_11034,class_2778.field_12710);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11035, class_2778.field_12710,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11039, class_2778.field_12710,null,null);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11043, class_2778.field_12710,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11034, class_2778.field_12712,class_2350.field_11034,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11035, class_2778.field_12712,class_2350.field_11035,class_2778.field_12712);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11039, class_2778.field_12712,null,null);
    add(class_2350.field_11034,class_2778.field_12710,class_2350.field_11043, class_2778.field_12712,null,null);
  }
  public static class_2680 combine(class_2680 existingState, class_2680 pasteState) {
    // field_11571 supplies the direction and field_11565 the shape, in the StairProperties
    // component order; no other property of either state is compared.
    StairProperties stair1 = new StairProperties(existingState.method_11654(class_2510.field_11571),existingState.method_11654(class_2510.field_11565));
    StairProperties stair2 = new StairProperties(pasteState.method_11654(class_2510.field_11571),pasteState.method_11654(class_2510.field_11565));

    // getOrDefault with null can't tell a missing key from a stored null, so both lead to the
    // swapped lookup; for example, existing field_11039/field_12708 with paste
    // field_11035/field_12710 misses in forward order, and the swapped key matches the row that
    // gives field_11035/field_12710.
    StairProperties resultStairProperties = combinationMap.getOrDefault(new StairPropertiesCombo(stair1, stair2), null);
    if (resultStairProperties == null) resultStairProperties = combinationMap.getOrDefault(new StairPropertiesCombo(stair2, stair1), null);

    // The result is built on existingState, so its block and its other properties carry over; for
    // example, field_11035/field_12710 with paste field_11043/field_12708 becomes
    // field_11039/field_12712. When both lookups give null, the state from method_9564 of the full
    // block that HDVoxelMap associates with the existing block is returned.
    return resultStairProperties != null
        ? existingState.method_11657(class_2510.field_11571, resultStairProperties.direction()).method_11657(class_2510.field_11565, resultStairProperties.shape())
        : HDVoxelMap.getAssociatedBlocks(existingState.method_26204()).full().method_9564();
  }
}
