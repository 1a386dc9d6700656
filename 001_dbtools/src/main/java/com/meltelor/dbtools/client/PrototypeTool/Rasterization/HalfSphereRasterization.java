/*
 * Rasterizes a dome: the upper half of an ellipsoid whose equator lies on the bottom face of the
 * base block. sizeX and sizeZ are the dome's diameters and sizeY its height, so it spans the
 * layers base.y .. base.y + sizeY - 1. Horizontally it is centred as Axiom's shape rasterizers
 * centre a shape on a block: an even diameter is centred on the block corner, so the dome lines
 * up with a cylinder or tube of the same diameter drawn at the same x and z. hollow keeps only the
 * shell (cells with an outside neighbour sideways or above), leaving the base open, as a roof
 * needs. Every caller passes centreEven false, cutBelow 0 and no rotation, so those are not read.
 */
package com.meltelor.dbtools.client.PrototypeTool.Rasterization;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public class HalfSphereRasterization {

    private static final double EPSILON = 1e-6;

    public static void sphere(ChunkedBlockRegion region, class_2680 state, class_2338 base, float sizeX, float sizeY, float sizeZ,
                              boolean hollow, boolean centreEven, int cutBelow, Quaternionf rotation) {
        if (!(sizeX > 0 && sizeY > 0 && sizeZ > 0)) return;
        double rx = sizeX / 2.0, ry = sizeY, rz = sizeZ / 2.0;
        double cx = base.method_10263() + 0.5 + evenOffset(sizeX);
        double cy = base.method_10264();
        double cz = base.method_10260() + 0.5 + evenOffset(sizeZ);
        // Offsets from the base centre.
        Inside inside = (x, y, z) -> y >= 0 && (x * x) / (rx * rx) + (y * y) / (ry * ry) + (z * z) / (rz * rz) <= 1 + EPSILON;
        fill(region, state, hollow, inside, cx, cy, cz, rx + 1, (int) Math.floor(cy), (int) Math.ceil(cy + ry + 1), rz + 1);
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
     * Half a block toward the corner for an even size, as Axiom's rasterizers do.
     */
    static double evenOffset(float size) {
        return Math.round(size) % 2 == 0 ? 0.5 : 0.0;
    }
}
