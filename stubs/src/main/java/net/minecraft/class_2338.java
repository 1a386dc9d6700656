// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BlockPos: an immutable block position; class_2339 is its mutable form.
package net.minecraft;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 v) {
        this(v.method_10263(), v.method_10264(), v.method_10260());
    }

    /** Packs a position into a long as the game does (x 26 bits, z 26 bits, y 12 bits). */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Every offset here makes a new object, even a zero one, where the game returns the same
     * position; compare positions with equals, not ==.
     */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10081(class_2382 v) {
        return method_10069(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public class_2338 method_10059(class_2382 v) {
        return method_10069(-v.method_10263(), -v.method_10264(), -v.method_10260());
    }

    public class_2338 method_10086(int n) {
        return method_10069(0, n, 0);
    }

    public class_2338 method_10093(class_2350 d) {
        return method_10069(d.method_10148(), d.method_10164(), d.method_10165());
    }

    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }

    public class_2338 method_30513(class_2350.class_2351 axis, int n) {
        return method_10069(axis == class_2350.class_2351.field_11048 ? n : 0,
                axis == class_2350.class_2351.field_11052 ? n : 0, axis == class_2350.class_2351.field_11051 ? n : 0);
    }

    public class_2338 method_35830(int n) {
        return new class_2338(x * n, y * n, z * n);
    }

    public class_2338 method_33096(int newY) {
        return new class_2338(x, newY, z);
    }

    /**
     * Always a new copy here; the game's immutable BlockPos returns itself, and only its mutable
     * form copies.
     */
    public class_2338 method_10062() {
        return new class_2338(x, y, z);
    }

    /** BlockPos.Mutable. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_33097(int x) { this.x = x; return this; }
        public class_2339 method_33098(int y) { this.y = y; return this; }
        public class_2339 method_33099(int z) { this.z = z; return this; }
    }
}
