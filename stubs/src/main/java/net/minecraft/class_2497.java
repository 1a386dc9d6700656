// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtInt.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2497 extends class_2514 {
    class_2497(int value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.intValue());
    }
}
