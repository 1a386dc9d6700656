/*
 * Serializes a TreeConfig and its seed into a class_2487 tag supplied by the caller. It writes a
 * fixed Version of 1, the seed text, and one nested compound per sub-config under keys such as
 * "TrunkConfig" and "GenerationFlags". Each private writer builds a fresh tag from element [0] of
 * each config field. Block palettes go through serializeBlockList or serializeBlockThresholds,
 * which turn them into lists of compounds holding the ServerCustomBlocks.serialize string. The key
 * names here are what any reader of these settings must look up, and TreeToolPresets accepts such
 * a layout either at the file root or nested under "Settings".
 */
package com.meltelor.dbtools.client.TreeTool.Presets;

import com.meltelor.dbtools.client.TreeTool.Configs.BranchConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.GenerationFlags;
import com.meltelor.dbtools.client.TreeTool.Configs.LeafConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.LeafNoiseConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.RootConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.SegmentConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TransformConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TreeConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TrunkConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TwigConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.WindConfig;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.custom_blocks.ServerCustomBlocks;
import com.moulberry.axiom.utils.BlockWithFloat;

import imgui.moulberry92.type.ImString;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

@Environment(EnvType.CLIENT)
public class WriteSettings {
    /**
     * Writes into the given tag without clearing it first, so any other keys it already holds
     * remain.
     */
    public static void writeSettings(TreeConfig config, ImString seed, class_2487 tag) {
        tag.method_10569("Version", 1);
        tag.method_10582("Seed", seed.get());
        tag.method_10566("TrunkConfig", writeTrunkConfig(config.trunk));
        tag.method_10566("BranchConfig", writeBranchConfig(config.branch));
        tag.method_10566("TwigConfig", writeTwigConfig(config.twig));
        tag.method_10566("RootConfig", writeRootConfig(config.root));
        // Leaf writing also takes config.flags, because two leaf flags are stored inside
        // LeafConfig as well as in GenerationFlags.
        tag.method_10566("LeafConfig", writeLeafConfig(config.leaf, config.flags));
        tag.method_10566("SegmentConfig", writeSegmentConfig(config.segment));
        tag.method_10566("TransformConfig", writeTransformConfig(config.transform));
        tag.method_10566("WindConfig", writeWindConfig(config.wind));
        tag.method_10566("GenerationFlags", writeFlags(config.flags));
    }

    private static class_2487 writeTrunkConfig(TrunkConfig trunk) {
        class_2487 tag = new class_2487();
        // Only element [0] of each field holder is written, with no range check or clamping, so
        // whatever value the config holds is saved as is.
        tag.method_10548("Length", trunk.length[0]);
        tag.method_10548("RadiusBegin", trunk.radiusBegin[0]);
        tag.method_10548("RadiusEnd", trunk.radiusEnd[0]);
        tag.method_10569("EndXOffset", trunk.endXOffset[0]);
        tag.method_10569("EndZOffset", trunk.endZOffset[0]);
        // Trunk bends and offsets go through method_10569, while Length and the radii use
        // method_10548. A reader must fetch each key with the type its writer used.
        tag.method_10569("BendX", trunk.bendX[0]);
        tag.method_10569("BendY", trunk.bendY[0]);
        tag.method_10569("BendZ", trunk.bendZ[0]);
        tag.method_10569("Shape", trunk.shape[0]);
        tag.method_10569("LobeCount", trunk.lobeCount[0]);
        tag.method_10548("TwistRotations", trunk.twistRotations[0]);
        tag.method_10566("Blocks", serializeBlockList(trunk.blocks));
        return tag;
    }

    private static class_2487 writeBranchConfig(BranchConfig branch) {
        class_2487 tag = new class_2487();
        tag.method_10569("PerSegment", branch.perSegment[0]);
        tag.method_10548("Length", branch.length[0]);
        tag.method_10548("LengthVariance", branch.lengthVariance[0]);
        tag.method_10548("RadiusBegin", branch.radiusBegin[0]);
        tag.method_10548("RadiusEnd", branch.radiusEnd[0]);
        tag.method_10548("ClimbRate", branch.climbRate[0]);
        tag.method_10548("LengthFalloff", branch.lengthFalloff[0]);
        tag.method_10548("RadiusFalloff", branch.radiusFalloff[0]);
        tag.method_10548("YDirection", branch.yDirection[0]);
        tag.method_10569("BendX", branch.bendX[0]);
        tag.method_10569("BendY", branch.bendY[0]);
        tag.method_10569("BendZ", branch.bendZ[0]);
        tag.method_10566("Blocks", serializeBlockList(branch.blocks));
        return tag;
    }

