/*
 * Holds the leaf settings: a block list, per-axis radii with a second set of radii, an exponent, a
 * count, direction, length, bend, center rotation and palm depth values, per-axis rotations, a
 * block region, a curve type, a shape picked by LeafType and nested noise settings. Numeric values
 * live in one-element arrays so they can be changed in place through the array reference.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class LeafConfig {

    public List<CustomBlockState> blocks = new ArrayList<>();

    public float[] radiusX = new float[]{4.0f};
    public float[] radiusY = new float[]{1.4f};
    public float[] radiusZ = new float[]{4.0f};

    public float[] exponent = new float[]{3.0f};
    public boolean unlockRadius = true;
    public boolean enableRadiusVariance = false;
    public float[] radiusToX = new float[]{5.0f};
    public float[] radiusToY = new float[]{2.0f};
    public float[] radiusToZ = new float[]{5.0f};

    public int[] number = new int[]{1};

    public float[] yDirection = new float[]{0f};
    public float[] leafLength = new float[]{10.0f};
    public float[] bendX = new float[]{0};
    public float[] bendY = new float[]{5.0f};
    public float[] bendZ = new float[]{0};
    public float[] rotationTowardCenter = new float[]{0f};
    public boolean enableCenterRotation = false;
    public float[] palmDepth = new float[]{1};

    public float[] rotationX = new float[]{0.0f};
    public float[] rotationY = new float[]{0.0f};
    public float[] rotationZ = new float[]{0.0f};

    /**
     * Created fresh for each LeafConfig, so separate instances never share one region object.
     */
    public ChunkedBlockRegion region = new ChunkedBlockRegion();

    public int curveType = 4;
    public LeafType type = LeafType.SPHERE;

    public LeafNoiseConfig noise = new LeafNoiseConfig();

    /**
     * Each constant carries a numeric code and a display label; the codes 0, 1 and 2 follow
     * declaration order.
     */
    @Environment(EnvType.CLIENT)
    public enum LeafType {
        SPHERE(0, "Sphere"),
        SUPER_SPHERE(1, "Super Sphere"),
        PALM(2, "Palm");

        private final int type;
        private final String description;

        LeafType(int type, String description) {
            this.type = type;
            this.description = description;
        }

        /**
         * A linear search over the codes: fromType(2) returns PALM. An unknown code such as 3
         * throws IllegalArgumentException instead of falling back to a default.
         */
        public static LeafType fromType(int code) {
            for (LeafType value : values()) {
                if (value.type == code) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid LeafType code: " + code);
        }

        public int getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }

    public LeafConfig() {}
}
