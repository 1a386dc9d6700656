/*
 * Builds a procedural tree preview from a saved block position and a seeded random generator, then
 * turns it into one block region for placement. calcPoints lays out a three-point trunk, then
 * branches along the trunk curve, twigs at branch ends and roots at the trunk base. It rotates all
 * of their gizmos around the trunk's first point, adds leaves and merges everything into
 * config.meta.chunkedBlockRegion. calcDeferredPoints rebuilds only the parts flagged as deferred
 * on top of an existing trunk. pasteTree pushes the finished region as one history change. All
 * state lives in the shared TreeConfig, so each step reads what the earlier one wrote there.
 */
package com.meltelor.dbtools.client.TreeTool.Tree;

import com.meltelor.dbtools.client.TreeTool.Configs.TreeConfig;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Branch;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Root;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Trunk;
import com.meltelor.dbtools.client.TreeTool.Tree.Records.Twig;
import com.meltelor.dbtools.client.TreeTool.TreeBlockCalculation;
import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.meltelor.dbtools.client.TreeTool.TreeTool;
import com.meltelor.dbtools.client.Utils.LineShapeUtil;
import com.meltelor.dbtools.client.Utils.Quaternion;
import com.meltelor.dbtools.client.Utils.RegionUtils;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.world_modification.HistoryEntry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_243;

/**
 * Client-only; every generated position, block list and region is kept in the single config object
 * below, which later steps read back.
 */
@Environment(EnvType.CLIENT)
public class Tree {
    public TreeConfig config = new TreeConfig();

    /**
     * Fills the per-part block lists appended to what the new TreeConfig holds: trunk, branch and
     * twig get the same four states, leaves get four others.
     */
    public Tree(TreeTool treeTool) {
        // Stored so assembleBlockRegions can hand the tool to TreeBlockCalculation.calculateTree.
        config.meta.treeTool = treeTool;

        config.trunk.blocks.add((CustomBlockState) class_2246.field_10126.method_9564());
        config.trunk.blocks.add((CustomBlockState) class_2246.field_10569.method_9564());
        config.trunk.blocks.add((CustomBlockState) class_2246.field_10071.method_9564());
        config.trunk.blocks.add((CustomBlockState) class_2246.field_37567.method_9564());

        config.branch.blocks.add((CustomBlockState) class_2246.field_10126.method_9564());
        config.branch.blocks.add((CustomBlockState) class_2246.field_10569.method_9564());
        config.branch.blocks.add((CustomBlockState) class_2246.field_10071.method_9564());
        config.branch.blocks.add((CustomBlockState) class_2246.field_37567.method_9564());

        config.twig.blocks.add((CustomBlockState) class_2246.field_10126.method_9564());
        config.twig.blocks.add((CustomBlockState) class_2246.field_10569.method_9564());
        config.twig.blocks.add((CustomBlockState) class_2246.field_10071.method_9564());
        config.twig.blocks.add((CustomBlockState) class_2246.field_37567.method_9564());

        config.leaf.blocks.add((CustomBlockState) class_2246.field_37551.method_9564());
        config.leaf.blocks.add((CustomBlockState) class_2246.field_10207.method_9564());
        config.leaf.blocks.add((CustomBlockState) class_2246.field_10405.method_9564());
        config.leaf.blocks.add((CustomBlockState) class_2246.field_9990.method_9564());

        // Starts with an empty region so reset and pasteTree can call clear and isEmpty before any
        // calculation has run.
        config.meta.chunkedBlockRegion = new ChunkedBlockRegion();
    }

    /**
     * Moves every gizmo in the list in place; the list itself is not replaced, so records that
     * hold it see the new positions.
     */
    public static void rotateGizmos(List<Gizmo> gizmos, class_2338 pivot, float pitchRad, float yawRad, float rollRad) {
        for (Gizmo g : gizmos) {
            class_2338 rotated = rotateAroundPivot(pivot, g.getTargetPosition(), Math.toDegrees(pitchRad), Math.toDegrees(yawRad), Math.toDegrees(rollRad));
            g.moveTo(rotated);
        }
    }