    private static class_2487 writeTwigConfig(TwigConfig twig) {
        class_2487 tag = new class_2487();
        tag.method_10569("PerBranch", twig.perBranch[0]);
        tag.method_10548("Length", twig.length[0]);
        tag.method_10548("LengthVariance", twig.lengthVariance[0]);
        tag.method_10548("RadiusBegin", twig.radiusBegin[0]);
        tag.method_10548("RadiusEnd", twig.radiusEnd[0]);
        tag.method_10548("YDirection", twig.yDirection[0]);
        tag.method_10569("BendX", twig.bendX[0]);
        tag.method_10569("BendY", twig.bendY[0]);
        tag.method_10569("BendZ", twig.bendZ[0]);
        tag.method_10566("Blocks", serializeBlockList(twig.blocks));
        return tag;
    }

    private static class_2487 writeRootConfig(RootConfig root) {
        class_2487 tag = new class_2487();
        tag.method_10569("NumberOfRoots", root.numberOfRoots[0]);
        tag.method_10548("Length", root.length[0]);
        tag.method_10548("LengthVariance", root.lengthVariance[0]);
        tag.method_10548("RadiusBegin", root.radiusBegin[0]);
        tag.method_10548("RadiusEnd", root.radiusEnd[0]);
        tag.method_10548("YDirection", root.yDirection[0]);
        tag.method_10569("BendX", root.bendX[0]);
        tag.method_10569("BendY", root.bendY[0]);
        tag.method_10569("BendZ", root.bendZ[0]);
        tag.method_10566("Blocks", serializeBlockList(root.blocks));
        return tag;
    }

    private static class_2487 writeLeafConfig(LeafConfig leaf, GenerationFlags flags) {
        class_2487 tag = new class_2487();
        // Both this Type entry and the noise Type store the number returned by getType() rather
        // than a name, so saved values depend on that mapping staying the same.
        tag.method_10569("Type", leaf.type.getType());
        tag.method_10556("UnlockRadius", leaf.unlockRadius);
        tag.method_10548("RadiusX", leaf.radiusX[0]);
        tag.method_10548("RadiusY", leaf.radiusY[0]);
        tag.method_10548("RadiusZ", leaf.radiusZ[0]);
        tag.method_10548("Exponent", leaf.exponent[0]);
        tag.method_10569("NumberOfLeaves", leaf.number[0]);
        tag.method_10548("LeafLength", leaf.leafLength[0]);
        tag.method_10548("LeafYDirection", leaf.yDirection[0]);
        // Leaf bends use method_10548 and carry a "Leaf" prefix. This differs from the
        // BendX/BendY/BendZ keys of the trunk, branch, twig and root compounds, which use
        // method_10569.
        tag.method_10548("LeafBendX", leaf.bendX[0]);
        tag.method_10548("LeafBendY", leaf.bendY[0]);
        tag.method_10548("LeafBendZ", leaf.bendZ[0]);

        tag.method_10556("EnableCenterRotation", leaf.enableCenterRotation);
        tag.method_10548("RotationTowardCenter", leaf.rotationTowardCenter[0]);
        tag.method_10556("EnableRadiusVariance", leaf.enableRadiusVariance);
        tag.method_10548("RadiusToX", leaf.radiusToX[0]);
        tag.method_10548("RadiusToY", leaf.radiusToY[0]);
        tag.method_10548("RadiusToZ", leaf.radiusToZ[0]);
        tag.method_10548("PalmDepth", leaf.palmDepth[0]);
        // These two entries copy GenerationFlags values that writeFlags also stores as
        // "UseStairsAndSlabsLeaf" and "KeepExistingLeaf". "KeepExisting" here means the leaf flag,
        // whereas "KeepExisting" in the GenerationFlags compound holds flags.keepExisting.
        tag.method_10556("UseStairsAndSlabs", flags.useStairsAndSlabsLeaf);
        tag.method_10556("KeepExisting", flags.keepExistingLeaf);
        tag.method_10566("Blocks", serializeBlockList(leaf.blocks));
        // Noise settings sit one level deeper, under LeafConfig then NoiseConfig.
        tag.method_10566("NoiseConfig", writeLeafNoiseConfig(leaf.noise));
        return tag;
    }

