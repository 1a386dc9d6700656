/*
 * Rasterizes a path segment as a twisted tube whose cross-section is a flower with lobeCount
 * petals. For each DDA step a box around the step's cell is scanned. Each cell is projected onto a
 * right/up plane perpendicular to the segment, centred on the interpolated spine point. A cell is
 * kept when its distance in that plane is within a radius that varies with its angle, and the
 * petal pattern rotates by a twist that grows along the path. ConstantRadius uses one radius;
 * DynamicRadius blends radii between control points through easings.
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
public class MultiLobedFoilPathRasterizer {

    /**
     * Fixed radius: at every step the petal tips reach radius and the valleys between petals reach
     * 0.15 × radius.
     */
    @Environment(EnvType.CLIENT)
    public record ConstantRadius(
            float radius,
            float twistRotations,
            int lobeCount,
            class_2680 constantBlock
    ) implements PathRasterizer {
        @Override
        public void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext, Vector3d from, Vector3d to, int index, float minPartial, float partialLength) {
            Rasterization3D.ddaPartial(from, to, (x, y, z, f) -> {
                // Path fraction as in FourSplinePathRasterizer: minPartial 0.25, partialLength 0.5
                // and f 0.5 give 0.5; the twist uses this raw value.
                float partial = minPartial + partialLength * f;

                // Use exact same twist calculation as FourSplinePathRasterizer
                float currentTwist = (float) (twistRotations * partial * 2.0 * Math.PI);

                // Interpolated from/to positions (same as FourSplinePathRasterizer)
                double targetX = from.x * (1.0 - f) + to.x * f;
                double targetY = from.y * (1.0 - f) + to.y * f;
                double targetZ = from.z * (1.0 - f) + to.z * f;

                // Forward vector
                Vector3d direction = new Vector3d(to).sub(from).normalize();

                // Precompute right and up vectors (same as FourSplinePathRasterizer but unrotated)
                Vector3d right = calculatePerpendicularVector(direction);
                // up completes the frame with direction and right, giving two unit axes
                // perpendicular to the segment.
                Vector3d up = new Vector3d(direction).cross(right).normalize();

                // Bounding box around the current path point
                int bigRadius = (int) radius + 1;

                // Scan the area around the spine center
                for (int dx = -bigRadius; dx <= bigRadius; dx++) {
                    for (int dy = -bigRadius; dy <= bigRadius; dy++) {
                        for (int dz = -bigRadius; dz <= bigRadius; dz++) {
                            // The box is centred on the DDA cell (x, y, z), while the distances
                            // below are taken from the interpolated spine point.
                            int px = x + dx;
                            int py = y + dy;
                            int pz = z + dz;

                            // Calculate relative position from the spine center
                            double relX = (px + 0.5) - targetX;
                            double relY = (py + 0.5) - targetY;
                            double relZ = (pz + 0.5) - targetZ;

                            // Project onto the cross-sectional plane
                            double rightDist = relX * right.x + relY * right.y + relZ * right.z;
                            // Dot products with right and up give the cell's cross-section
                            // coordinates. The along-path component is dropped, so any cell in the
                            // box whose projection fits is kept, even one ahead of or behind the
                            // point.
                            double upDist = relX * up.x + relY * up.y + relZ * up.z;

                            // Calculate angle and distance in cross-section
                            double angle = Math.atan2(upDist, rightDist) - currentTwist;
                            // Subtracting the twist rotates the petal pattern by currentTwist
                            // around the spine.
                            double distFromCenter = Math.sqrt(rightDist * rightDist + upDist * upDist);

                            // Tips reach baseRadius + lobeHeight = radius and valleys stay at
                            // baseRadius; radius 10 gives tips of 10 and valleys of 1.5.
                            float lobeHeight = radius * 0.85f;
                            float baseRadius = radius * 0.15f;

                            // cos⁴ of (lobeCount / 2)·angle repeats every 2π / lobeCount, giving
                            // lobeCount petals; with 4 they peak at 0, π/2, π and 3π/2. The fourth
                            // power keeps the value in [0, 1] and narrows the petals more than a
                            // plain cosine would. lobeCount 0 gives a round tube of the full
                            // radius.
                            double cosValue = Math.cos((lobeCount / 2.0) * angle);
                            double sharpValue = cosValue * cosValue * cosValue * cosValue;
                            float variableRadius = baseRadius + lobeHeight * (float) sharpValue;

                            // The mask is checked only for cells inside the shape, after
                            // maskContext is moved to that cell.
                            if (distFromCenter <= variableRadius) {
                                maskContext.setPosition(px, py, pz);
                                if (destinationMask.test(maskContext)) {
                                    chunkedBlockRegion.addBlockWithoutDirty(px, py, pz, constantBlock);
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
            // Each record keeps its own copy of this helper; all of them pick the reference axis
            // the same way.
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
     * Blended radius per control point: radii needs at least index + 2 entries and easings at
     * least index + 1.
     */
    @Environment(EnvType.CLIENT)
    public record DynamicRadius(
            FloatUnaryOperator[] easings,
            float[] radii,
            float twistRotations,
            int lobeCount,
            class_2680 constantBlock
    ) implements PathRasterizer {
        @Override
        public void rasterize(ChunkedBlockRegion chunkedBlockRegion, MaskElement destinationMask, MaskContext maskContext, Vector3d from, Vector3d to, int index, float minPartial, float partialLength) {
            Rasterization3D.ddaPartial(from, to, (x, y, z, f) -> {
                float partial = minPartial + partialLength * f;
                // The eased fraction drives both radius and twist; radii {4, 8} at an eased 0.25
                // gives 5.
                partial = this.easings[index].apply(partial);

                // Calculate the real radius interpolated between the two points
                float realRadius = this.radii[index] * (1.0f - partial) + this.radii[index + 1] * partial;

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

                // Search box around the current path point
                int bigRadius = (int) (realRadius * 1.15f) + 1;

                // Scan the area around the spine center
                for (int dx = -bigRadius; dx <= bigRadius; dx++) {
                    for (int dy = -bigRadius; dy <= bigRadius; dy++) {
                        for (int dz = -bigRadius; dz <= bigRadius; dz++) {
                            // The box half-width follows the blended radius: 5.0 gives (int)5.75 +
                            // 1 = 6, a 13-cell-wide box.
                            int px = x + dx;
                            int py = y + dy;
                            int pz = z + dz;

                            // Calculate relative position from the spine center
                            double relX = (px + 0.5) - targetX;
                            double relY = (py + 0.5) - targetY;
                            double relZ = (pz + 0.5) - targetZ;

                            // Project onto the cross-sectional plane
                            double rightDist = relX * right.x + relY * right.y + relZ * right.z;
                            double upDist = relX * up.x + relY * up.y + relZ * up.z;

                            // Calculate angle and distance in cross-section
                            double angle = Math.atan2(upDist, rightDist) - currentTwist;
                            double distFromCenter = Math.sqrt(rightDist * rightDist + upDist * upDist);

                            // Unlike ConstantRadius, the full blended radius is the lobe height,
                            // so tips reach 1.15 × realRadius and valleys 0.15 × realRadius; a
                            // realRadius of 10 gives 11.5 and 1.5.
                            float lobeHeight = realRadius;
                            float baseRadius = realRadius * 0.15f;

                            // Same petal function as ConstantRadius, so lobeCount sets the petal
                            // count in the same way.
                            double cosValue = Math.cos((lobeCount / 2.0) * angle);
                            double sharpValue = cosValue * cosValue * cosValue * cosValue;
                            float variableRadius = baseRadius + lobeHeight * (float) sharpValue;

                            if (distFromCenter <= variableRadius) {
                                maskContext.setPosition(px, py, pz);
                                if (destinationMask.test(maskContext)) {
                                    chunkedBlockRegion.addBlockWithoutDirty(px, py, pz, this.constantBlock);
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
            // A segment along Z, (0,0,1), takes the Y branch: (0,1,0) × (0,0,1) = (1,0,0), so
            // right points along world X.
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
