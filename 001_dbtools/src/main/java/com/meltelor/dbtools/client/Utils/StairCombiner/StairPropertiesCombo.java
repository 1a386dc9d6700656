/*
 * Pairs two StairProperties to form the key of StairCombiner's lookup map.
 */
package com.meltelor.dbtools.client.Utils.StairCombiner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * <p>Used for {@link StairCombiner} for easier management between the two.</p>
 * <p>This is just a container for saving two different Bidirectional sets of {@link StairProperties}</p>
 * <p>This is only used for comparison in a {@link java.util.Map} to find the result.</p>
 * @param stair1 Properties of the first StairBlock to be compared
 * @param stair2 Properties of the second StairBlock to be compared
 */
@Environment(EnvType.CLIENT)
public record StairPropertiesCombo(StairProperties stair1, StairProperties stair2) {
  /**
   * Equality is ordered: (a, b) equals (b, a) only when a equals b, which is why
   * StairCombiner.combine looks up both orders; hashCode stays the generated component-based one.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof StairPropertiesCombo t)) return false;
    return stair1.equals(t.stair1) && stair2.equals(t.stair2);
  }
}
