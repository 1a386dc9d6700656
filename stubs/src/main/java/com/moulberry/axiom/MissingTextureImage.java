// Stand-in for Axiom (com.moulberry.axiom.MissingTextureImage): holds only what the mod calls.
// The texture shown where an image is missing: a 16x16 magenta and black checkerboard.
package com.moulberry.axiom;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

public class MissingTextureImage {
    private static class_1043 texture;

    public static class_1043 getDynamicTexture() {
        if (texture == null) {
            class_1011 image = new class_1011(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) image.method_4305(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
            }
            texture = new class_1043(image);
        }
        return texture;
    }
}
