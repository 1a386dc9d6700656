// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BufferBuilder: counts the vertices written to it.
package net.minecraft;

public class class_287 implements class_4588 {
    private int vertices;

    class_287() {
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public class_4588 method_22915(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    /** Ends the buffer. */
    public class_9801 method_60794() {
        return new class_9801(vertices);
    }
}
