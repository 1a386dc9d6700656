/*
 * Pairs a transformed block region with a three-element x/y/z position offset; ThemeType's loaders
 * build these.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectTheme;

import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PatternRegion(TransformedBlockRegions transformedBlockRegions, int[] positionOffset) {


}
