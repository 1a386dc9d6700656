// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Entity: position (feet), yaw and pitch in degrees.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    protected double x, y, z;
    protected float yaw, pitch;
    private final UUID uuid = UUID.nameUUIDFromBytes(getClass().getName().getBytes());

    public double method_23317() { return x; }
    public double method_23321() { return z; }

    public double method_5751() {
        return 0;
    }

    /** Eye position. */
    public class_243 method_5836(float tickDelta) {
        return new class_243(x, y + method_5751(), z);
    }

    /** Unit look vector from pitch and yaw, as the game computes it. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public int method_31477() { return (int) Math.floor(x); }
    public int method_31478() { return (int) Math.floor(y); }
    public int method_31479() { return (int) Math.floor(z); }

    public boolean method_31481() {
        return false;
    }

    public class_1299 method_5864() {
        return new class_1299(true);
    }

    public UUID method_5667() {
        return uuid;
    }

    /** In water: the block at the feet holds water. */
    public boolean method_5799() {
        return fluidAtFeet(class_3486.field_15517);
    }

    public boolean method_5771() {
        return fluidAtFeet(class_3486.field_15518);
    }

    private boolean fluidAtFeet(class_6862<class_3611> tag) {
        class_638 world = class_310.method_1551().field_1687;
        return world != null && world.method_8320(method_24515()).method_26227().method_15767(tag);
    }
}
