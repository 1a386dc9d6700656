/*
 * Rasterizes a dome: the upper half of an ellipsoid whose equator lies on the bottom face of the
 * base block. sizeX and sizeZ are the dome's diameters and sizeY its height, so it spans the
 * layers base.y .. base.y + sizeY - 1. Horizontally it is centred as Axiom's shape rasterizers
 * centre a shape on a block: an even diameter without centreEven is centred on the block corner,
 * so the dome lines up with a cylinder or tube of the same diameter drawn at the same x and z.
 * hollow keeps only the shell (cells with an outside neighbour sideways or above), leaving the
 * base open, as a roof needs. Layers below base.y + cutBelow are left out. rotation (null: none)
 * turns the dome about the centre of its base.
 */
package com.meltelor.dbtools.client.PrototypeTool.Rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.joml.Quaternionf;
import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public class HalfSphereRasterization {

    private static final double EPSILON = 1e-6;

    public static void sphere(ChunkedBlockRegion region, class_2680 state, class_2338 base, float sizeX, float sizeY, float sizeZ,
                              boolean hollow, boolean centreEven, int cutBelow, Quaternionf rotation) {
        if (!(sizeX > 0 && sizeY > 0 && sizeZ > 0)) return;
        double rx = sizeX / 2.0, ry = sizeY, rz = sizeZ / 2.0;
        double cx = base.method_10263() + 0.5 + evenOffset(sizeX, centreEven);
        double cy = base.method_10264();
        double cz = base.method_10260() + 0.5 + evenOffset(sizeZ, centreEven);
        Quaternionf inverse = rotation == null ? null : new Quaternionf(rotation).conjugate();
        Vector3d v = new Vector3d();
        // Offsets from the base centre, in the dome's own frame.
        Inside inside = (x, y, z) -> {
            if (inverse != null) {
                inverse.transform(v.set(x, y, z));
                x = v.x; y = v.y; z = v.z;
            }
            return y >= cutBelow && (x * x) / (rx * rx) + (y * y) / (ry * ry) + (z * z) / (rz * rz) <= 1 + EPSILON;
        };
        // A turned dome fits in a cube as large as its largest radius around the base centre.
        double reach = Math.max(ry, Math.max(rx, rz)) + 1;
        double bx = inverse == null ? rx + 1 : reach, bz = inverse == null ? rz + 1 : reach;
        int fromY = inverse == null ? (int) Math.floor(cy) : (int) Math.floor(cy - reach);
        fill(region, state, hollow, inside, cx, cy, cz, bx, fromY, (int) Math.ceil(cy + reach), bz);
    }

    /**
     * Adds every cell between the bounds whose centre is inside; hollow keeps only the cells with a
     * side or the top open (the bottom stays open, as a roof needs).
     */
    static void fill(ChunkedBlockRegion region, class_2680 state, boolean hollow, Inside inside,
                     double cx, double cy, double cz, double bx, int fromY, int toY, double bz) {
        for (int x = (int) Math.floor(cx - bx); x <= (int) Math.ceil(cx + bx); x++) {
            for (int y = fromY; y <= toY; y++) {
                for (int z = (int) Math.floor(cz - bz); z <= (int) Math.ceil(cz + bz); z++) {
                    double lx = x + 0.5 - cx, ly = y + 0.5 - cy, lz = z + 0.5 - cz;
                    if (!inside.test(lx, ly, lz)) continue;
                    if (hollow && inside.test(lx + 1, ly, lz) && inside.test(lx - 1, ly, lz) && inside.test(lx, ly, lz + 1)
                            && inside.test(lx, ly, lz - 1) && inside.test(lx, ly + 1, lz)) {
                        continue;
                    }
                    region.addBlock(x, y, z, state);
                }
            }
        }
    }

    @FunctionalInterface
    interface Inside {
        boolean test(double x, double y, double z);
    }

    /**
     * Half a block toward the corner for an even size without centreEven, as Axiom's rasterizers do.
     */
    static double evenOffset(float size, boolean centreEven) {
        return !centreEven && Math.round(size) % 2 == 0 ? 0.5 : 0.0;
    }
}
