/*
 * Copies a saved preset compound tag into an existing TreeConfig and seed field. Whole sections
 * missing from the tag leave the current settings as they were. loadSettings reads the top-level
 * keys and hands each present section's compound to its own loader. Each loader overwrites element
 * 0 of the config's one-element arrays and takes a literal default for every missing key. Block
 * lists go through deserializeBlockList or deserializeBlockThresholds and replace the config's
 * list only when they yield at least one entry.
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
import com.meltelor.dbtools.client.Utils.VersionUtilsClient;
import com.moulberry.axiom.VersionUtilsNbt;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.custom_blocks.ServerCustomBlocks;
import com.moulberry.axiom.utils.BlockWithFloat;
import com.moulberry.axiom.utils.NbtHelper;

import imgui.moulberry92.type.ImString;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2487;
import net.minecraft.class_2520;

@Environment(EnvType.CLIENT)
public class LoadSettings {
    /**
     * Always returns true. A tag with no known keys still overwrites the seed, with "0" when Seed
     * is absent.
     */
    public static boolean loadSettings(TreeConfig config, ImString seed, class_2487 tag) {
        // Version is read but currently unused
        VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "Version", 0);

        // Load seed
        seed.set(VersionUtilsNbt.helperCompoundTagGetStringOr(tag, "Seed", "0"), false);

        // Load each config section
        if (tag.method_10545("TrunkConfig")) {
            // A section loads only when its key passes the method_10545 check, so a preset
            // without, for example, RootConfig keeps the current root settings instead of
            // resetting them.
            loadTrunkConfig(config.trunk, VersionUtilsClient.getCompoundOrEmpty(tag, "TrunkConfig"));
        }
        if (tag.method_10545("BranchConfig")) {
            loadBranchConfig(config.branch, VersionUtilsClient.getCompoundOrEmpty(tag, "BranchConfig"));
        }
        if (tag.method_10545("TwigConfig")) {
            loadTwigConfig(config.twig, VersionUtilsClient.getCompoundOrEmpty(tag, "TwigConfig"));
        }
        if (tag.method_10545("RootConfig")) {
            loadRootConfig(config.root, VersionUtilsClient.getCompoundOrEmpty(tag, "RootConfig"));
        }
        if (tag.method_10545("LeafConfig")) {
            loadLeafConfig(config.leaf, VersionUtilsClient.getCompoundOrEmpty(tag, "LeafConfig"));
        }
        if (tag.method_10545("SegmentConfig")) {
            loadSegmentConfig(config.segment, VersionUtilsClient.getCompoundOrEmpty(tag, "SegmentConfig"));
        }
        if (tag.method_10545("TransformConfig")) {
            loadTransformConfig(config.transform, VersionUtilsClient.getCompoundOrEmpty(tag, "TransformConfig"));
        }
        if (tag.method_10545("WindConfig")) {
            loadWindConfig(config.wind, VersionUtilsClient.getCompoundOrEmpty(tag, "WindConfig"));
        }
        if (tag.method_10545("GenerationFlags")) {
            loadFlags(config.flags, VersionUtilsClient.getCompoundOrEmpty(tag, "GenerationFlags"));
        }

        return true;
    }

    private static void loadTrunkConfig(TrunkConfig trunk, class_2487 tag) {
        // Inside a present section, a missing key falls back to the literal given here, not to the
        // field's current value, so a partial section resets the fields it does not list.
        trunk.length[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Length", 18.5f);
        trunk.radiusBegin[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusBegin", 1.1f);
        trunk.radiusEnd[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusEnd", 0.0f);
        trunk.endXOffset[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "EndXOffset", 1);
        trunk.endZOffset[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "EndZOffset", 4);
        trunk.bendX[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendX", 6);
        trunk.bendY[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendY", 0);
        trunk.bendZ[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendZ", 6);
        // Stored as WriteSettings writes it: 0 Circular, 1 Multi-Lobed Foil, 2 Four Splines.
        trunk.shape[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "Shape", 0);
        trunk.lobeCount[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "LobeCount", 4);
        
        // Load twist rotations (with migration from old TwistDegrees config)
        if (tag.method_10545("TwistRotations")) {
            // TwistRotations wins when both keys exist; TwistDegrees is read only as a fallback.
            trunk.twistRotations[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "TwistRotations", 0.0f);
        } else if (tag.method_10545("TwistDegrees")) {
            // Migrate: old config used degrees, new uses rotations
            float degrees = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "TwistDegrees", 0.0f);
            // Degrees are divided by 360 to give turns; a stored 180 loads as 0.5 and 720 loads as
            // 2.0.
            trunk.twistRotations[0] = degrees / 360.0f;
        } else {
            // With neither key present the twist is reset to zero rather than kept.
            trunk.twistRotations[0] = 0.0f;
        }

        List<CustomBlockState> blocks = deserializeBlockList(tag, "Blocks");
        // An empty result keeps the blocks already on the config. That happens when the key is
        // missing or when no entry resolved.
        if (!blocks.isEmpty()) {
            trunk.blocks = blocks;
        }
    }

    private static void loadBranchConfig(BranchConfig branch, class_2487 tag) {
        // Same pattern as the trunk loader, without any remapping. Note BendY falls back to -1
        // here, while the other bends fall back to 0.
        branch.perSegment[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "PerSegment", 5);
        branch.length[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Length", 10.5f);
        branch.lengthVariance[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LengthVariance", 0.0f);
        branch.radiusBegin[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusBegin", 0.65f);
        branch.radiusEnd[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusEnd", 0.0f);
        branch.climbRate[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "ClimbRate", 0.055f);
        branch.lengthFalloff[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LengthFalloff", 0.8f);
        branch.radiusFalloff[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusFalloff", 0.8f);
        branch.yDirection[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "YDirection", 0.4f);
        branch.bendX[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendX", 0);
        branch.bendY[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendY", -1);
        branch.bendZ[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendZ", 0);

        List<CustomBlockState> blocks = deserializeBlockList(tag, "Blocks");
        if (!blocks.isEmpty()) {
            branch.blocks = blocks;
        }
    }

    private static void loadTwigConfig(TwigConfig twig, class_2487 tag) {
        // These fallbacks equal the field initializers in TwigConfig, so a section with missing
        // keys gives the same values as a fresh TwigConfig.
        twig.perBranch[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "PerBranch", 3);
        twig.length[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Length", 3.0f);
        twig.lengthVariance[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LengthVariance", 0.0f);
        twig.radiusBegin[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusBegin", 0.3f);
        twig.radiusEnd[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusEnd", 0.0f);
        twig.yDirection[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "YDirection", 0.2f);
        twig.bendX[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendX", 0);
        twig.bendY[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendY", 0);
        twig.bendZ[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendZ", 0);

        List<CustomBlockState> blocks = deserializeBlockList(tag, "Blocks");
        if (!blocks.isEmpty()) {
            twig.blocks = blocks;
        }
    }

    private static void loadRootConfig(RootConfig root, class_2487 tag) {
        // A missing NumberOfRoots loads as zero, while the other root keys fall back to nonzero
        // values such as a YDirection of -2.
        root.numberOfRoots[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "NumberOfRoots", 0);
        root.length[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Length", 17.5f);
        root.lengthVariance[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LengthVariance", 5.0f);
        root.radiusBegin[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusBegin", 1.1f);
        root.radiusEnd[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusEnd", 0.0f);
        root.yDirection[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "YDirection", -2.0f);
        root.bendX[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendX", 0);
        root.bendY[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendY", 3);
        root.bendZ[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BendZ", -3);

        List<CustomBlockState> blocks = deserializeBlockList(tag, "Blocks");
        if (!blocks.isEmpty()) {
            root.blocks = blocks;
        }
    }

    private static void loadLeafConfig(LeafConfig leaf, class_2487 tag) {
        leaf.type = LeafConfig.LeafType.fromType(VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "Type", 0));
        leaf.unlockRadius = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "UnlockRadius", true);
        leaf.radiusX[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusX", 4.0f);
        leaf.radiusY[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusY", 1.5f);
        leaf.radiusZ[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusZ", 4.0f);
        leaf.exponent[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Exponent", 3.0f);

        leaf.number[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "NumberOfLeaves", 5);

        leaf.leafLength[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LeafLength", 10.0f);
        // These keys carry a Leaf prefix (LeafLength, LeafYDirection, LeafBendX/Y/Z), unlike the
        // plain names used in the other sections, so presets must use these exact names.
        leaf.yDirection[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LeafYDirection", 0.0f);
        leaf.bendX[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LeafBendX", 0.0f);
        leaf.bendY[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LeafBendY", 5.0f);
        leaf.bendZ[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "LeafBendZ", 0.0f);
        leaf.enableCenterRotation = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "EnableCenterRotation", false);
        leaf.rotationTowardCenter[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RotationTowardCenter", 0.0f);
        leaf.enableRadiusVariance = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "EnableRadiusVariance", false);
        leaf.radiusToX[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusToX", 5.0f);
        leaf.radiusToY[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusToY", 2.0f);
        leaf.radiusToZ[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "RadiusToZ", 5.0f);
        leaf.palmDepth[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "PalmDepth", 1.0f);

        List<CustomBlockState> blocks = deserializeBlockList(tag, "Blocks");
        if (!blocks.isEmpty()) {
            leaf.blocks = blocks;
        }

        // Load noise config if present
        if (tag.method_10545("NoiseConfig")) {
            // Noise settings are nested inside the leaf section. They load only when that nested
            // key exists, so noise follows the same keep-if-absent rule as the top-level sections.
            loadLeafNoiseConfig(leaf.noise, VersionUtilsClient.getCompoundOrEmpty(tag, "NoiseConfig"));
        }
    }

    private static void loadLeafNoiseConfig(LeafNoiseConfig noise, class_2487 tag) {
        noise.enabled = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "Enabled", false);
        noise.type = LeafNoiseConfig.NoiseType.fromType(VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "Type", 1));
        noise.scaleX[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "ScaleX", 10.0f);
        noise.scaleY[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "ScaleY", 10.0f);
        noise.scaleZ[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "ScaleZ", 10.0f);
        // noiseSeed is read as a long and falls back to 0. It is separate from the preset's string
        // Seed.
        noise.noiseSeed = VersionUtilsNbt.helperCompoundTagGetLongOr(tag, "Seed", 0L);
        noise.blockMode[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "BlockMode", 1);

        List<BlockWithFloat> blockThresholds = deserializeBlockThresholds(tag, "BlockThresholds");
        // As with block lists, an empty thresholds list leaves the existing thresholds in place.
        if (!blockThresholds.isEmpty()) {
            noise.blockThresholds = blockThresholds;
        }
    }

    private static List<BlockWithFloat> deserializeBlockThresholds(class_2487 tag, String key) {
        List<BlockWithFloat> list = new ArrayList<>();

        for (class_2520 blockTag : NbtHelper.getList(tag, key, 10)) {
            // Each list entry is cast to class_2487 without a check, and its Block string and
            // Value float (as WriteSettings writes them) are read from it.
            class_2487 blockPercentage = (class_2487) blockTag;
            String block = blockPercentage.method_10558("Block");
            float percentage = blockPercentage.method_10583("Value");
            // A block string that ServerCustomBlocks cannot resolve is replaced by the fixed state
            // from class_2246.field_10340 rather than dropped, so every saved threshold keeps its
            // place. The percentage is wrapped in a new one-element array.
            list.add(new BlockWithFloat(
                    Objects.requireNonNullElse(ServerCustomBlocks.deserialize(block), (CustomBlockState) class_2246.field_10340.method_9564()),
                    new float[]{percentage}, null));
        }

        // The list is built fresh on each call, so its order follows the stored list entry for
        // entry.
        return list;
    }

    private static void loadSegmentConfig(SegmentConfig seg, class_2487 tag) {
        // Segment count and offsets are plain overwrites with no bounds checks.
        seg.segments[0] = VersionUtilsNbt.helperCompoundTagGetIntOr(tag, "Segments", 2);
        seg.offsetTop[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "OffsetTop", 1.0f);
        seg.offsetBottom[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "OffsetBottom", 0.5f);
    }

    private static void loadTransformConfig(TransformConfig transform, class_2487 tag) {
        // TreeScale falls back to 1 and each axis rotation to 0 when its key is absent.
        transform.treeScale[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "TreeScale", 1.0f);
        transform.xAxisRotation[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "XAxisRotation", 0.0f);
        transform.yAxisRotation[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "YAxisRotation", 0.0f);
        transform.zAxisRotation[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "ZAxisRotation", 0.0f);
    }

    private static void loadWindConfig(WindConfig wind, class_2487 tag) {
        // Only direction and power are loaded; windVector and windVectorInt are not touched here.
        wind.direction[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Direction", 0.0f);
        wind.power[0] = VersionUtilsNbt.helperCompoundTagGetFloatOr(tag, "Power", 0.0f);
    }

    private static void loadFlags(GenerationFlags flags, class_2487 tag) {
        // Each flag has its own fallback. keepExistingLeaf falls back to true, while the general,
        // branch and twig keepExisting flags fall back to false.
        flags.generateLeaves = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "GenerateLeaves", true);
        flags.generateBranches = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "GenerateBranches", true);
        flags.generateRoots = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "GenerateRoots", false);
        flags.generateTwigs = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "GenerateTwigs", true);
        flags.keepExisting = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "KeepExisting", false);
        flags.useStairsAndSlabs = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "UseStairsAndSlabs", true);

        // Branch-specific flags
        flags.keepExistingBranch = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "KeepExistingBranch", false);
        flags.useStairsAndSlabsBranch = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "UseStairsAndSlabsBranch", true);

        // Twig-specific flags
        flags.keepExistingTwig = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "KeepExistingTwig", false);
        flags.useStairsAndSlabsTwig = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "UseStairsAndSlabsTwig", true);

        // Leaf-specific flags
        flags.keepExistingLeaf = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "KeepExistingLeaf", true);
        flags.useStairsAndSlabsLeaf = VersionUtilsNbt.helperCompoundTagGetBooleanOr(tag, "UseStairsAndSlabsLeaf", true);
    }

    // Helper method to deserialize block lists from NBT
    private static List<CustomBlockState> deserializeBlockList(class_2487 tag, String key) {
        // The result is built fresh for each call and becomes the config's list only when it is
        // non-empty.
        List<CustomBlockState> list = new ArrayList<>();

        for (class_2520 blockTag : NbtHelper.getList(tag, key, 10)) {
            class_2487 block = (class_2487) blockTag;
            String blockStr = block.method_10558("Block");
            // Entries for which ServerCustomBlocks returns null are skipped, unlike in
            // deserializeBlockThresholds. So the result can be shorter than the stored list, or
            // empty, and callers treat an empty result as nothing to load.
            CustomBlockState state = ServerCustomBlocks.deserialize(blockStr);
            if (state != null) {
                list.add(state);
            }
        }

        return list;
    }

}
