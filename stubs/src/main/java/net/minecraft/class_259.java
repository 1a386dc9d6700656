// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// VoxelShapes: shape tests.
package net.minecraft;

public class class_259 {
    /** True when the function holds for some cell of the two shapes. */
    public static boolean method_1074(class_265 a, class_265 b, class_247 function) {
        for (int i = 0; i < 4096; i++) {
            if (function.method_1071(a.cells.get(i), b.cells.get(i))) return true;
        }
        return false;
    }
}
