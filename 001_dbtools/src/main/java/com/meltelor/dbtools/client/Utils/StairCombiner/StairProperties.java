/*
 * Holds one stair's direction and shape as the value type used for both the keys and the results
 * of StairCombiner's table.
 */
package com.meltelor.dbtools.client.Utils.StairCombiner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_2778;

/**
 * <p>Used for {@link StairCombiner} for easier management between the two.</p>
 * <p>This is just a container for saving the shape & direction of one block.</p>
 * @param direction The direction of where the StairBlock is going to look at
 * @param shape The shape the StairBlock shall have
 */
@Environment(EnvType.CLIENT)
public record StairProperties(class_2350 direction, class_2778 shape) {
  /**
   * Compares both components; equal records also share the generated component-based hashCode, so
   * HashMap lookups in StairCombiner match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof StairProperties t)) return false;
    return direction.equals(t.direction) && shape.equals(t.shape);
  }

}
