// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BlockView: anything blocks can be read from.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);
}
