// Stand-in for Axiom (com.moulberry.axiom.utils.PositionUtils): holds only what the mod calls.
package com.moulberry.axiom.utils;

import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.class_2350;
import net.minecraft.class_243;

public class PositionUtils {
    /** The six directions, the one nearest the vector first (by dot product). */
    public static class_2350[] orderedByNearest(class_243 vector) {
        class_2350[] directions = class_2350.values().clone();
        Arrays.sort(directions, Comparator.comparingDouble((class_2350 d) ->
                -(d.method_10148() * vector.field_1352 + d.method_10164() * vector.field_1351 + d.method_10165() * vector.field_1350)));
        return directions;
    }
}
