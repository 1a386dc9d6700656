// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtIntArray.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class class_2495 implements class_2520 {
    private final int[] value;

    public class_2495(int[] value) {
        this.value = value;
    }

    public int[] method_10588() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 11;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public class_2520 method_10707() {
        return new class_2495(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 a && Arrays.equals(a.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints as Arrays.toString gives it, not in the game's SNBT form with an I; prefix.
        return Arrays.toString(value);
    }
}
