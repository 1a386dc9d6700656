// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtDouble.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
    class_2489(double value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeDouble(value.doubleValue());
    }
}
