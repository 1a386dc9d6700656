// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// VertexFormat, with its draw modes (class_5596).
package net.minecraft;

public class class_293 {
    class_293() {
    }

    public enum class_5596 {
        field_27377
    }
}