    /**
     * Rotates p's offset from the pivot and snaps back to block coordinates with Math.round, which
     * rounds halves upward: a rotated offset of 2.5 lands at pivot+3 and one of -2.5 at pivot-2.
     */
    public static class_2338 rotateAroundPivot(class_2338 pivot, class_2338 p, double pitchDeg, double yawDeg, double rollDeg) {
        // The angles are passed to fromEulerGlobal as yaw, pitch, roll, which differs from this
        // method's parameter order.
        Quaternion q = Quaternion.fromEulerGlobal(yawDeg, pitchDeg, rollDeg);
        class_243 rel = new class_243(p.method_10263() - pivot.method_10263(), p.method_10264() - pivot.method_10264(), p.method_10260() - pivot.method_10260());
        class_243 rotated = q.rotate(rel);
        // A point equal to the pivot has a zero offset and so maps back onto the pivot exactly.
        return new class_2338((int) Math.round(pivot.method_10263() + rotated.field_1352), (int) Math.round(pivot.method_10264() + rotated.field_1351), (int) Math.round(pivot.method_10260() + rotated.field_1350));
    }

    /**
     * Full rebuild. Every random draw below comes from one generator seeded here, so the same seed
     * and settings repeat the same tree, and reordering any generate call shifts every later draw.
     */
    public void calcPoints(int seed) {
        // Without a saved position nothing is built and the previous preview is left as is.
        if (config.meta.savedBlockPos == null) return;

        config.meta.random = new Random(seed);

        // Roots share the trunk's list object, so later edits to either list appear in both.
        config.root.blocks = config.trunk.blocks;

        // The wind is computed before any part is generated because trunk, branch, twig and root
        // end points all add it.
        config.wind.windVector = calculateWindVector();
        config.wind.windVectorInt = toBlockVec(config.wind.windVector);


        config.trunk.record = generateTrunk();
        // Branches attach along the curve through these three trunk points, taken before rotation.
        List<class_2338> trunkBlockPosList = config.trunk.record.gizmos().stream().map(Gizmo::getTargetPosition).toList();
        config.branch.branches = generateBranches(trunkBlockPosList);
        if (config.flags.generateTwigs) {
            config.twig.twigs = generateTwigs(config.branch.branches);
        }
        if (config.flags.generateRoots) {
            // Every root starts at the trunk's first point, which is the saved block position.
            config.root.roots = generateRoots(config.trunk.record.gizmos().get(0).getTargetPosition());
        }

        // The trunk is rotated first around its own first point; that point's offset is zero, so
        // it stays put and the later calls read the same pivot from get(0).
        rotateGizmos(config.trunk.record.gizmos(), config.trunk.record.gizmos().get(0).getTargetPosition(),
                config.transform.xAxisRotation[0],
                config.transform.yAxisRotation[0],
                config.transform.zAxisRotation[0]);

        config.branch.branches.forEach(b ->
                rotateGizmos(b.gizmos(), config.trunk.record.gizmos().get(0).getTargetPosition(),
                        config.transform.xAxisRotation[0],
                        config.transform.yAxisRotation[0],
                        config.transform.zAxisRotation[0]));

        // This runs on whatever config.twig.twigs holds, even when twig generation is switched off
        // for this run.
        config.twig.twigs.forEach(t -> rotateGizmos(t.gizmos(), config.trunk.record.gizmos().get(0).getTargetPosition(),
                config.transform.xAxisRotation[0],
                config.transform.yAxisRotation[0],
                config.transform.zAxisRotation[0]));

        config.root.roots.forEach(r -> rotateGizmos(r.gizmos(), config.trunk.record.gizmos().get(0).getTargetPosition(),
                config.transform.xAxisRotation[0],
                config.transform.yAxisRotation[0],
                config.transform.zAxisRotation[0]));


        // Cleared on every run, so a disabled leaf pass merges an empty region instead of leaves
        // from an earlier run.
        config.leaf.region.clear();
        if (config.flags.generateLeaves) {
            LeafGenerator leafGenerator;
            // Any leaf type other than PALM or SUPER_SPHERE falls through to the spherical
            // generator.
            switch (config.leaf.type) {
                case PALM:
                    leafGenerator = new LeafGenerator.Palm();
                    break;
                case SUPER_SPHERE:
                    leafGenerator = new LeafGenerator.SuperSphere();
                    break;
                default:
                    leafGenerator = new LeafGenerator.Spherical();
                    break;
            }
            // Leaves are built after rotation, from the positions now stored in config.
            leafGenerator.generateLeaves(config);
            LeafNoiseProcessor.applyNoiseVariation(config);
        }
        // Must come last; it reads every gizmo list and the leaf region filled above.
        assembleBlockRegions();
    }

