/*
 * Builds a tree's leaves into config.leaf.region, starting from the tips of the twigs or branches
 * already held in the TreeConfig. Each nested generator uses the twigs when twig generation is on
 * and at least one twig exists, and the branches otherwise. From each path it takes the last gizmo
 * as the leaf anchor. Spherical and SuperSphere rasterize one rotated shape per anchor into a
 * fresh region, then either smooth that region into the leaf region or put it in place of the leaf
 * region. Conical and Palm instead build short gizmo paths with a radius per point, pass each path
 * to TreeBlockCalculation.calculateTree and merge every result into the existing leaf region. All
 * randomness comes from config.meta.random, so the number and order of draws shape the output.
 */
package com.meltelor.dbtools.client.TreeTool.Tree;

import com.meltelor.dbtools.client.TreeTool.Configs.LeafConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TreeConfig;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Branch;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Twig;
import com.meltelor.dbtools.client.TreeTool.TreeBlockCalculation;
import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.meltelor.dbtools.client.Utils.LineShapeUtil;
import com.meltelor.dbtools.client.Utils.RegionUtils;
import com.google.errorprone.annotations.Keep;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.rasterization.SphereRasterization;
import com.moulberry.axiom.rasterization.SupersphereRasterization;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2680;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Base of the leaf shapes. Each subclass reads its settings from the TreeConfig it is given and
 * leaves its result in config.leaf.region instead of returning it.
 */
@Environment(EnvType.CLIENT)
public abstract class LeafGenerator {
    /**
     * Reads twig or branch gizmos from config, and trunk gizmos for some shapes. It uses only
     * index 0 of array settings such as radiusX and treeScale.
     */
    public abstract void generateLeaves(TreeConfig config);

    /**
     * Supplies the scratch region that the sphere-based generators rasterize into. It is private,
     * yet the nested subclasses can still call it through super.
     */
    @Keep
    private @NotNull ChunkedBlockRegion getChunkedBlockRegion(TreeConfig config) {
        if (config.flags.useStairsAndSlabsLeaf) {
            // Each block becomes a 2x2x2 cube so it can later be smoothed into stairs and slabs
            return new ChunkedBlockRegion() {
                @Keep
                @Override
                public void addBlock(int x, int y, int z, class_2680 block) {
                    // Writing one block fills the eight cells from (x, y, z) to (x + 1, y + 1, z +
                    // 1). A block at (3, 5, 7) covers x 3..4, y 5..6 and z 7..8, which matches the
                    // scaleMultiplier of 4 that callers use in this mode.
                    super.addBlock(x, y, z, block);
                    super.addBlock(x, y, z + 1, block);
                    super.addBlock(x, y + 1, z, block);
                    super.addBlock(x, y + 1, z + 1, block);
                    super.addBlock(x + 1, y, z, block);
                    super.addBlock(x + 1, y, z + 1, block);
                    super.addBlock(x + 1, y + 1, z, block);
                    super.addBlock(x + 1, y + 1, z + 1, block);
                }
            };
        } else {
            // Without stairs and slabs a plain region is returned, so each rasterized block fills
            // exactly one cell.
            return new ChunkedBlockRegion();
        }

    }

