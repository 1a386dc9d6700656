/*
 * Rasterizes one path segment as four round strands twisted around the segment's spine, in two
 * variants. For each DDA step the spine point is interpolated between from and to. A right/up
 * frame perpendicular to the segment is rotated by a twist angle that grows with the path
 * fraction, and four strand centres are offset along plus and minus rotated right and up. Around
 * each centre a ball of cells is tested against the destination mask before being added to the
 * region. ConstantRadius uses fixed sizes; DynamicRadius blends them per control point through an
 * easing.
 */
package com.meltelor.dbtools.client.TreeTool;

import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.rasterization.Rasterization3D;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.path.PathRasterizer;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

import org.joml.Vector3d;

@Environment(EnvType.CLIENT)
public class FourSplinePathRasterizer {

    /**
     * Fixed-size variant: the strand ball radius, the offset from the spine and the full turns
     * over the path stay the same at every step.
     */
    @Environment(EnvType.CLIENT)
    public record ConstantRadius(
            float mainRadius,
            float splineRadius,
            float offsetDistance,
            float twistRotations,
            class_2680 constantBlock
    ) implements PathRasterizer {

        @Override
        public void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext, Vector3d from, Vector3d to, int index, float minPartial, float partialLength) {
            Rasterization3D.ddaPartial(from, to, (x, y, z, f) -> {
                // Maps the step fraction f within this segment to a fraction of the whole path;
                // minPartial 0.5, partialLength 0.25 and f 0.5 give 0.625.
                float partial = minPartial + partialLength * f;

                // twistRotations counts full turns over the whole path: 2 turns at partial 0.25
                // gives 2 * 0.25 * 2π = π, so opposite strands have swapped sides.
                float currentTwist = (float) (this.twistRotations * partial * 2.0 * Math.PI);


                // Interpolated from/to positions
                double targetX = from.x * (1.0 - f) + to.x * f;
                double targetY = from.y * (1.0 - f) + to.y * f;
                double targetZ = from.z * (1.0 - f) + to.z * f;


                // Forward vector
                Vector3d direction = new Vector3d(to).sub(from).normalize();

                // Precompute right and up vectors
                Vector3d right = calculatePerpendicularVector(direction);
                // For a direction of (1,0,0), right is (0,0,-1) and up = direction × right =
                // (0,1,0), so a level segment keeps up pointing at world up.
                Vector3d up = new Vector3d(direction).cross(right).normalize();

                // The pair below rotates the right/up frame by the twist angle within the
                // cross-section plane; at π/2, rotatedRight becomes -up and rotatedUp becomes
                // right, and at 0 both equal the unrotated vectors.
                double cos = Math.cos(currentTwist);
                double sin = Math.sin(currentTwist);

                // rotation parameters
                Vector3d rotatedRight = new Vector3d(right.x * cos - up.x * sin, right.y * cos - up.y * sin, right.z * cos - up.z * sin);
                Vector3d rotatedUp = new Vector3d(right.x * sin + up.x * cos, right.y * sin + up.y * cos, right.z * sin + up.z * cos);

                // Four strand centres at 90° steps around the spine, each offsetDistance from it;
                // the labels name frame axes, not world axes.
                Vector3d[] offsets = {
                        new Vector3d(rotatedRight).mul(this.offsetDistance), // +X
                        new Vector3d(rotatedUp).mul(this.offsetDistance),    // +Y
                        new Vector3d(rotatedRight).mul(-this.offsetDistance),// -X
                        new Vector3d(rotatedUp).mul(-this.offsetDistance)    // -Y
                };

                // Half-width of the scan cube: splineRadius 2.5 gives (int)2.5 + 1 = 3, a 7x7x7
                // cube per strand, with one extra cell of margin for the fractional centre.
                int bigRadius = (int) this.splineRadius + 1;
                for (Vector3d offset : offsets) {
                    double splineCenterX = targetX + offset.x;
                    double splineCenterY = targetY + offset.y;
                    double splineCenterZ = targetZ + offset.z;


                    // Loop through a cube around the spline center
                    for (int dx = -bigRadius; dx <= bigRadius; dx++) {
                        for (int dy = -bigRadius; dy <= bigRadius; dy++) {
                            for (int dz = -bigRadius; dz <= bigRadius; dz++) {
                                // The centre is floored, so for a negative centre such as
                                // -3.7 the cube is built around -4.
                                int px = (int) Math.floor(splineCenterX) + dx;
                                int py = (int) Math.floor(splineCenterY) + dy;
                                int pz = (int) Math.floor(splineCenterZ) + dz;

                                // Check if position is inside the sphere
                                double distX = (px + 0.5) - splineCenterX;
                                double distY = (py + 0.5) - splineCenterY;
                                double distZ = (pz + 0.5) - splineCenterZ;
                                double distance = Math.sqrt(distX * distX + distY * distY + distZ * distZ);

                                // The distance is taken from the cell centre (+0.5), so a cell is
                                // kept when its centre lies within splineRadius of the strand
                                // centre.
                                if (distance <= this.splineRadius) {
                                    // The mask is tested only for cells inside the ball, and the
                                    // shared maskContext must be repositioned before each test.
                                    maskContext.setPosition(px, py, pz);
                                    if (destinationMask.test(maskContext)) {
                                        // Add the block to the region
                                        chunkedBlockRegion.addBlockWithoutDirty(px, py, pz, this.constantBlock);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        /*
         * Calculate a vector perpendicular to the given direction vector
         */
        private Vector3d calculatePerpendicularVector(Vector3d direction) {
            // Straight up, (0,1,0), takes the X branch: (1,0,0) × (0,1,0) = (0,0,1). A level
            // segment takes the Y branch. Either way the result is a unit vector perpendicular to
            // direction.
            Vector3d perpendicular;

            // Check if the direction vector is not too close to the Y-axis to avoid parallel cross products
            if (Math.abs(direction.y) < 0.9) {
                // Use Y-axis as reference if direction is not Y-aligned
                perpendicular = new Vector3d(0, 1, 0).cross(direction).normalize();
            } else {
                // Use X-axis if direction is Y-aligned to avoid zero vector
                perpendicular = new Vector3d(1, 0, 0).cross(direction).normalize();
            }

            return perpendicular;
        }
    }

    /**
     * Variable-size variant. For control point index i, each size blends from entry i to entry i+1
     * along the segment, so every size array needs at least index + 2 entries and easings at least
     * index + 1.
     */
    @Environment(EnvType.CLIENT)
    public record DynamicRadius(
            FloatUnaryOperator[] easings,
            float[] mainRadii,
            float[] splineRadii,
            float[] offsetDistances,
            float twistRotations,
            class_2680 constantBlock
    ) implements PathRasterizer {

        @Override
        public void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext, Vector3d from, Vector3d to, int index, float minPartial, float partialLength) {
            Rasterization3D.ddaPartial(from, to, (x, y, z, f) -> {
                float partial = minPartial + partialLength * f;
                // The easing reshapes the fraction before it drives the sizes and the twist, so
                // here the twist follows the eased value, unlike ConstantRadius; splineRadii {3,
                // 1} at an eased 0.5 gives a radius of 2.
                partial = this.easings[index].apply(partial);

                // Calculate the real spline radius
                float realSplineRadius = this.splineRadii[index] * (1.0f - partial) + this.splineRadii[index + 1] * partial;

                // Calculate the real offset distance
                float realOffsetDistance = this.offsetDistances[index] * (1.0f - partial) + this.offsetDistances[index + 1] * partial;

                // Calculate the current twist angle based on the partial position
                float currentTwist = (float) (this.twistRotations * partial * 2.0 * Math.PI);

                // Interpolated from/to positions
                double targetX = from.x * (1.0 - f) + to.x * f;
                double targetY = from.y * (1.0 - f) + to.y * f;
                double targetZ = from.z * (1.0 - f) + to.z * f;


                // Forward vector
                Vector3d direction = new Vector3d(to).sub(from).normalize();

                // Precompute right and up vectors
                Vector3d right = calculatePerpendicularVector(direction);
                Vector3d up = new Vector3d(direction).cross(right).normalize();

                double cos = Math.cos(currentTwist);
                double sin = Math.sin(currentTwist);

                // rotation parameters
                Vector3d rotatedRight = new Vector3d(right.x * cos - up.x * sin, right.y * cos - up.y * sin, right.z * cos - up.z * sin);
                Vector3d rotatedUp = new Vector3d(right.x * sin + up.x * cos, right.y * sin + up.y * cos, right.z * sin + up.z * cos);

                Vector3d[] offsets = {
                        new Vector3d(rotatedRight).mul(realOffsetDistance), // +X
                        new Vector3d(rotatedUp).mul(realOffsetDistance),    // +Y
                        new Vector3d(rotatedRight).mul(-realOffsetDistance), // -X
                        new Vector3d(rotatedUp).mul(-realOffsetDistance)    // -Y
                };

                // Loop through each offset to generate one of the four splines
                int bigRadius = (int) realSplineRadius + 1;
                // The scan half-width follows the blended radius, so the cube grows and shrinks
                // along the segment; a radius of 1.0 gives 2, a 5x5x5 cube.
                for (Vector3d offset : offsets) {
                    double splineCenterX = targetX + offset.x;
                    double splineCenterY = targetY + offset.y;
                    double splineCenterZ = targetZ + offset.z;


                    // Loop through a cube around the spline center to fill the spline
                    for (int dx = -bigRadius; dx <= bigRadius; dx++) {
                        for (int dy = -bigRadius; dy <= bigRadius; dy++) {
                            for (int dz = -bigRadius; dz <= bigRadius; dz++) {
                                int px = (int) Math.floor(splineCenterX) + dx;
                                int py = (int) Math.floor(splineCenterY) + dy;
                                int pz = (int) Math.floor(splineCenterZ) + dz;

                                // Check if position is inside the sphere
                                double distX = (px + 0.5) - splineCenterX;
                                double distY = (py + 0.5) - splineCenterY;
                                double distZ = (pz + 0.5) - splineCenterZ;
                                double distance = Math.sqrt(distX * distX + distY * distY + distZ * distZ);

                                // Same ball test as ConstantRadius, but against the blended radius
                                // for this step.
                                if (distance <= realSplineRadius) {
                                    maskContext.setPosition(px, py, pz);
                                    if (destinationMask.test(maskContext)) {
                                        // Add the block to the region
                                        chunkedBlockRegion.addBlockWithoutDirty(px, py, pz, this.constantBlock);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        /*
         * Calculate a vector perpendicular to the given direction vector
         */
        private Vector3d calculatePerpendicularVector(Vector3d direction) {
            // Same reference-axis choice as in ConstantRadius; a segment with |direction.y| of
            // exactly 0.9 already takes the X branch.
            Vector3d perpendicular;

            // Check if the direction vector is not too close to the Y-axis to avoid parallel cross products
            if (Math.abs(direction.y) < 0.9) {
                // Use Y-axis as reference if direction is not Y-aligned
                perpendicular = new Vector3d(0, 1, 0).cross(direction).normalize();
            } else {
                // Use X-axis if direction is Y-aligned to avoid zero vector
                perpendicular = new Vector3d(1, 0, 0).cross(direction).normalize();
            }

            return perpendicular;
        }
    }
}
