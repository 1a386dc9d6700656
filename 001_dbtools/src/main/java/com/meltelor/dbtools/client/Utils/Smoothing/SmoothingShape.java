/*
 * Names the four optional shape groups; SmoothingConfig switches each one on with a non-empty
 * block list.
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Shape groups a smoothing pass may use. */
@Environment(EnvType.CLIENT)
public enum SmoothingShape {
    STAIR,
    SLAB,
    WALL,
    TRAPDOOR
}
