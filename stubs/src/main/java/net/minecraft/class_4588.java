// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// VertexConsumer: takes vertices; the pose forms transform them first. Nothing is drawn.
package net.minecraft;

import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_22915(float red, float green, float blue, float alpha);

    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f v = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(v.x, v.y, v.z);
    }

    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f n = pose.normal.transform(x, y, z, new Vector3f());
        return method_22914(n.x, n.y, n.z);
    }
}
