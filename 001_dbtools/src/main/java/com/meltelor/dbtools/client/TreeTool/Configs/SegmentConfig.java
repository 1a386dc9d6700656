/*
 * Three segment settings, the segment count and the top and bottom offsets, each in a one-element
 * array and defaulting to 2, 1 and 0.5.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class SegmentConfig {

    public int[] segments = new int[]{2};
    public float[] offsetTop = new float[]{1f};
    public float[] offsetBottom = new float[]{0.5f};

    public SegmentConfig() {
    }
}
