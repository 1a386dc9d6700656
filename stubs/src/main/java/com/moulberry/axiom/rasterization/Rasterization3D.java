// Stand-in for Axiom: holds only what the mod calls.
// Voxel line walks (dda, ddaPartial) and the shared solid-shape rasterizer the shape classes use.
package com.moulberry.axiom.rasterization;

import net.minecraft.class_243;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public class Rasterization3D {

    @FunctionalInterface
    public interface BlockCallback {
        void accept(int x, int y, int z);
    }

    @FunctionalInterface
    public interface PartialBlockCallback {
        void accept(int x, int y, int z, float partial);
    }

    /** Every voxel the segment from..to passes through, in order, each once. */
    public static void dda(class_243 from, class_243 to, BlockCallback callback) {
        walk(from.field_1352, from.field_1351, from.field_1350, to.field_1352, to.field_1351, to.field_1350,
                (x, y, z, t) -> callback.accept(x, y, z));
    }

    /** As dda, with the fraction (0..1) of the segment at which the walk enters each voxel. */
    public static void ddaPartial(Vector3d from, Vector3d to, PartialBlockCallback callback) {
        walk(from.x, from.y, from.z, to.x, to.y, to.z, callback);
    }

    // Amanatides-Woo walk through the unit grid.
    private static void walk(double x0, double y0, double z0, double x1, double y1, double z1, PartialBlockCallback cb) {
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        int ex = (int) Math.floor(x1), ey = (int) Math.floor(y1), ez = (int) Math.floor(z1);
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double tmx = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 - x0 : x0 - x) * tdx);
        double tmy = sy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 - y0 : y0 - y) * tdy);
        double tmz = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 - z0 : z0 - z) * tdz);
        double t = 0;
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        cb.accept(x, y, z, 0f);
        for (int i = 0; i < steps; i++) {
            if (tmx <= tmy && tmx <= tmz) {
                t = tmx; x += sx; tmx += tdx;
            } else if (tmy <= tmz) {
                t = tmy; y += sy; tmy += tdy;
            } else {
                t = tmz; z += sz; tmz += tdz;
            }
            cb.accept(x, y, z, (float) Math.min(1, t));
        }
    }

    /** Inside test in the shape's own frame: offsets in blocks from the shape's centre. */
    @FunctionalInterface
    interface LocalTest {
        boolean test(double x, double y, double z);
    }

    /**
     * Rasterizes a solid given by an inside test. The shape is centred on the block pos (for an even
     * size without centreEven, on the corner above it), is sizeX x sizeY x sizeZ blocks, is turned by
     * rotation (null: none), leaves out cells whose own-frame y offset is below cutBelow, and with
     * hollow keeps only the cells with a neighbour (own frame; flat: in its x/z plane only) outside.
     */
    static void shape(int px, int py, int pz, float sizeX, float sizeY, float sizeZ, boolean hollow, boolean flat,
                      boolean centreEven, float cutBelow, Quaternionf rotation, LocalTest test, BlockCallback out) {
        if (!(sizeX > 0 && sizeY > 0 && sizeZ > 0)) return;
        double cx = px + 0.5 + offset(sizeX, centreEven), cy = py + 0.5 + offset(sizeY, centreEven), cz = pz + 0.5 + offset(sizeZ, centreEven);
        Quaternionf inverse = rotation == null ? new Quaternionf() : new Quaternionf(rotation).conjugate();
        Quaternionf forward = rotation == null ? new Quaternionf() : new Quaternionf(rotation);
        LocalTest inside = (x, y, z) -> y >= cutBelow && test.test(x, y, z);
        // Box of the turned shape: sum of the turned half extents per world axis.
        double hx = sizeX / 2.0, hy = sizeY / 2.0, hz = sizeZ / 2.0;
        Vector3d ax = forward.transform(new Vector3d(hx, 0, 0)), ay = forward.transform(new Vector3d(0, hy, 0)),
                az = forward.transform(new Vector3d(0, 0, hz));
        double bx = Math.abs(ax.x) + Math.abs(ay.x) + Math.abs(az.x) + 1;
        double by = Math.abs(ax.y) + Math.abs(ay.y) + Math.abs(az.y) + 1;
        double bz = Math.abs(ax.z) + Math.abs(ay.z) + Math.abs(az.z) + 1;
        Vector3d v = new Vector3d();
        for (int x = (int) Math.floor(cx - bx); x <= (int) Math.ceil(cx + bx); x++) {
            for (int y = (int) Math.floor(cy - by); y <= (int) Math.ceil(cy + by); y++) {
                for (int z = (int) Math.floor(cz - bz); z <= (int) Math.ceil(cz + bz); z++) {
                    inverse.transform(v.set(x + 0.5 - cx, y + 0.5 - cy, z + 0.5 - cz));
                    if (!inside.test(v.x, v.y, v.z)) continue;
                    if (hollow && inside.test(v.x + 1, v.y, v.z) && inside.test(v.x - 1, v.y, v.z)
                            && inside.test(v.x, v.y, v.z + 1) && inside.test(v.x, v.y, v.z - 1)
                            && (flat || (inside.test(v.x, v.y + 1, v.z) && inside.test(v.x, v.y - 1, v.z)))) {
                        continue;
                    }
                    out.accept(x, y, z);
                }
            }
        }
    }

    /** An even size without centreEven is centred on a block corner, half a block off the centre. */
    private static double offset(float size, boolean centreEven) {
        return !centreEven && Math.round(size) % 2 == 0 ? 0.5 : 0.0;
    }

    static final double EPSILON = 1e-6;
}
