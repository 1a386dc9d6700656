// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// ClientPlayerEntity.
package net.minecraft;

public class class_746 extends class_1657 {
    /** The player starts standing on the ground (y=64) at the origin, looking south. */
    public class_746() {
        standinLook(0.5, 64 + 1.62, 0.5, 0f, 0f);
    }

    /** Puts the player's eye at (x, y, z) looking at yaw and pitch (degrees); the camera follows. */
    public class_746 standinLook(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y - method_5751();
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        return this;
    }
}
