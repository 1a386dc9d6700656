// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Direction (down, up, north, south, west, east) with its axis and rotation helpers; class_2351 is Axis.
package net.minecraft;

public enum class_2350 {
    field_11033("down", 0, -1, 0), field_11036("up", 0, 1, 0), field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1), field_11039("west", -1, 0, 0), field_11034("east", 1, 0, 0);

    private final String name;
    private final int dx, dy, dz;

    class_2350(String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10148() { return dx; }
    public int method_10164() { return dy; }
    public int method_10165() { return dz; }

    public String method_10151() {
        return name;
    }

    public class_2351 method_10166() {
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    public class_2350 method_10153() {
        return method_10156(-dx, -dy, -dz);
    }

    /** Turns a horizontal direction 90 degrees clockwise seen from above (north to east). */
    public class_2350 method_10170() {
        if (dy != 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return method_10156(-dz, 0, dx);
    }

    public class_2350 method_10160() {
        if (dy != 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return method_10156(dz, 0, -dx);
    }

    /** The direction with that unit offset, or null. */
    public static class_2350 method_10156(int x, int y, int z) {
        for (class_2350 d : values()) if (d.dx == x && d.dy == y && d.dz == z) return d;
        return null;
    }

    static class_2350 byName(String name) {
        for (class_2350 d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum class_2351 {
        field_11048("x"), field_11052("y"), field_11051("z");

        public static final class_2351[] field_23780 = values();
        private final String name;

        class_2351(String name) {
            this.name = name;
        }

        public int method_10173(int x, int y, int z) {
            return this == field_11048 ? x : this == field_11052 ? y : z;
        }

        public boolean method_10179() {
            return this != field_11052;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
