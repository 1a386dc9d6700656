// Stand-in for Axiom (com.moulberry.axiom.render.Shapes): holds only what the mod calls.
// Writes lines into a vertex consumer as a line list (two vertices per line).
package com.moulberry.axiom.render;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

public class Shapes {
    public static void line(class_4588 consumer, float r, float g, float b, float x1, float y1, float z1, float x2, float y2, float z2) {
        consumer.method_22912(x1, y1, z1).method_22915(r, g, b, 1.0f);
        consumer.method_22912(x2, y2, z2).method_22915(r, g, b, 1.0f);
    }

    /** The twelve edges of a box. */
    public static void lineBox(class_4587 poseStack, class_4588 consumer, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                               float r, float g, float b, float a, float r2, float g2, float b2, float lineWidth) {
        float[] xs = {minX, maxX}, ys = {minY, maxY}, zs = {minZ, maxZ};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(consumer, r, g, b, minX, ys[i], zs[j], maxX, ys[i], zs[j]);
                line(consumer, r, g, b, xs[i], minY, zs[j], xs[i], maxY, zs[j]);
                line(consumer, r, g, b, xs[i], ys[j], minZ, xs[i], ys[j], maxZ);
            }
        }
    }
}
