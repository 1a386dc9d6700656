// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtFloat.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2494 extends class_2514 {
    class_2494(float value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 5;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeFloat(value.floatValue());
    }
}