    /**
     * Partial rebuild on an existing trunk record, so calcPoints must have run first. The trunk is
     * not regenerated, so the trunk's three random draws are skipped, and the same seed gives
     * different branches here than in calcPoints. No rotation is applied, so parts rebuilt here
     * keep unrotated offsets.
     */
    public void calcDeferredPoints(int seed) {
        config.meta.random = new Random(seed);

        config.root.blocks = config.trunk.blocks;

        config.wind.windVector = calculateWindVector();
        config.wind.windVectorInt = toBlockVec(config.wind.windVector);


        // These trunk positions may already be rotated by an earlier calcPoints, so new branches
        // follow the rotated curve.
        List<class_2338> trunkBlockPosList = config.trunk.record.gizmos().stream().map(Gizmo::getTargetPosition).toList();

        // Parts not flagged as deferred keep the lists left in config by the previous run.
        if (config.deferred.deferredBranches) {
            config.branch.branches = generateBranches(trunkBlockPosList);
        }
        if (config.deferred.deferredTwigs && config.flags.generateTwigs) {
            config.twig.twigs = generateTwigs(config.branch.branches);
        }
        if (config.deferred.deferredRoots && config.flags.generateRoots) {
            config.root.roots = generateRoots(config.trunk.record.gizmos().get(0).getTargetPosition());
        }

        config.leaf.region.clear();
        if (config.flags.generateLeaves) {
            LeafGenerator leafGenerator;
            switch (config.leaf.type) {
                case PALM:
                    leafGenerator = new LeafGenerator.Palm();
                    break;
                case SUPER_SPHERE:
                    leafGenerator = new LeafGenerator.SuperSphere();
                    break;
                default:
                    leafGenerator = new LeafGenerator.Spherical();
                    break;
            }
            leafGenerator.generateLeaves(config);
            LeafNoiseProcessor.applyNoiseVariation(config);
        }
        assembleBlockRegions();
    }

    // ---------- Wind ----------
    private class_243 calculateWindVector() {
        // Horizontal unit direction from cos and sin of the angle in radians, passed through
        // method_1029 and then method_1021 with power × 10 × treeScale; for example, power 0.5 and
        // scale 1 give a factor of 5.
        return new class_243(
                (float) Math.cos(config.wind.direction[0]),
                0,
                (float) Math.sin(config.wind.direction[0])
        ).method_1029().method_1021(config.wind.power[0] * 10.0f * config.transform.treeScale[0]);
    }

    /**
     * The int casts truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
     */
    private class_2382 toBlockVec(class_243 vec) {
        return new class_2382((int) vec.field_1352, (int) vec.field_1351, (int) vec.field_1350);
    }

    // ---------- Trunk ----------
    private Trunk generateTrunk() {
        // The two lists run in parallel: configs[i] holds the block list and radius for gizmos[i].
        List<Gizmo> gizmos = new ArrayList<>();
        List<TreePointConfig> configs = new ArrayList<>();

        class_2338 start = config.meta.savedBlockPos;
        // The end is computed before the middle because the middle is placed relative to the
        // midpoint of start and end.
        class_2338 end = calculateTrunkEnd(start, config.wind.windVector);
        class_2338 middle = calculateTrunkMiddle(start, end, config.wind.windVector);

        // 起点
        gizmos.add(new Gizmo(start));
        // Radius at the base; for example, radiusBegin 4 and scale 1.5 give 6.
        configs.add(new TreePointConfig(config.trunk.blocks, config.trunk.radiusBegin[0] * config.transform.treeScale[0]));

        // 中点
        gizmos.add(new Gizmo(middle));
        // The middle radius is the average of the two ends; begin 4 and end 2 at scale 1 give 3.
        configs.add(new TreePointConfig(config.trunk.blocks, (config.trunk.radiusBegin[0] + config.trunk.radiusEnd[0]) / 2 * config.transform.treeScale[0]));

        // 终点
        gizmos.add(new Gizmo(end));
        configs.add(new TreePointConfig(config.trunk.blocks, config.trunk.radiusEnd[0] * config.transform.treeScale[0]));

        // Axes are turned off on every generated gizmo.
        gizmos.forEach(gizmo -> gizmo.enableAxes = false);
        return new Trunk(gizmos, configs);
    }

