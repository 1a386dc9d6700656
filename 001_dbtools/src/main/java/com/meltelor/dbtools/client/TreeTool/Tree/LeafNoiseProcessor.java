/*
 * Rewrites config.leaf.region by sampling a seeded noise field at each stored block and replacing
 * the block with the state of the first threshold it satisfies. Entries where method_26215 is
 * true, or whose block is a class_2510, class_2482 or class_2544, pass through unchanged. Results
 * collect in a second region that is copied back only after the scan, so the config's region is
 * edited in place.
 */
package com.meltelor.dbtools.client.TreeTool.Tree;

import com.meltelor.dbtools.client.TreeTool.Configs.LeafNoiseConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.TreeConfig;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.noise.MetaballNoise;
import com.moulberry.axiom.noise.NoiseInterface;
import com.moulberry.axiom.noise.SimplexNoise;
import com.moulberry.axiom.noise.SplatterNoise;
import com.moulberry.axiom.noise.VoronoiEdgesNoise;
import com.moulberry.axiom.noise.WhiteNoise;
import com.moulberry.axiom.noise.WorleyNoise;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.BlockManipulation;
import com.moulberry.axiom.utils.BlockWithFloat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class LeafNoiseProcessor
{
    public static void applyNoiseVariation(TreeConfig config)
    {
        // Exits before touching the region, because with no thresholds every other block would be
        // removed.
        if (!config.leaf.noise.enabled) return;
        if (config.leaf.noise.blockThresholds.isEmpty()) return;

        NoiseInterface noise = createNoiseInterface(config.leaf.noise.type, config.leaf.noise.noiseSeed);

        class_2338.class_2339 mutableBlockPos = new class_2338.class_2339();
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        ChunkedBlockRegion modifiedRegion = new ChunkedBlockRegion();

        // Noise scale per axis, truncated to int
        int baselineX = (int) config.leaf.noise.scaleX[0];
        // Only element 0 of each scale array is used, and the cast truncates, so a scale of 2.9
        // samples as 2.
        int baselineY = (int) config.leaf.noise.scaleY[0];
        int baselineZ = (int) config.leaf.noise.scaleZ[0];

        config.leaf.region.forEachEntry((x, y, z, blockState) ->
        {
            // These are copied unchanged and never sampled.
            if (blockState.method_26215() || blockState.method_26204() instanceof class_2510
                    || blockState.method_26204() instanceof class_2482 || blockState.method_26204() instanceof class_2544)
            {
                modifiedRegion.addBlock(x, y, z, blockState);
                return;
            }

            // Sample the noise at the block center; blocks above every threshold are dropped
            float noiseValue = noise.evaluate((x + 0.5) / baselineX, (y + 0.5)/ baselineY, (z + 0.5) / baselineZ);

            // The first match in list order wins: noise 0.3 gives 30, so with percentages 20, 50
            // and 80 the 50 entry is placed.
            for (BlockWithFloat blockThreshold : config.leaf.noise.blockThresholds)
            {
                if (noiseValue * 100.0f <= blockThreshold.percentage()[0])
                {
                    BlockManipulation.setWithCopyPropertiesAndTypeReplace(
                            modifiedRegion, x, y, z,
                            blockThreshold.blockState(),
                            true, true,
                            blockThreshold.randomProperties(),
                            maskContext, mutableBlockPos
                    );
                    break;
                }
            }
        });

        // The same region object is cleared and refilled, so anything holding config.leaf.region
        // sees the result.
        config.leaf.region.clear();
        modifiedRegion.forEachEntry(config.leaf.region::addBlock);
    }

    /**
     * Each call builds fresh noise from the seed with fixed parameters, and the default arm gives
     * the same noise as VORONOI_EDGES.
     */
    private static NoiseInterface createNoiseInterface(LeafNoiseConfig.NoiseType type, long seed)
    {
        return switch (type)
        {
            case SIMPLEX -> new SimplexNoise(seed);
            case VORONOI_EDGES -> new VoronoiEdgesNoise(seed, 1.0f);
            case WORLEY -> new WorleyNoise(seed, 1.0f, -1.0f, 0.7f,0.3f);
            case METABALL -> new MetaballNoise(seed, 1.0f, 1.0f);
            case WHITE -> new WhiteNoise(seed);
            case SPLATTER -> new SplatterNoise(seed, 10.0f, 10.0f, 10.0f);
            default -> new VoronoiEdgesNoise(seed, 1.0f);
        };
    }
}
