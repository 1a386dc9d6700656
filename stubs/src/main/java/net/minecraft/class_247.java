// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BooleanBiFunction: how two shapes' cells are combined.
package net.minecraft;

public interface class_247 {
    /** True where the first shape has a cell and the second has not. */
    class_247 field_16893 = (a, b) -> a && !b;

    boolean method_1071(boolean a, boolean b);
}
