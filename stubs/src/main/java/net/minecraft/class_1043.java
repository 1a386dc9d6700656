// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NativeImageBackedTexture: an image with a texture id; nothing is uploaded.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_1043 implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final class_1011 image;
    private final int id = NEXT_ID.getAndIncrement();

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() {
        return image;
    }

    public int method_4624() {
        return id;
    }

    @Override
    public void close() {
    }
}
