/*
 * Scale and per-axis rotation for a whole tree, each kept in a one-element array, with defaults of
 * scale 1 and rotations of 0.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TransformConfig {

    //scale
    public float[] treeScale = new float[]{1f};
    //rotation
    public float[] xAxisRotation = new float[]{0f};
    public float[] yAxisRotation = new float[]{0f};
    public float[] zAxisRotation = new float[]{0f};

    public TransformConfig() {
    }
}
