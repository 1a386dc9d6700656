/*
 * Turns one part of a tree (trunk, branch, twig, root or a conical or palm leaf) into blocks.
 * calculateTree samples the curve through the part's gizmos as LineShapeUtil computes it for the
 * curve type, about once per block, and fills a tube along it in block slot 0 (full). The radius
 * runs linearly from one gizmo's TreePointConfig radius to the next, and shape picks the
 * cross-section: 0 circular, 1 multi-lobed foil, 2 four twisted splines, 3 a flat palm frond as
 * wide as the radius and depth thick. With stairs and slabs the tube is built at twice the size
 * and smooth turns it back into full (slot 0), stair (1), slab (2) and wall (3) blocks.
 */
package com.meltelor.dbtools.client.TreeTool;

import com.meltelor.dbtools.client.Utils.LineShapeUtil;
import com.meltelor.dbtools.client.Utils.Smoothing.RegionSmoother;
import com.meltelor.dbtools.client.Utils.Smoothing.SmoothingConfig;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.rasterization.Rasterization3D;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.path.PathRasterizer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public class TreeBlockCalculation {

    /**
     * Returns a new region. slack is the sag of a catenary curve and treeTool the tool the tree
     * belongs to; LineShapeUtil computes no catenary and the tube needs nothing from the tool, so
     * neither changes the result. twistRotations (full turns over the whole curve) applies to
     * shapes 1 and 2, lobeCount to shape 1 and depth to shape 3. Every cell the curve passes
     * through is filled, so a radius of 0 still gives a line of blocks. The blocks go in as they
     * are; no mask applies, as for the leaf spheres.
     */
    public static ChunkedBlockRegion calculateTree(List<Gizmo> gizmos, int curveType, int slack, TreeTool treeTool,
                                                   boolean useStairsAndSlabs, List<TreePointConfig> pointConfigs,
                                                   List<CustomBlockState> blocks, int shape, float depth,
                                                   float twistRotations, int lobeCount) {
        ChunkedBlockRegion region = new ChunkedBlockRegion();
        // At double size every position, radius and depth is doubled; block p's centre p + 0.5
        // becomes 2p + 1.
        int scale = useStairsAndSlabs ? 2 : 1;
        ChunkedBlockRegion target = useStairsAndSlabs ? new ChunkedBlockRegion() : region;
        class_2680 block = blocks.get(0).getVanillaState();

        List<class_2338> points = new ArrayList<>();
        float[] radii = new float[gizmos.size()];
        double length = 0;
        for (int i = 0; i < gizmos.size(); i++) {
            class_2338 pos = gizmos.get(i).getTargetPosition().method_35830(scale);
            if (i > 0) length += Math.sqrt(pos.method_10262(points.get(i - 1)));
            points.add(pos);
            radii[i] = pointConfigs.get(i).radius[0] * scale;
        }

        MaskElement mask = new ConstantMaskElement(true);
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        // The straight control polygon is never shorter than the curve, so one sample per block
        // of it leaves no gaps between consecutive sample positions.
        int steps = Math.max(1, (int) Math.ceil(length));
        Vector3d last = null;
        float lastT = 0;
        for (int i = 0; i <= steps && !points.isEmpty(); i++) {
            float t = (float) i / steps;
            class_2338 sample = LineShapeUtil.getCurvePoint(curveType, points, t).pos();
            Vector3d pos = new Vector3d(sample.method_10263() + 0.5 * scale, sample.method_10264() + 0.5 * scale, sample.method_10260() + 0.5 * scale);
            // Consecutive samples in the same cell are merged; a piece needs a direction.
            if (last != null && !pos.equals(last)) {
                // Each piece is about one block long and takes the mean of its end radii. Its
                // path fraction runs from lastT to t, which keeps the twist continuous.
                float radius = (radiusAt(radii, lastT) + radiusAt(radii, t)) / 2;
                PathRasterizer rasterizer = switch (shape) {
                    case 1 -> new MultiLobedFoilPathRasterizer.ConstantRadius(radius, twistRotations, lobeCount, block);
                    // Four strands of half the radius, half the radius off the spine, reach the
                    // radius at their outer edge.
                    case 2 -> new FourSplinePathRasterizer.ConstantRadius(radius, radius / 2, radius / 2, twistRotations, block);
                    case 3 -> new Section(radius, depth * scale, block);
                    default -> new Section(radius, -1, block);
                };
                rasterizer.rasterize(target, mask, maskContext, last, pos, 0, lastT, t - lastT);
                if (shape == 1 || shape == 2) {
                    new Section(0, -1, block).rasterize(target, mask, maskContext, last, pos, 0, lastT, t - lastT);
                }
            }
            if (last == null || !pos.equals(last)) {
                last = pos;
                lastT = t;
            }
        }

        if (useStairsAndSlabs) {
            smooth(target, region, blocks);
        } else {
            region.dirtyAll();
        }
        return region;
    }

    /**
     * Writes the blocks smoothed from source2x, a region at twice the size, into target: slot 0 of
     * blocks gives the full blocks, slot 1 the stairs, slot 2 the slabs and slot 3 the walls.
     */
    public static void smooth(ChunkedBlockRegion source2x, ChunkedBlockRegion target, List<CustomBlockState> blocks) {
        RegionSmoother.smooth(source2x, target, SmoothingConfig.builder(List.of(blocks.get(0).getVanillaState()))
                .stairs(List.of(blocks.get(1).getVanillaState()))
                .slabs(List.of(blocks.get(2).getVanillaState()))
                .walls(List.of(blocks.get(3).getVanillaState()))
                .build());
    }

    /**
     * Radius at path fraction t: t = 0.75 over three points lies halfway between the second and
     * third point's radius.
     */
    private static float radiusAt(float[] radii, float t) {
        if (radii.length == 1) return radii[0];
        float f = t * (radii.length - 1);
        int index = Math.min((int) f, radii.length - 2);
        return radii[index] + (radii[index + 1] - radii[index]) * (f - index);
    }

    /**
     * Circular (depth < 0) or frond cross-section along one straight piece. At each step of the
     * piece the circle keeps the cells whose centre lies within radius of the interpolated spine
     * point, a ball, so bends and ends are round. The frond keeps the cells of a flat band: within
     * radius of the spine point along the piece's horizontal side vector, within depth / 2 along
     * its up vector (the right/up frame the foil and spline rasterizers use) and within one block
     * along the piece, which still joins steps up to a cell diagonal apart. The step's own cell is
     * always kept.
     */
    @Environment(EnvType.CLIENT)
    private record Section(float radius, float depth, class_2680 block) implements PathRasterizer {
        @Override
        public void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext, Vector3d from, Vector3d to, int index, float minPartial, float partialLength) {
            Vector3d direction = new Vector3d(to).sub(from).normalize();
            // Y is the reference axis unless the piece runs nearly vertical, then X.
            Vector3d right = (Math.abs(direction.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0)).cross(direction).normalize();
            Vector3d up = new Vector3d(direction).cross(right).normalize();
            int bigRadius = (int) Math.max(this.radius, this.depth) + 1;
            Rasterization3D.ddaPartial(from, to, (x, y, z, f) -> {
                double targetX = from.x * (1.0 - f) + to.x * f;
                double targetY = from.y * (1.0 - f) + to.y * f;
                double targetZ = from.z * (1.0 - f) + to.z * f;
                for (int dx = -bigRadius; dx <= bigRadius; dx++) {
                    for (int dy = -bigRadius; dy <= bigRadius; dy++) {
                        for (int dz = -bigRadius; dz <= bigRadius; dz++) {
                            double relX = (x + dx + 0.5) - targetX;
                            double relY = (y + dy + 0.5) - targetY;
                            double relZ = (z + dz + 0.5) - targetZ;
                            boolean inside;
                            if (this.depth < 0) {
                                inside = relX * relX + relY * relY + relZ * relZ <= this.radius * this.radius;
                            } else {
                                inside = Math.abs(relX * right.x + relY * right.y + relZ * right.z) <= this.radius
                                        && Math.abs(relX * up.x + relY * up.y + relZ * up.z) <= this.depth / 2
                                        && Math.abs(relX * direction.x + relY * direction.y + relZ * direction.z) <= 1;
                            }
                            if (inside || (dx == 0 && dy == 0 && dz == 0)) {
                                maskContext.setPosition(x + dx, y + dy, z + dz);
                                if (destinationMask.test(maskContext)) {
                                    chunkedBlockRegion.addBlockWithoutDirty(x + dx, y + dy, z + dz, this.block);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
