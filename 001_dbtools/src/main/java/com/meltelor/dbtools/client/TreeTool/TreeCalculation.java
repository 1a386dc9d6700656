package com.meltelor.dbtools.client.TreeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only placeholder with no members yet.
 */
@Environment(EnvType.CLIENT)
public class TreeCalculation {
}
