// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// StairsBlock.
package net.minecraft;

import java.util.List;

public class class_2510 extends class_2248 {
    public static final class_2754<class_2350> field_11571 = class_2741.field_12481;
    public static final class_2754<class_2760> field_11572 = class_2741.field_12518;
    public static final class_2754<class_2778> field_11565 = class_2741.field_12503;

    class_2510(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
