// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BuiltBuffer: the vertices a buffer builder took (only their count is kept).
package net.minecraft;

public class class_9801 implements AutoCloseable {
    private final int vertexCount;

    class_9801(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int standinVertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}
