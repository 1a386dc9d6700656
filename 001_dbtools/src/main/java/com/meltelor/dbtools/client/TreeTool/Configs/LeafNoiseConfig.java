/*
 * Settings for leaf noise: an on/off switch that is off by default, the noise kind, per-axis
 * scale, a seed, a list of block-and-threshold pairs and a block mode. The noise kind is a
 * NoiseType, which maps numeric codes to constants.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.moulberry.axiom.utils.BlockWithFloat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class LeafNoiseConfig {
    public boolean enabled = false;

    public NoiseType type = NoiseType.VORONOI_EDGES;

    public float[] scaleX = new float[]{10.0f};
    public float[] scaleY = new float[]{10.0f};
    public float[] scaleZ = new float[]{10.0f};

    /**
     * Drawn when the object is constructed, so each new instance gets its own random seed unless
     * the field is overwritten.
     */
    public long noiseSeed = ThreadLocalRandom.current().nextLong();

    public List<BlockWithFloat> blockThresholds = new ArrayList<>();

    public int[] blockMode = new int[]{1};

    @Environment(EnvType.CLIENT)
    public enum NoiseType {
        SIMPLEX(0, "Simplex"),
        VORONOI_EDGES(1, "Voronoi Edges"),
        WORLEY(2, "Worley"),
        METABALL(3, "Metaball"),
        WHITE(4, "White Noise"),
        SPLATTER(5, "Splatter");

        private final int type;
        private final String description;

        NoiseType(int type, String description) {
            this.type = type;
            this.description = description;
        }

        /**
         * Unknown codes fall back to VORONOI_EDGES instead of throwing; fromType(3) gives
         * METABALL, while fromType(9) or fromType(-1) gives VORONOI_EDGES.
         */
        public static NoiseType fromType(int code) {
            for (NoiseType value : values()) {
                if (value.type == code) {
                    return value;
                }
            }
            return VORONOI_EDGES;
        }

        public int getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }

    public LeafNoiseConfig() {
    }
}