    /**
     * Takes two random draws, angleVariation in [-0.15, 0.15) and a length factor in [0.95, 1.05).
     * With length 20, scale 1 and a second draw of 0.75, the height is trunc(20 × 1.025) = 20.
     * bendFactor(1.0, 1.5) is 1, so the full wind vector is added, truncated per axis.
     */
    private class_2338 calculateTrunkEnd(class_2338 start, class_243 windVec) {
        double angleVariation = (config.meta.random.nextDouble() - 0.5) * 0.3;
        double lengthVariation = config.trunk.length[0] * (1.0 + (config.meta.random.nextDouble() - 0.5) * 0.1);

        return start.method_10069(
                (int) (config.trunk.endXOffset[0] * config.transform.treeScale[0] * (1.0 + angleVariation)),
                (int) (lengthVariation * config.transform.treeScale[0]),
                (int) (config.trunk.endZOffset[0] * config.transform.treeScale[0] * (1.0 + angleVariation))
        ).method_10081(new class_2382(
                (int) (windVec.field_1352 * bendFactor(1.0, 1.5)),
                (int) (windVec.field_1351 * bendFactor(1.0, 1.5)),
                (int) (windVec.field_1350 * bendFactor(1.0, 1.5))
        ));
    }

    /**
     * The middle is the integer midpoint of start and end; Java division truncates toward zero, so
     * a sum of -3 gives -1. To it are added the bend settings and the wind scaled by 0.5^1.5 ≈
     * 0.354, so a wind component of 8 adds trunc(2.83) = 2.
     */
    private class_2338 calculateTrunkMiddle(class_2338 start, class_2338 end, class_243 windVec) {
        // bendVariation lies in [-1, 1) and the int cast turns every such value into 0, but the
        // draw still advances the generator.
        double bendVariation = (config.meta.random.nextDouble() - 0.5) * 2.0;
        return new class_2338(
                (start.method_10263() + end.method_10263()) / 2 + config.trunk.bendX[0] + (int) bendVariation,
                (start.method_10264() + end.method_10264()) / 2 + config.trunk.bendY[0],
                (start.method_10260() + end.method_10260()) / 2 + config.trunk.bendZ[0] + (int) bendVariation
        ).method_10081(new class_2382(
                (int) (windVec.field_1352 * bendFactor(0.5, 1.5)),
                (int) (windVec.field_1351 * bendFactor(0.5, 1.5)),
                (int) (windVec.field_1350 * bendFactor(0.5, 1.5))
        ));
    }

    // ---------- Branches ----------
    private List<Branch> generateBranchStarts(List<class_2338> trunkBlockPosList) {
        // Computes the same segment positions and branches as generateBranches, consuming random
        // draws in the same order.
        List<Branch> result = new ArrayList<>();

        int numSegments = config.segment.segments[0];

        // Both offsets are clamped to [0, 1] and swapped if given in reverse, so bottom never
        // exceeds top.
        float segmentOffsetBottom = Math.max(0.0f, Math.min(1.0f, config.segment.offsetBottom[0]));
        float segmentOffsetTop = Math.max(0.0f, Math.min(1.0f, config.segment.offsetTop[0]));
        if (segmentOffsetTop < segmentOffsetBottom) {
            float t = segmentOffsetTop;
            segmentOffsetTop = segmentOffsetBottom;
            segmentOffsetBottom = t;
        }
        float range = segmentOffsetTop - segmentOffsetBottom;
        // Spacing between segment positions: bottom 0.2, top 0.8 and 4 segments give 0.2, so
        // segments sit at 0.2, 0.4, 0.6 and 0.8. With one segment the float division by zero gives
        // infinity rather than an exception, and the last-segment rule below replaces the result
        // with top.
        float segmentLengthNorm = range <= 0.0f ? 0.0f : (range / (float) (numSegments - 1));

        for (int seg = 0; seg < numSegments; seg++) {
            float segEndNorm = segmentOffsetBottom + seg * segmentLengthNorm;
            // Forcing the last segment to top exactly removes float drift from repeated addition.
            if (seg == numSegments - 1) segEndNorm = segmentOffsetTop;
            // Produces segments × perSegment branches, and none when either count is zero.
            for (int i = 0; i < config.branch.perSegment[0]; i++) {
                result.add(generateSingleBranch(seg, i, segEndNorm, trunkBlockPosList));
            }
        }
        return result;
    }

