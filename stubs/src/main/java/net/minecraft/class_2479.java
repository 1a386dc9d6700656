// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtByteArray.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    public byte[] method_10521() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 7;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (byte v : value) out.writeByte(v);
    }

    @Override
    public class_2520 method_10707() {
        return new class_2479(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2479 a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints as Arrays.toString gives it, not in the game's SNBT form with a B; prefix and B
        // suffixes.
        return Arrays.toString(value);
    }
}
