// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// WallBlock.
package net.minecraft;

import java.util.List;

public class class_2544 extends class_2248 {
    public static final class_2746 field_11717 = class_2741.field_12519;
    /**
     * These side properties are made here; the game's WallBlock takes them from the shared
     * Properties holder.
     */
    public static final class_2754<class_4778> field_22156 = class_2754.method_11850("east", class_4778.class);
    public static final class_2754<class_4778> field_22157 = class_2754.method_11850("north", class_4778.class);
    public static final class_2754<class_4778> field_22158 = class_2754.method_11850("south", class_4778.class);
    public static final class_2754<class_4778> field_22159 = class_2754.method_11850("west", class_4778.class);

    class_2544(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