    private List<Branch> generateBranches(List<class_2338> trunkBlockPosList) {
        List<Branch> result = new ArrayList<>();

        int numSegments = config.segment.segments[0];

        float segmentOffsetBottom = Math.max(0.0f, Math.min(1.0f, config.segment.offsetBottom[0]));
        float segmentOffsetTop = Math.max(0.0f, Math.min(1.0f, config.segment.offsetTop[0]));
        if (segmentOffsetTop < segmentOffsetBottom) {
            float t = segmentOffsetTop;
            segmentOffsetTop = segmentOffsetBottom;
            segmentOffsetBottom = t;
        }
        float range = segmentOffsetTop - segmentOffsetBottom;
        float segmentLengthNorm = range <= 0.0f ? 0.0f : (range / (float) (numSegments - 1));

        for (int seg = 0; seg < numSegments; seg++) {
            float segEndNorm = segmentOffsetBottom + seg * segmentLengthNorm;
            if (seg == numSegments - 1) segEndNorm = segmentOffsetTop;
            for (int i = 0; i < config.branch.perSegment[0]; i++) {
                result.add(generateSingleBranch(seg, i, segEndNorm, trunkBlockPosList));
            }
        }
        return result;
    }

    /**
     * Each branch index gets an even share of the circle plus jitter: perSegment 4 gives base
     * angles 0, π/2, π and 3π/2, each moved by up to ±0.55 rad. The upward component is yDirection
     * ± 0.1. The (cos, sin, y) vector then goes through method_1029.
     */
    private Branch generateSingleBranch(int seg, int branchIndex, float segEndNorm, List<class_2338> trunkBlockPosList) {
        List<Gizmo> gizmos = new ArrayList<>();
        List<TreePointConfig> configs = new ArrayList<>();

        double minAngle = 2 * Math.PI / Math.max(1, config.branch.perSegment[0]) * 0.7;
        double baseAngle = branchIndex * (2 * Math.PI / Math.max(1, config.branch.perSegment[0]));
        double angle = baseAngle + (config.meta.random.nextDouble() - 0.5) * minAngle;
        double y = config.branch.yDirection[0] + (config.meta.random.nextDouble() - 0.5) * 0.2;
        class_243 dir = new class_243(Math.cos(angle), y, Math.sin(angle)).method_1029();

        // Later branches in the same segment start further along the trunk curve: segment position
        // 0.4, climbRate 0.05 and index 3 give 0.55. The value is capped at 1.0.
        float branchStartOnTrunk = segEndNorm + (config.branch.climbRate[0] * branchIndex);
        if (branchStartOnTrunk > 1.0f) branchStartOnTrunk = 1.0f;

        LineShapeUtil.CurvePoint curvePoint = LineShapeUtil.getCurvePoint(config.meta.curveType[0], trunkBlockPosList, branchStartOnTrunk);
        class_2338 start = curvePoint.pos();

        // When the curve point's method_10264 value is below the saved position's, start is
        // rebuilt with method_33096 at the saved position's value.
        if (start.method_10264() < config.meta.savedBlockPos.method_10264()) {
            start = start.method_33096(config.meta.savedBlockPos.method_10264());
        }

        gizmos.add(new Gizmo(start));

        // Radius shrinks per segment: radiusBegin 2 and radiusFalloff 0.8 give 1.6 on segment 0
        // and 2 × 0.8³ = 1.024 on segment 2, before scaling.
        configs.add(new TreePointConfig(
                config.branch.blocks,
                (float) (config.branch.radiusBegin[0] * Math.pow(config.branch.radiusFalloff[0], seg + 1)) * config.transform.treeScale[0]
        ));

        float baseLength = (float) (config.branch.length[0] * Math.pow(config.branch.lengthFalloff[0], seg + 1));
        // Length also falls off per segment, then gets a uniform offset in [-lengthVariance,
        // lengthVariance), which can make it negative and point the branch the other way.
        float actualLength = baseLength + (config.meta.random.nextFloat() * 2 - 1) * config.branch.lengthVariance[0];

        class_243 branchV = dir.method_18805(actualLength * config.transform.treeScale[0],
                actualLength * config.transform.treeScale[0], actualLength * config.transform.treeScale[0]);
        // The end adds three truncated offsets: the scaled branch direction, the integer wind
        // vector and the trunk curve's direction at the start point.
        class_2338 end = start
                .method_10081(new class_2382((int) branchV.field_1352, (int) branchV.field_1351, (int) branchV.field_1350))
                .method_10081(config.wind.windVectorInt)
                .method_10081(new class_2382((int) curvePoint.direction().field_1352, (int) curvePoint.direction().field_1351, (int) curvePoint.direction().field_1350));

        class_2338 middle = new class_2338(
                (start.method_10263() + end.method_10263()) / 2 + config.branch.bendX[0],
                (start.method_10264() + end.method_10264()) / 2 + config.branch.bendY[0],
                (start.method_10260() + end.method_10260()) / 2 + config.branch.bendZ[0]
        ).method_10081(new class_2382(
                (int) (config.wind.windVector.field_1352 * bendFactor(0.5, 1.5)),
                (int) (config.wind.windVector.field_1351 * bendFactor(0.5, 1.5)),
                (int) (config.wind.windVector.field_1350 * bendFactor(0.5, 1.5))
        ));

        gizmos.add(new Gizmo(middle));
        // The middle radius averages begin and end without the per-segment falloff used at the two
        // ends.
        configs.add(new TreePointConfig(
                config.branch.blocks,
                (float) ((config.branch.radiusBegin[0] + config.branch.radiusEnd[0]) / 2.0) * config.transform.treeScale[0]
        ));

        gizmos.add(new Gizmo(end));
        configs.add(new TreePointConfig(
                config.branch.blocks,
                (float) (config.branch.radiusEnd[0] * Math.pow(config.branch.radiusFalloff[0], seg + 1)) * config.transform.treeScale[0]
        ));

        gizmos.forEach(gizmo -> gizmo.enableAxes = false);

        // The direction is kept so twigs can add it to their own end points.
        return new Branch(gizmos, configs, dir);
    }

