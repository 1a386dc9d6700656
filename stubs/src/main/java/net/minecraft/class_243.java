// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Vec3d: an immutable double vector.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** The centre of a block. */
    public static class_243 method_24953(class_2382 v) {
        return new class_243(v.method_10263() + 0.5, v.method_10264() + 0.5, v.method_10260() + 0.5);
    }

    public static class_243 method_24954(class_2382 v) {
        return new class_243(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1019(class_243 o) {
        return method_1031(o.field_1352, o.field_1351, o.field_1350);
    }

    public class_243 method_1020(class_243 o) {
        return method_1031(-o.field_1352, -o.field_1351, -o.field_1350);
    }

    public class_243 method_1021(double f) {
        return new class_243(field_1352 * f, field_1351 * f, field_1350 * f);
    }

    public class_243 method_18805(double fx, double fy, double fz) {
        return new class_243(field_1352 * fx, field_1351 * fy, field_1350 * fz);
    }

    public double method_1026(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    public double method_1027() {
        return method_1026(this);
    }

    public double method_1033() {
        return Math.sqrt(method_1027());
    }

    /** Normalised; a vector shorter than 1e-5 gives zero, as in the game. */
    public class_243 method_1029() {
        double len = method_1033();
        return len < 1.0E-5 ? field_1353 : method_1021(1 / len);
    }

    public double method_1025(class_243 o) {
        return method_1020(o).method_1027();
    }

    public double method_1022(class_243 o) {
        return Math.sqrt(method_1025(o));
    }

    public class_243 method_35590(class_243 to, double t) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * t, field_1351 + (to.field_1351 - field_1351) * t,
                field_1350 + (to.field_1350 - field_1350) * t);
    }

    public double method_18043(class_2350.class_2351 axis) {
        return axis == class_2350.class_2351.field_11048 ? field_1352 : axis == class_2350.class_2351.field_11052 ? field_1351 : field_1350;
    }

    public class_243 method_38499(class_2350.class_2351 axis, double v) {
        return new class_243(axis == class_2350.class_2351.field_11048 ? v : field_1352,
                axis == class_2350.class_2351.field_11052 ? v : field_1351, axis == class_2350.class_2351.field_11051 ? v : field_1350);
    }

    @Override
    public boolean equals(Object o) {
        // Compares components with ==, where the game uses Double.compare, so here 0.0 and -0.0
        // count as equal and a NaN component never matches.
        return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
