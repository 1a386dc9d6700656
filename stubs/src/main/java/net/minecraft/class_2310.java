// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// HorizontalConnectingBlock: fences and panes, with their four side booleans.
package net.minecraft;

import java.util.List;

public class class_2310 extends class_2248 {
    public static final class_2746 field_10905 = class_2741.field_12489;
    public static final class_2746 field_10907 = class_2741.field_12487;
    public static final class_2746 field_10904 = class_2741.field_12540;
    public static final class_2746 field_10903 = class_2741.field_12527;

    class_2310(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
