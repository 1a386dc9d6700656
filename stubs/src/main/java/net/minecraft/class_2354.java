// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// FenceBlock.
package net.minecraft;

import java.util.List;

public class class_2354 extends class_2310 {
    class_2354(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
