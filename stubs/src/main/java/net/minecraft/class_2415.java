// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BlockMirror: field_11300 (left-right) swaps north and south, field_11301 (front-back) swaps east and west.
package net.minecraft;

public enum class_2415 {
    field_11302, field_11300, field_11301;

    public class_2350 method_10343(class_2350 d) {
        if (this == field_11300 && d.method_10166() == class_2350.class_2351.field_11051) return d.method_10153();
        if (this == field_11301 && d.method_10166() == class_2350.class_2351.field_11048) return d.method_10153();
        return d;
    }
}
