// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtLong.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2503 extends class_2514 {
    class_2503(long value) {
        super(value);
    }

    @Override
    public byte method_10711() {
        return 4;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeLong(value.longValue());
    }
}
