// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtShort.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
    class_2516(short value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeShort(value.shortValue());
    }
}
