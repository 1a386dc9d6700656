/*
 * Line drawing for the tools' overlays: updateLineBuffer refills a tool's AxiomVertexData with the
 * lines a callback writes into a fresh line buffer, and addLine writes one coloured line into such
 * a buffer, transformed by a pose, with the line's direction as the normal of both ends.
 */
package com.meltelor.dbtools.client.Utils;

import com.moulberry.axiom.render.AxiomVertexData;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
public class LineRenderUtil {

    /**
     * The callback writes into a buffer of line vertices; what it wrote replaces the vertex data's
     * previous contents, and a callback that writes nothing leaves it empty.
     */
    public static void updateLineBuffer(AxiomVertexData vertexData, Consumer<class_4588> lines) {
        class_287 builder = class_289.method_1348().method_60827(class_293.class_5596.field_27377, class_290.field_29337);
        lines.accept(builder);
        vertexData.update(builder.method_60794());
    }

    /**
     * Two vertices, from (x1, y1, z1) to (x2, y2, z2), both in colour (r, g, b, a) with the unit
     * direction of the line as normal; a zero-length line gets a zero normal.
     */
    public static void addLine(class_4588 buffer, class_4587.class_4665 pose, float x1, float y1, float z1,
                               float x2, float y2, float z2, float r, float g, float b, float a) {
        float nx = x2 - x1;
        float ny = y2 - y1;
        float nz = z2 - z1;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0) {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        buffer.method_56824(pose, x1, y1, z1).method_22915(r, g, b, a).method_60831(pose, nx, ny, nz);
        buffer.method_56824(pose, x2, y2, z2).method_22915(r, g, b, a).method_60831(pose, nx, ny, nz);
    }
}
