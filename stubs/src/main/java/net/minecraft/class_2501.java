// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtLongArray.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2501 implements class_2520 {
    private final long[] value;

    public class_2501(long[] value) {
        this.value = value;
    }

    public long[] method_10615() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 12;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    @Override
    public class_2520 method_10707() {
        return new class_2501(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2501 a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints as Arrays.toString gives it, not in the game's SNBT form with an L; prefix and L
        // suffixes.
        return Arrays.toString(value);
    }
}