    // ---------- Twigs ----------
    private List<Twig> generateTwigs(List<Branch> branches) {
        // Creates perBranch twigs for each branch, drawing random values in branch order, so the
        // total is branches × perBranch.
        List<Twig> allTwigs = new ArrayList<>();

        for (Branch branch : branches) {
            List<class_2338> branchBlockPosList = branch.gizmos().stream().map(Gizmo::getTargetPosition).toList();

            for (int i = 0; i < config.twig.perBranch[0]; i++) {
                allTwigs.add(generateSingleTwig(i, branchBlockPosList, branch.direction()));
            }
        }
        return allTwigs;
    }

    /**
     * Angles are spread around the circle as for branches, using perBranch as the count. Every
     * twig of a branch asks for curve parameter 1.0 on the same point list, so they all share one
     * start point.
     */
    private Twig generateSingleTwig(int twigIndex, List<class_2338> branchBlockPosList, class_243 branchDirection) {
        List<Gizmo> gizmos = new ArrayList<>();
        List<TreePointConfig> configs = new ArrayList<>();

        double minAngle = 2 * Math.PI / Math.max(1, config.twig.perBranch[0]) * 0.7;
        double baseAngle = twigIndex * (2 * Math.PI / Math.max(1, config.twig.perBranch[0]));
        double angle = baseAngle + (config.meta.random.nextDouble() - 0.5) * minAngle;
        double y = config.twig.yDirection[0] + (config.meta.random.nextDouble() - 0.5) * 0.2;
        class_243 dir = new class_243(Math.cos(angle), y, Math.sin(angle)).method_1029();

        float twigStartOnBranch = 1.0f;

        LineShapeUtil.CurvePoint curvePoint = LineShapeUtil.getCurvePoint(config.meta.curveType[0], branchBlockPosList, twigStartOnBranch);
        class_2338 start = curvePoint.pos();

        gizmos.add(new Gizmo(start));

        configs.add(new TreePointConfig(config.twig.blocks, config.twig.radiusBegin[0] * config.transform.treeScale[0]));

        float actualLength = config.twig.length[0] + (config.meta.random.nextFloat() * 2 - 1) * config.twig.lengthVariance[0];

        class_243 twigV = dir.method_18805(actualLength * config.transform.treeScale[0],
                actualLength * config.transform.treeScale[0], actualLength * config.transform.treeScale[0]);
        // On top of the twig's scaled direction and the integer wind, the parent branch's
        // direction is added with each component truncated to int.
        class_2338 end = start
                .method_10081(new class_2382((int) twigV.field_1352, (int) twigV.field_1351, (int) twigV.field_1350))
                .method_10081(config.wind.windVectorInt)
                .method_10081(new class_2382((int) branchDirection.field_1352, (int) branchDirection.field_1351, (int) branchDirection.field_1350));

        class_2338 middle = new class_2338(
                (start.method_10263() + end.method_10263()) / 2 + config.twig.bendX[0],
                (start.method_10264() + end.method_10264()) / 2 + config.twig.bendY[0],
                (start.method_10260() + end.method_10260()) / 2 + config.twig.bendZ[0]
        ).method_10081(new class_2382(
                (int) (config.wind.windVector.field_1352 * bendFactor(0.5, 1.5)),
                (int) (config.wind.windVector.field_1351 * bendFactor(0.5, 1.5)),
                (int) (config.wind.windVector.field_1350 * bendFactor(0.5, 1.5))
        ));

        gizmos.add(new Gizmo(middle));
        configs.add(new TreePointConfig(
                config.twig.blocks,
                ((config.twig.radiusBegin[0] + config.twig.radiusEnd[0]) / 2) * config.transform.treeScale[0]
        ));

        gizmos.add(new Gizmo(end));
        configs.add(new TreePointConfig(config.twig.blocks, config.twig.radiusEnd[0] * config.transform.treeScale[0]));

        gizmos.forEach(gizmo -> gizmo.enableAxes = false);

        return new Twig(gizmos, configs, dir);
    }