    private static class_2487 writeLeafNoiseConfig(LeafNoiseConfig noise) {
        class_2487 tag = new class_2487();
        tag.method_10556("Enabled", noise.enabled);
        tag.method_10569("Type", noise.type.getType());
        tag.method_10548("ScaleX", noise.scaleX[0]);
        tag.method_10548("ScaleY", noise.scaleY[0]);
        tag.method_10548("ScaleZ", noise.scaleZ[0]);
        // The noise seed is written with method_10544, a writer used nowhere else in this class.
        tag.method_10544("Seed", noise.noiseSeed);
        tag.method_10569("BlockMode", noise.blockMode[0]);
        tag.method_10566("BlockThresholds", serializeBlockThresholds(noise.blockThresholds));
        return tag;
    }

    /**
     * Produces one compound per entry, in list order, with "Block" holding the serialized block
     * state and "Value" holding element [0] of its percentage array. Two entries at 0.3 and 0.7
     * become two compounds with Value 0.3 and 0.7, and an empty list gives an empty list tag.
     */
    private static class_2499 serializeBlockThresholds(List<BlockWithFloat> blocks) {
        class_2499 list = new class_2499();
        for (BlockWithFloat block : blocks) {
            class_2487 blockTag = new class_2487();
            blockTag.method_10582("Block", ServerCustomBlocks.serialize(block.blockState()));
            blockTag.method_10548("Value", block.percentage()[0]);
            list.add(blockTag);
        }
        return list;
    }

    private static class_2487 writeSegmentConfig(SegmentConfig seg) {
        class_2487 tag = new class_2487();
        tag.method_10569("Segments", seg.segments[0]);
        tag.method_10548("OffsetTop", seg.offsetTop[0]);
        tag.method_10548("OffsetBottom", seg.offsetBottom[0]);
        return tag;
    }

    private static class_2487 writeTransformConfig(TransformConfig transform) {
        class_2487 tag = new class_2487();
        // Scale and the three axis rotations are saved as the raw values the config holds; no unit
        // conversion happens here.
        tag.method_10548("TreeScale", transform.treeScale[0]);
        tag.method_10548("XAxisRotation", transform.xAxisRotation[0]);
        tag.method_10548("YAxisRotation", transform.yAxisRotation[0]);
        tag.method_10548("ZAxisRotation", transform.zAxisRotation[0]);
        return tag;
    }

    private static class_2487 writeWindConfig(WindConfig wind) {
        class_2487 tag = new class_2487();
        tag.method_10548("Direction", wind.direction[0]);
        tag.method_10548("Power", wind.power[0]);
        return tag;
    }

    /**
     * Writes all twelve flags flat, including the KeepExisting and UseStairsAndSlabs pairs
     * suffixed Branch, Twig and Leaf. The unsuffixed pair holds flags.keepExisting and
     * flags.useStairsAndSlabs.
     */
    private static class_2487 writeFlags(GenerationFlags flags) {
        class_2487 tag = new class_2487();
        tag.method_10556("GenerateLeaves", flags.generateLeaves);
        tag.method_10556("GenerateBranches", flags.generateBranches);
        tag.method_10556("GenerateRoots", flags.generateRoots);
        tag.method_10556("GenerateTwigs", flags.generateTwigs);
        tag.method_10556("KeepExisting", flags.keepExisting);
        tag.method_10556("UseStairsAndSlabs", flags.useStairsAndSlabs);
        tag.method_10556("KeepExistingBranch", flags.keepExistingBranch);
        tag.method_10556("UseStairsAndSlabsBranch", flags.useStairsAndSlabsBranch);
        tag.method_10556("KeepExistingTwig", flags.keepExistingTwig);
        tag.method_10556("UseStairsAndSlabsTwig", flags.useStairsAndSlabsTwig);
        tag.method_10556("KeepExistingLeaf", flags.keepExistingLeaf);
        tag.method_10556("UseStairsAndSlabsLeaf", flags.useStairsAndSlabsLeaf);
        return tag;
    }

    /**
     * Same list shape as serializeBlockThresholds, but each compound holds only a "Block" string.
     * Order is kept, so a reader rebuilding the list gets the palette back in the same order, and
     * an empty palette writes an empty list tag.
     */
    private static class_2499 serializeBlockList(List<CustomBlockState> blocks) {
        class_2499 list = new class_2499();
        for (CustomBlockState block : blocks) {
            class_2487 blockTag = new class_2487();
            blockTag.method_10582("Block", ServerCustomBlocks.serialize(block));
            list.add(blockTag);
        }
        return list;
    }
}
