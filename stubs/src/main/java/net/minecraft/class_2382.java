// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Vec3i: an integer position; ordered by y, then z, then x as in the game.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
    public static final class_2382 field_11176 = new class_2382(0, 0, 0);
    protected int x, y, z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    /** Squared distance to another position. */
    public double method_10262(class_2382 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public int method_30558(class_2350.class_2351 axis) {
        return axis.method_10173(x, y, z);
    }

    public String method_23854() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public int compareTo(class_2382 o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
