// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtElement: a tag of the game's binary NBT format.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    /** The tag type id (1 byte ... 12 long array). */
    byte method_10711();

    /** Writes the payload (without type and name). */
    void method_10713(DataOutput out) throws IOException;

    class_2520 method_10707();

    default String method_10714() {
        return toString();
    }
}
