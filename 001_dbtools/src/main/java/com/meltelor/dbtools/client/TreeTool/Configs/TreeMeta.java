/*
 * Run-time context kept with a tree configuration: a curve type code, a saved block position, a
 * block region, a random source and a reference back to the TreeTool. All of these except
 * curveType start as null.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import com.meltelor.dbtools.client.TreeTool.TreeTool;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(EnvType.CLIENT)
public class TreeMeta {

    public int[] curveType = new int[]{4};

    public class_2338 savedBlockPos = null;

    public ChunkedBlockRegion chunkedBlockRegion = null;

    public Random random;

    public TreeTool treeTool = null;

}
