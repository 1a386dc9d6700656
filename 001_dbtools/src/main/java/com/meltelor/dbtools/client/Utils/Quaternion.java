/*
 * A rotation built from yaw, pitch and roll angles in degrees, about the fixed world axes, that
 * turns vectors. The tree tool rotates its gizmo offsets around the trunk base with it.
 */
package com.meltelor.dbtools.client.Utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public class Quaternion {
    private final Quaterniond rotation;

    private Quaternion(Quaterniond rotation) {
        this.rotation = rotation;
    }

    /**
     * Yaw turns about the world Y axis, pitch about X and roll about Z, right-handed. A vector is
     * rolled first, then pitched, then yawed, each about the world axis, so yaw always turns the
     * result around the vertical.
     */
    public static Quaternion fromEulerGlobal(double yawDeg, double pitchDeg, double rollDeg) {
        return new Quaternion(new Quaterniond()
                .rotateY(Math.toRadians(yawDeg))
                .rotateX(Math.toRadians(pitchDeg))
                .rotateZ(Math.toRadians(rollDeg)));
    }

    public class_243 rotate(class_243 vector) {
        Vector3d rotated = this.rotation.transform(new Vector3d(vector.field_1352, vector.field_1351, vector.field_1350));
        return new class_243(rotated.x, rotated.y, rotated.z);
    }
}
