// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// FluidBlock (water, lava).
package net.minecraft;

import java.util.List;

public class class_2404 extends class_2248 {
    class_2404(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        super(id, properties, defaults);
    }
}
