// Stand-in for Axiom (com.moulberry.axiom.utils.DynamicTextureSupplier): holds only what the mod calls.
// Makes a texture of an image the first time it is asked for.
package com.moulberry.axiom.utils;

import java.util.function.Supplier;
import net.minecraft.class_1011;
import net.minecraft.class_1043;

public class DynamicTextureSupplier implements Supplier<class_1043>, AutoCloseable {
    private final class_1011 image;
    private class_1043 texture;

    public DynamicTextureSupplier(class_1011 image) {
        this.image = image;
    }

    @Override
    public class_1043 get() {
        if (this.texture == null) this.texture = new class_1043(this.image);
        return this.texture;
    }

    @Override
    public void close() {
        if (this.texture != null) this.texture.close();
        this.texture = null;
    }
}
