/*
 * Holds wind direction and power in one-element arrays filled by LoadSettings; windVector and
 * windVectorInt start null.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2382;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class WindConfig {
    public float[] direction = {0.0f};
    public float[] power = {0.0f};

    public class_243 windVector;
    public class_2382 windVectorInt;
}
