package com.meltelor.dbtools.client.PrototypeTool.ObjectTheme;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum TowerRoofType {
    CONE("Cone"),
    HALF_SPHERE("Half Sphere"),
    SLABBED("Slabbed"),
    FLAT("Flat");

    private final String displayName;

    TowerRoofType(String displayName) {
        this.displayName = displayName;
    }

    public static String[] getDisplayNames() {
        return Arrays.stream(values()).map(TowerRoofType::getDisplayName).toArray(String[]::new);
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
