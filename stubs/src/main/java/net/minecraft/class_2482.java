// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// SlabBlock.
package net.minecraft;

import java.util.List;

public class class_2482 extends class_2248 {
    public static final class_2754<class_2771> field_11501 = class_2741.field_12485;
    public static final class_2746 field_11502 = class_2741.field_12508;

    class_2482(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
