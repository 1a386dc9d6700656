// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtByte.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
    class_2481(byte value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeByte(value.byteValue());
    }
}