    /**
     * Places one ellipsoid of the first leaf block at every twig or branch tip, tilted toward the
     * trunk midpoint by the configured fraction.
     */
    @Environment(EnvType.CLIENT)
    public static class Spherical extends LeafGenerator {
        @Override
        public void generateLeaves(TreeConfig config) {
            // Multiplying a radius by 2 gives a diameter. In stairs-and-slabs mode the extra
            // factor of 2 matches the doubled cells of the region from getChunkedBlockRegion.
            int scaleMultiplier = config.flags.useStairsAndSlabsLeaf ? 4 : 2;
            ChunkedBlockRegion sphereRegion = super.getChunkedBlockRegion(config);
            // Computed once per call and shared by every leaf, so all leaves turn toward the same
            // point.
            class_2338 treeCenter = calculateTreeCenter(config);
            // The tree center goes through the same method_35830(2) step as each leaf center, so
            // the direction between them is built from values treated alike.
            if(config.flags.useStairsAndSlabsLeaf) treeCenter = treeCenter.method_35830(2);
            // Twigs are used only when twig generation is enabled and the list is non-empty. With
            // the flag on but no twigs, the branch loop below runs instead.
            if (config.flags.generateTwigs && !config.twig.twigs.isEmpty()) {
                for (Twig twig : config.twig.twigs) {
                    // The last gizmo of the twig marks its tip. A twig with no gizmos would make
                    // this index -1 and throw.
                    class_2338 twigEnd = twig.gizmos().get(twig.gizmos().size() - 1).getTargetPosition();
                    class_2338 center = config.flags.useStairsAndSlabsLeaf ? twigEnd.method_35830(2) : twigEnd; // Adjust for stairs/slabs
                    float radiusX = config.leaf.radiusX[0];
                    float radiusY = config.leaf.radiusY[0];
                    float radiusZ = config.leaf.radiusZ[0];
                    // Each axis gets its own random draw between the from and to radii. With
                    // radiusX 2, radiusToX 5 and a draw of 0.4, the result is 2 + 0.4 * 3 = 3.2.
                    // PALM skips this, and three draws per leaf are taken only when variance
                    // applies.
                    if (config.leaf.enableRadiusVariance && config.leaf.type != LeafConfig.LeafType.PALM) {
                        radiusX = config.leaf.radiusX[0] + config.meta.random.nextFloat() * (config.leaf.radiusToX[0] - config.leaf.radiusX[0]);
                        radiusY = config.leaf.radiusY[0] + config.meta.random.nextFloat() * (config.leaf.radiusToY[0] - config.leaf.radiusY[0]);
                        radiusZ = config.leaf.radiusZ[0] + config.meta.random.nextFloat() * (config.leaf.radiusToZ[0] - config.leaf.radiusZ[0]);
                    }
                    // The floor of 1 applies before treeScale. Radius 3 at scale 1.5 gives (int)
                    // (6 * 1.5) = 9, or 18 in stairs mode, while a scale below 1 can still
                    // truncate the result to 0.
                    int diameterX = (int) (Math.max(1, radiusX * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterY = (int) (Math.max(1, radiusY * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterZ = (int) (Math.max(1, radiusZ * scaleMultiplier) * config.transform.treeScale[0]);
                    Quaternionf originalRotation = new Quaternionf().identity(); // Identity for initial "up"
                    Vector3f from = new Vector3f(center.method_10263(), center.method_10264(), center.method_10260());
                    Vector3f to = new Vector3f(treeCenter.method_10263(), treeCenter.method_10264(), treeCenter.method_10260());
                    Vector3f up = new Vector3f(0, 1, 0); // Assume up is positive y
                    // lookAlong aims along the vector from the leaf center to the tree center. sub
                    // changes to in place, so after this line to no longer holds the tree center.
                    Quaternionf targetRotation = new Quaternionf().lookAlong(to.sub(from).normalize(), up).rotateZ((float) Math.PI).rotateX((float) Math.PI); // Adjust for correct facing
                    Quaternionf rotationQuaternion = new Quaternionf();
                    // Interpolates from no rotation toward the full facing by
                    // rotationTowardCenter. A value of 0 leaves the shape axis-aligned, 1 turns it
                    // fully and 0.5 goes halfway.
                    originalRotation.slerp(targetRotation, config.leaf.rotationTowardCenter[0], rotationQuaternion);
                    // Every leaf uses the block at index 0 of config.leaf.blocks, so that list
                    // must not be empty.
                    SphereRasterization.sphere(
                            sphereRegion,
                            config.leaf.blocks.get(0).getVanillaState(),
                            center,
                            diameterX,
                            diameterY,
                            diameterZ,
                            false,
                            false,
                            -diameterY,
                            rotationQuaternion
                    );
                }
            } else {
                // Draws the same per-tip ellipsoid as the twig loop, anchored at the last gizmo of
                // each branch. An empty branch list leaves the region empty.
                for (Branch branch : config.branch.branches) {
                    class_2338 branchEnd = branch.gizmos().get(branch.gizmos().size() - 1).getTargetPosition();
                    class_2338 center = config.flags.useStairsAndSlabsLeaf ? branchEnd.method_35830(2) : branchEnd; // Adjust for stairs/slabs
                    float radiusX = config.leaf.radiusX[0];
                    float radiusY = config.leaf.radiusY[0];
                    float radiusZ = config.leaf.radiusZ[0];
                    // Random draws come in the same order as in the twig loop: three per branch,
                    // and only when variance applies.
                    if (config.leaf.enableRadiusVariance && config.leaf.type != LeafConfig.LeafType.PALM) {
                        radiusX = config.leaf.radiusX[0] + config.meta.random.nextFloat() * (config.leaf.radiusToX[0] - config.leaf.radiusX[0]);
                        radiusY = config.leaf.radiusY[0] + config.meta.random.nextFloat() * (config.leaf.radiusToY[0] - config.leaf.radiusY[0]);
                        radiusZ = config.leaf.radiusZ[0] + config.meta.random.nextFloat() * (config.leaf.radiusToZ[0] - config.leaf.radiusZ[0]);
                    }
                    int diameterX = (int) (Math.max(1, radiusX * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterY = (int) (Math.max(1, radiusY * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterZ = (int) (Math.max(1, radiusZ * scaleMultiplier) * config.transform.treeScale[0]);
                    Quaternionf originalRotation = new Quaternionf().identity(); // Identity for initial "up"
                    Vector3f from = new Vector3f(center.method_10263(), center.method_10264(), center.method_10260());
                    Vector3f to = new Vector3f(treeCenter.method_10263(), treeCenter.method_10264(), treeCenter.method_10260());
                    Vector3f up = new Vector3f(0, 1, 0); // Assume up is positive y
                    Quaternionf targetRotation = new Quaternionf().lookAlong(to.sub(from).normalize(), up).rotateZ((float) Math.PI).rotateX((float) Math.PI); // Adjust for correct facing
                    Quaternionf rotationQuaternion = new Quaternionf();
                    originalRotation.slerp(targetRotation, config.leaf.rotationTowardCenter[0], rotationQuaternion);
                    SphereRasterization.sphere(
                            sphereRegion,
                            config.leaf.blocks.get(0).getVanillaState(),
                            center,
                            diameterX,
                            diameterY,
                            diameterZ,
                            false,
                            false,
                            -diameterY,
                            rotationQuaternion
                    );
                }
            }
            // In stairs mode, TreeBlockCalculation.smooth writes the doubled region into
            // config.leaf.region along with the leaf block list. Otherwise the field is simply
            // pointed at the new region object, so config no longer refers to the old one.
            if(config.flags.useStairsAndSlabsLeaf) {
                TreeBlockCalculation.smooth(sphereRegion, config.leaf.region, config.leaf.blocks);
                config.leaf.region.dirtyAll();
            } else {
                config.leaf.region = sphereRegion;
            }
            // Runs after either path, so in the non-stairs case the new region is also marked
            // dirty in full.
            config.leaf.region.dirtyAll();
        }

        /**
         * Returns the midpoint of the first and last trunk gizmos, averaging each axis with
         * integer division that truncates toward zero. y 64 and 79 give 71, and x -3 and 0 give
         * -1. With no trunk gizmos, savedBlockPos is returned instead.
         */
        private class_2338 calculateTreeCenter(TreeConfig config) {
            List<Gizmo> trunkGizmos = config.trunk.record.gizmos();
            if (trunkGizmos.isEmpty()) {
                return config.meta.savedBlockPos;
            }
            class_2338 trunkStart = trunkGizmos.get(0).getTargetPosition();
            class_2338 trunkEnd = trunkGizmos.get(trunkGizmos.size() - 1).getTargetPosition();
            int midY = (trunkStart.method_10264() + trunkEnd.method_10264()) / 2;
            int midX = (trunkStart.method_10263() + trunkEnd.method_10263()) / 2;
            int midZ = (trunkStart.method_10260() + trunkEnd.method_10260()) / 2;
            return new class_2338(midX, midY, midZ);
        }

    }

    /**
     * Builds a tapering shape along each twig or branch path, narrowing from radiusX at the start
     * to 1 at the tip, and merges each one into the leaf region.
     */
    @Environment(EnvType.CLIENT)
    public static class Conical extends LeafGenerator {
        @Override
        public void generateLeaves(TreeConfig config) {
            List<ConicalLeaf> leaves = new ArrayList<>();

            // Uses the same twig-or-branch choice as the other generators: twigs only when enabled
            // and present.
            if (config.flags.generateTwigs && !config.twig.twigs.isEmpty()) {
                for (Twig twig : config.twig.twigs) {
                    List<Gizmo> gizmos = new ArrayList<>();
                    List<TreePointConfig> configs = new ArrayList<>();
                    // The twig's gizmo positions become the control points for the configured
                    // curve type.
                    List<class_2338> twigBlockPosList = twig.gizmos().stream().map(Gizmo::getTargetPosition).toList();
                    // Three samples at t = 0, 0.5 and 1 give the start, middle and end of each
                    // shape.
                    final int steps = 3;
                    for (int i = 0; i < steps; i++) {
                        float t = (float) i / (steps - 1);
                        var curvePoint = LineShapeUtil.getCurvePoint(config.leaf.curveType, twigBlockPosList, t);
                        // The radius shrinks linearly with t and never drops below 1. With radiusX
                        // 4 the three points get 4, 2 and 1, the last raised from 0. Radius
                        // variance is not applied here.
                        float taperRadius = Math.max((config.leaf.radiusX[0]) * (1.0f - t), 1.0f);
                        // Each sampled point is raised by its radius before truncation to int. In
                        // that example the start sits 4 blocks above its curve point and the tip
                        // only 1.
                        gizmos.add(new Gizmo(new class_2338(
                                curvePoint.pos().method_10263(),
                                (int) (curvePoint.pos().method_10264() + taperRadius),
                                curvePoint.pos().method_10260()
                        )));
                        // Only the radius is scaled by treeScale; the sampled positions are used
                        // unscaled.
                        configs.add(new TreePointConfig(config.leaf.blocks, taperRadius * config.transform.treeScale[0]));
                    }
                    leaves.add(new ConicalLeaf(gizmos, configs));
                }
            } else {
                // Mirrors the twig loop, taking control points from each branch's gizmos instead.
                for (Branch branch : config.branch.branches) {
                    List<Gizmo> gizmos = new ArrayList<>();
                    List<TreePointConfig> configs = new ArrayList<>();
                    List<class_2338> branchBlockPosList = branch.gizmos().stream().map(Gizmo::getTargetPosition).toList();
                    final int steps = 3;
                    for (int i = 0; i < steps; i++) {
                        float t = (float) i / (steps - 1);
                        var curvePoint = LineShapeUtil.getCurvePoint(config.leaf.curveType, branchBlockPosList, t);
                        float taperRadius = Math.max((config.leaf.radiusX[0]) * (1.0f - t), 1.0f);
                        gizmos.add(new Gizmo(new class_2338(
                                curvePoint.pos().method_10263(),
                                (int) (curvePoint.pos().method_10264() + taperRadius),
                                curvePoint.pos().method_10260()
                        )));
                        configs.add(new TreePointConfig(config.leaf.blocks, taperRadius * config.transform.treeScale[0]));
                    }
                    leaves.add(new ConicalLeaf(gizmos, configs));
                }
            }
            // Rotates every leaf path about the first trunk gizmo's target by the configured axis
            // angles. The trunk must have at least one gizmo here, because get(0) on an empty list
            // throws; there is no savedBlockPos fallback as in the sphere generators.
            leaves.forEach(b -> Tree.rotateGizmos(b.gizmos(), config.trunk.record.gizmos().get(0).getTargetPosition(),
                    config.transform.xAxisRotation[0], config.transform.yAxisRotation[0], config.transform.zAxisRotation[0]));
            for (ConicalLeaf leaf : leaves) {
                // The stairs-and-slabs flag is passed as false whatever the config says. Each
                // result is merged into config.leaf.region instead of replacing it.
                ChunkedBlockRegion region = TreeBlockCalculation.calculateTree(leaf.gizmos(),
                        config.leaf.curveType,
                        0,
                        config.meta.treeTool,
                        false,
                        leaf.pointConfigs(),
                        config.leaf.blocks,
                        0,
                        0,
                        0,
                        4);
                RegionUtils.mergeRegion(region, config.leaf.region, false);
            }
        }

        /**
         * Pairs a leaf's gizmo path with its point configs. The two lists are parallel, and entry
         * i of one describes entry i of the other, with three entries each as built above.
         */
        @Environment(EnvType.CLIENT)
        public record ConicalLeaf(List<Gizmo> gizmos, List<TreePointConfig> pointConfigs) {
        }
    }

    /**
     * Fans numberOfLeaves fronds evenly around each twig or branch tip. Each frond is a
     * three-point bent path that calculateTree fills out.
     */
    @Environment(EnvType.CLIENT)
    public static class Palm extends LeafGenerator {
        @Override
        public void generateLeaves(TreeConfig config) {
            List<PalmLeaf> leaves = new ArrayList<>();
            int numberOfLeaves = config.leaf.number[0];
            // Spaces the leaves evenly over a full turn, so 5 leaves sit about 1.257 radians (72
            // degrees) apart. With 0 leaves the double division gives infinity, but the inner
            // loops never run, so no leaf is made.
            double anglePerLeaf = 2 * Math.PI / numberOfLeaves;

            if (config.flags.generateTwigs && !config.twig.twigs.isEmpty()) {
                for (Twig twig : config.twig.twigs) {
                    // A random start in [0, anglePerLeaf) per tip keeps each ring evenly spaced
                    // but turns each tip's ring differently. One draw per tip is taken even when
                    // numberOfLeaves is 0.
                    double startOffset = config.meta.random.nextDouble() * anglePerLeaf;
                    for (int i = 0; i < numberOfLeaves; i++) {
                        double angle = startOffset + i * anglePerLeaf;
                        // generateSingleLeaf takes one more random draw per leaf, so draws
                        // interleave: a start offset, then one per leaf, then the next tip.
                        leaves.add(generateSingleLeaf(config.leaf.blocks, twig.gizmos().get(twig.gizmos().size() - 1).getTargetPosition(), angle, config));
                    }
                }
            } else {
                for (Branch branch : config.branch.branches) {
                    double startOffset = config.meta.random.nextDouble() * anglePerLeaf;
                    for (int i = 0; i < numberOfLeaves; i++) {
                        double angle = startOffset + i * anglePerLeaf;
                        leaves.add(generateSingleLeaf(config.leaf.blocks, branch.gizmos().get(branch.gizmos().size() - 1).getTargetPosition(), angle, config));
                    }
                }
            }

            // Unlike Conical, this passes the stairs-and-slabs flag through and applies no gizmo
            // rotation before merging each frond into the leaf region.
            for (PalmLeaf leaf : leaves) {
                ChunkedBlockRegion palmRegion = TreeBlockCalculation.calculateTree(
                        leaf.gizmos(),
                        config.leaf.curveType,
                        0,
                        config.meta.treeTool,
                        config.flags.useStairsAndSlabsLeaf,
                        leaf.pointConfigs(),
                        config.leaf.blocks,
                        3,
                        config.leaf.palmDepth[0],
                        0,
                        4
                );
                RegionUtils.mergeRegion(palmRegion, config.leaf.region, false);
            }
        }

        /**
         * Builds one frond from start, bent middle and end gizmos. Both ends get radius 0, and
         * only the middle gets radiusX * treeScale.
         */
        private PalmLeaf generateSingleLeaf(List<CustomBlockState> blocks, class_2338 start, double angle, TreeConfig config) {
            List<Gizmo> gizmos = new ArrayList<>();
            List<TreePointConfig> configs = new ArrayList<>();

            // Adds uniform jitter in [-0.1, 0.1) to yDirection, drawn once per frond.
            double y = config.leaf.yDirection[0] + (config.meta.random.nextDouble() - 0.5) * 0.2;
            // cos and sin of the angle set the first and third components, and y sets the second.
            // Fronds in a ring therefore share y, apart from jitter, while their heading turns
            // with the angle.
            class_243 dir = new class_243(Math.cos(angle), y, Math.sin(angle)).method_1029();

            gizmos.add(new Gizmo(start));
            configs.add(new TreePointConfig(blocks, 0));

            // All three components use the same factor leafLength * treeScale; length 6 at scale
            // 1.5 multiplies each by 9.
            class_243 branchV = dir.method_18805(config.leaf.leafLength[0] * config.transform.treeScale[0],
                    config.leaf.leafLength[0] * config.transform.treeScale[0], config.leaf.leafLength[0] * config.transform.treeScale[0]);
            // Both the scaled direction and the wind vector are truncated to int per component
            // before being added. A component of 0.9 adds nothing, and -2.7 adds -2.
            class_2338 end = start
                    .method_10081(new class_2382((int) branchV.field_1352, (int) branchV.field_1351, (int) branchV.field_1350))
                    .method_10081(new class_2382((int) config.wind.windVector.field_1352, (int) config.wind.windVector.field_1351, (int) config.wind.windVector.field_1350));

            // Starts from the exact midpoint plus the bend offsets, truncated after the sum, so
            // start x 0, end x 9 and bendX 1 give (int) 5.5 = 5. On top, it adds each wind
            // component times bendFactor(0.5, 1.5) ≈ 0.354. Wind x 5 therefore moves the middle by
            // (int) 1.77 = 1, while the end received the full 5.
            class_2338 middle = new class_2338(
                    (int) ((start.method_10263() + end.method_10263()) / 2.0 + config.leaf.bendX[0]),
                    (int) ((start.method_10264() + end.method_10264()) / 2.0 + config.leaf.bendY[0]),
                    (int) ((start.method_10260() + end.method_10260()) / 2.0 + config.leaf.bendZ[0])
            ).method_10081(new class_2382((int) (config.wind.windVector.field_1352 * bendFactor(0.5, 1.5)),
                    (int) (config.wind.windVector.field_1351 * bendFactor(0.5, 1.5)),
                    (int) (config.wind.windVector.field_1350 * bendFactor(0.5, 1.5))));

            // The middle is the only point of a frond with a nonzero radius.
            gizmos.add(new Gizmo(middle));
            configs.add(new TreePointConfig(blocks, config.leaf.radiusX[0] * config.transform.treeScale[0]));

            gizmos.add(new Gizmo(end));
            configs.add(new TreePointConfig(blocks, 0));

            return new PalmLeaf(gizmos, configs, dir);
        }

        /**
         * Raises t to exponent. The only calls use 0.5 and 1.5, which gives about 0.354.
         */
        private double bendFactor(double t, double exponent) {
            return Math.pow(t, exponent);
        }

        /**
         * Holds one frond's three gizmos and their parallel point configs, plus the direction it
         * was built along.
         */
        @Environment(EnvType.CLIENT)
        public record PalmLeaf(List<Gizmo> gizmos, List<TreePointConfig> pointConfigs, class_243 direction) {
        }
    }

    /**
     * Places leaves at each tip with the same tilt as Spherical, but rasterizes a supersphere
     * shaped by config.leaf.exponent[0].
     */
    @Environment(EnvType.CLIENT)
    public static class SuperSphere extends LeafGenerator {
        @Override
        public void generateLeaves(TreeConfig config) {
            int scaleMultiplier = config.flags.useStairsAndSlabsLeaf ? 4 : 2;
            ChunkedBlockRegion region = super.getChunkedBlockRegion(config);
            class_2338 treeCenter = calculateTreeCenter(config);
            if(config.flags.useStairsAndSlabsLeaf) treeCenter = treeCenter.method_35830(2);
            // Uses twigs only when twig generation is on and at least one twig exists, and the
            // branches otherwise.
            if (config.flags.generateTwigs && !config.twig.twigs.isEmpty()) {
                for (Twig twig : config.twig.twigs) {
                    class_2338 twigEnd = twig.gizmos().get(twig.gizmos().size() - 1).getTargetPosition();
                    class_2338 center = config.flags.useStairsAndSlabsLeaf ? twigEnd.method_35830(2) : twigEnd; // Adjust for stairs/slabs
                    float radiusX = config.leaf.radiusX[0];
                    float radiusY = config.leaf.radiusY[0];
                    float radiusZ = config.leaf.radiusZ[0];
                    // Random radius variance follows the same rule and draw order as in Spherical.
                    if (config.leaf.enableRadiusVariance && config.leaf.type != LeafConfig.LeafType.PALM) {
                        radiusX = config.leaf.radiusX[0] + config.meta.random.nextFloat() * (config.leaf.radiusToX[0] - config.leaf.radiusX[0]);
                        radiusY = config.leaf.radiusY[0] + config.meta.random.nextFloat() * (config.leaf.radiusToY[0] - config.leaf.radiusY[0]);
                        radiusZ = config.leaf.radiusZ[0] + config.meta.random.nextFloat() * (config.leaf.radiusToZ[0] - config.leaf.radiusZ[0]);
                    }
                    int diameterX = (int) (Math.max(1, radiusX * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterY = (int) (Math.max(1, radiusY * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterZ = (int) (Math.max(1, radiusZ * scaleMultiplier) * config.transform.treeScale[0]);
                    Quaternionf originalRotation = new Quaternionf().identity(); // Identity for initial "up"
                    Vector3f from = new Vector3f(center.method_10263(), center.method_10264(), center.method_10260());
                    Vector3f to = new Vector3f(treeCenter.method_10263(), treeCenter.method_10264(), treeCenter.method_10260());
                    Vector3f up = new Vector3f(0, 1, 0); // Assume up is positive y
                    Quaternionf targetRotation = new Quaternionf().lookAlong(to.sub(from).normalize(), up).rotateZ((float) Math.PI).rotateX((float) Math.PI); // Adjust for correct facing
                    Quaternionf rotationQuaternion = new Quaternionf();
                    originalRotation.slerp(targetRotation, config.leaf.rotationTowardCenter[0], rotationQuaternion);
                    // Takes the same arguments as the sphere call in Spherical, with exponent[0]
                    // added before the rotation.
                    SupersphereRasterization.supersphere(
                            region,
                            config.leaf.blocks.get(0).getVanillaState(),
                            center,
                            diameterX,
                            diameterY,
                            diameterZ,
                            false,
                            false,
                            -diameterY,
                            config.leaf.exponent[0],
                            rotationQuaternion
                    );
                }
            } else {
                // Branch tips get the same treatment as twig tips, anchored at each branch's last
                // gizmo.
                for (Branch branch : config.branch.branches) {
                    class_2338 branchEnd = branch.gizmos().get(branch.gizmos().size() - 1).getTargetPosition();
                    class_2338 center = config.flags.useStairsAndSlabsLeaf ? branchEnd.method_35830(2) : branchEnd; // Adjust for stairs/slabs
                    float radiusX = config.leaf.radiusX[0];
                    float radiusY = config.leaf.radiusY[0];
                    float radiusZ = config.leaf.radiusZ[0];
                    if (config.leaf.enableRadiusVariance && config.leaf.type != LeafConfig.LeafType.PALM) {
                        radiusX = config.leaf.radiusX[0] + config.meta.random.nextFloat() * (config.leaf.radiusToX[0] - config.leaf.radiusX[0]);
                        radiusY = config.leaf.radiusY[0] + config.meta.random.nextFloat() * (config.leaf.radiusToY[0] - config.leaf.radiusY[0]);
                        radiusZ = config.leaf.radiusZ[0] + config.meta.random.nextFloat() * (config.leaf.radiusToZ[0] - config.leaf.radiusZ[0]);
                    }
                    int diameterX = (int) (Math.max(1, radiusX * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterY = (int) (Math.max(1, radiusY * scaleMultiplier) * config.transform.treeScale[0]);
                    int diameterZ = (int) (Math.max(1, radiusZ * scaleMultiplier) * config.transform.treeScale[0]);
                    Quaternionf originalRotation = new Quaternionf().identity(); // Identity for initial "up"
                    Vector3f from = new Vector3f(center.method_10263(), center.method_10264(), center.method_10260());
                    Vector3f to = new Vector3f(treeCenter.method_10263(), treeCenter.method_10264(), treeCenter.method_10260());
                    Vector3f up = new Vector3f(0, 1, 0); // Assume up is positive y
                    Quaternionf targetRotation = new Quaternionf().lookAlong(to.sub(from).normalize(), up).rotateZ((float) Math.PI).rotateX((float) Math.PI); // Adjust for correct facing
                    Quaternionf rotationQuaternion = new Quaternionf();
                    originalRotation.slerp(targetRotation, config.leaf.rotationTowardCenter[0], rotationQuaternion);
                    SupersphereRasterization.supersphere(
                            region,
                            config.leaf.blocks.get(0).getVanillaState(),
                            center,
                            diameterX,
                            diameterY,
                            diameterZ,
                            false,
                            false,
                            -diameterY,
                            config.leaf.exponent[0],
                            rotationQuaternion
                    );
                }
            }

            // Finishes as Spherical does: smoothing into the leaf region in stairs mode, and
            // replacing the leaf region with the new one otherwise.
            if(config.flags.useStairsAndSlabsLeaf) {
                TreeBlockCalculation.smooth(region, config.leaf.region, config.leaf.blocks);
                config.leaf.region.dirtyAll();
            } else {
                config.leaf.region = region;
            }
            config.leaf.region.dirtyAll();
        }
        /**
         * Uses the same trunk-midpoint rule as Spherical's copy, including the savedBlockPos
         * fallback. A change to one copy does not reach the other.
         */
        private class_2338 calculateTreeCenter(TreeConfig config) {
            List<Gizmo> trunkGizmos = config.trunk.record.gizmos();
            if (trunkGizmos.isEmpty()) {
                return config.meta.savedBlockPos;
            }
            class_2338 trunkStart = trunkGizmos.get(0).getTargetPosition();
            class_2338 trunkEnd = trunkGizmos.get(trunkGizmos.size() - 1).getTargetPosition();
            int midY = (trunkStart.method_10264() + trunkEnd.method_10264()) / 2;
            int midX = (trunkStart.method_10263() + trunkEnd.method_10263()) / 2;
            int midZ = (trunkStart.method_10260() + trunkEnd.method_10260()) / 2;
            return new class_2338(midX, midY, midZ);
        }
    }

}
