/*
 * Lists the house roof styles, each with a readable label. getDisplayNames returns the labels in
 * declaration order, so an index picked from that array maps back to the same constant.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectTheme;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum HouseRoofType {
    STEPPED_GABLE("Stepped Gable"),
    GABLE("Gable"),
    PYRAMID("Pyramid Gable"),
    TOWER("Tower"),
    WALL_PATTERN("Wall Pattern"),
    WALLED("Walled"),
    SLABBED("Slabbed"),
    THICK_GABLE("Thick Gable"),
    LOW_ANGLE("Low Angle"),
    HIGH_ANGLE("High Angle"),
    FLAT("Flat");

    private final String displayName;

    HouseRoofType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Position i in the result matches values()[i]; for example, index 2 is "Pyramid Gable" for
     * PYRAMID.
     */
    public static String[] getDisplayNames() {
        return Arrays.stream(values()).map(HouseRoofType::getDisplayName).toArray(String[]::new);
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
