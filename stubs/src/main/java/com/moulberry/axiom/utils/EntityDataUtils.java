// Stand-in for Axiom (com.moulberry.axiom.utils.EntityDataUtils): holds only what the mod calls.
package com.moulberry.axiom.utils;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

public class EntityDataUtils {
    /** Moves the entity tag's "Pos" by the offset, and those of its passengers ("Passengers") too. */
    public static void offsetEntityRecursive(class_2487 tag, class_243 offset) {
        class_2499 pos = tag.method_10554("Pos", 6);
        if (pos.size() == 3) {
            double[] by = {offset.field_1352, offset.field_1351, offset.field_1350};
            class_2487 moved = new class_2487();
            for (int i = 0; i < 3; i++) {
                moved.method_10549("v", ((class_2489) pos.get(i)).method_10697() + by[i]);
                pos.set(i, moved.method_10580("v"));
            }
        }
        for (class_2520 passenger : tag.method_10554("Passengers", 10)) {
            offsetEntityRecursive((class_2487) passenger, offset);
        }
    }
}