    // ---------- Roots ----------
    private List<Root> generateRoots(class_2338 trunkStart) {
        // Every root starts at trunkStart, with its angle spread evenly by numberOfRoots and the
        // same ±0.35 share of jitter as branches. Its end is the scaled direction plus the integer
        // wind, with no curve-direction term.
        List<Root> roots = new ArrayList<>();

        for (int i = 0; i < config.root.numberOfRoots[0]; i++) {
            List<Gizmo> gizmos = new ArrayList<>();
            List<TreePointConfig> configs = new ArrayList<>();

            double minAngle = 2 * Math.PI / Math.max(1, config.root.numberOfRoots[0]) * 0.7;
            double baseAngle = i * (2 * Math.PI / Math.max(1, config.root.numberOfRoots[0]));
            double angle = baseAngle + (config.meta.random.nextDouble() - 0.5) * minAngle;
            double y = config.root.yDirection[0] + (config.meta.random.nextDouble() - 0.5) * 0.2;
            class_243 dir = new class_243(Math.cos(angle), y, Math.sin(angle)).method_1029();

            gizmos.add(new Gizmo(trunkStart));
            configs.add(new TreePointConfig(config.root.blocks, config.root.radiusBegin[0] * config.transform.treeScale[0]));

            // The uniform offset in [-lengthVariance, lengthVariance) is drawn after the angle and
            // vertical draws, keeping a fixed draw order per root.
            float actualLength = config.root.length[0] + (config.meta.random.nextFloat() * 2 - 1) * config.root.lengthVariance[0];

            class_243 rootV = dir.method_1021(actualLength * config.transform.treeScale[0]);
            class_2338 end = trunkStart
                    .method_10081(new class_2382((int) rootV.field_1352, (int) rootV.field_1351, (int) rootV.field_1350))
                    .method_10081(config.wind.windVectorInt);

            class_2338 middle = new class_2338(
                    (trunkStart.method_10263() + end.method_10263()) / 2 + config.root.bendX[0],
                    (trunkStart.method_10264() + end.method_10264()) / 2 + config.root.bendY[0],
                    (trunkStart.method_10260() + end.method_10260()) / 2 + config.root.bendZ[0]
            ).method_10081(new class_2382(
                    (int) (config.wind.windVector.field_1352 * bendFactor(0.5, 1.5)),
                    (int) (config.wind.windVector.field_1351 * bendFactor(0.5, 1.5)),
                    (int) (config.wind.windVector.field_1350 * bendFactor(0.5, 1.5))
            ));

            gizmos.add(new Gizmo(middle));
            configs.add(new TreePointConfig(
                    config.root.blocks,
                    (float) ((config.root.radiusBegin[0] + config.root.radiusEnd[0]) / 2.0) * config.transform.treeScale[0]
            ));

            gizmos.add(new Gizmo(end));
            configs.add(new TreePointConfig(
                    config.root.blocks,
                    config.root.radiusEnd[0] * config.transform.treeScale[0]
            ));

            gizmos.forEach(gizmo -> gizmo.enableAxes = false);
            roots.add(new Root(gizmos, configs));
        }
        return roots;
    }

    // ---------- Region Assembly ----------
    private void assembleBlockRegions() {
        // The previous region object is emptied before the field is replaced, so any other holder
        // of that object also sees it empty.
        config.meta.chunkedBlockRegion.clear();

        // Only the trunk uses its configured shape, twist and lobe count; the other parts below
        // pass fixed values 0, 0.0, 0.0 and 4.
        config.meta.chunkedBlockRegion = TreeBlockCalculation.calculateTree(
                config.trunk.record.gizmos(),
                config.meta.curveType[0],
                0,
                config.meta.treeTool,
                config.flags.useStairsAndSlabs,
                config.trunk.record.pointConfigs(),
                config.trunk.blocks,
                config.trunk.shape[0],
                0.0f,
                config.trunk.twistRotations[0],
                config.trunk.lobeCount[0]
        );

        // Branch lists are always generated, but they reach the region only when generateBranches
        // is set.
        if (config.flags.generateBranches) {
            for (Branch branch : config.branch.branches) {
                ChunkedBlockRegion branchRegion = TreeBlockCalculation.calculateTree(
                        branch.gizmos(),
                        config.meta.curveType[0],
                        0,
                        config.meta.treeTool,
                        config.flags.useStairsAndSlabsBranch,
                        branch.pointConfigs(),
                        config.branch.blocks,
                        0,0.0f,0.0f,4
                );

                // Each part is merged with its own keep-existing flag, in the fixed order trunk,
                // branches, twigs, roots, leaves.
                RegionUtils.mergeRegion(branchRegion, config.meta.chunkedBlockRegion, config.flags.keepExistingBranch);
            }
        }

        if (config.flags.generateTwigs) {
            for (Twig twig : config.twig.twigs) {
                ChunkedBlockRegion twigRegion = TreeBlockCalculation.calculateTree(
                        twig.gizmos(),
                        config.meta.curveType[0],
                        0,
                        config.meta.treeTool,
                        config.flags.useStairsAndSlabsTwig,
                        twig.pointConfigs(),
                        config.twig.blocks,
                        0,0.0f,0.0f,4
                );

                RegionUtils.mergeRegion(twigRegion, config.meta.chunkedBlockRegion, config.flags.keepExistingTwig);
            }
        }

        if (config.flags.generateRoots) {
            for (Root root : config.root.roots) {
                // Roots are built with the trunk's stairs-and-slabs flag and merged with the
                // general keepExisting flag.
                ChunkedBlockRegion rootRegion = TreeBlockCalculation.calculateTree(
                        root.gizmos(),
                        config.meta.curveType[0],
                        0,
                        config.meta.treeTool,
                        config.flags.useStairsAndSlabs,
                        root.pointConfigs(),
                        config.root.blocks,
                        0,0.0f,0.0f,4
                );

                RegionUtils.mergeRegion(rootRegion, config.meta.chunkedBlockRegion, config.flags.keepExisting);
            }
        }

        // Leaves are merged last from the region the leaf generator and noise pass filled.
        RegionUtils.mergeRegion(config.leaf.region, config.meta.chunkedBlockRegion, config.flags.keepExistingLeaf);
    }

    // ---------- Utils ----------
    private double bendFactor(double t, double exponent) {
        // Returns t raised to the exponent: bendFactor(1.0, 1.5) = 1 and bendFactor(0.5, 1.5) ≈
        // 0.354.
        return Math.pow(t, exponent);
    }

    /**
     * Empties the lists in place, so records that share them see them empty too.
     */
    public void reset() {
        config.trunk.record.gizmos().clear();
        config.trunk.record.pointConfigs().clear();
        config.branch.branches.clear();
        config.twig.twigs.clear();
        // With the position cleared, calcPoints and pasteTree both return early until a new
        // position is saved.
        config.meta.savedBlockPos = null;
        config.meta.chunkedBlockRegion.clear();
    }

    public void pasteTree(int seed, boolean keepExisting) {
        // Nothing is pushed without a saved position or when the last calculation produced no
        // blocks.
        if (config.meta.savedBlockPos == null || config.meta.chunkedBlockRegion.isEmpty()) return;

        int modifiers = keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;
        // The block count is formatted with the default locale's digit grouping for the history
        // text.
        var countString = NumberFormat.getInstance().format(config.meta.chunkedBlockRegion.count());
        var historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);

        // The whole tree goes in as one history change, with keep-existing passed as a modifier
        // bit when requested.
        RegionHelper.pushBlockRegionChange(config.meta.chunkedBlockRegion, null, historyDescription, modifiers);
    }
}
