/*
 * Holds the settings of one client-only path or ring setup in one object: an origin with its
 * gizmos, shared curve and loop options, ring sizing, and path slack, inversion and per-point
 * configs with a selection index.
 */
package com.meltelor.dbtools.client.TreeTool;

import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.tools.path.PointConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public class PathSet {

    private final class_2338 origin = new class_2338(class_2382.field_11176);
    private final List<Gizmo> gizmos = new ArrayList<>();
    private class_2680 lastActiveBlock = null;
    /**
     * A one-element array, so code holding the array can change the curve type in place. It starts
     * at 1.
     */
    private final int[] curveType = new int[]{1};
    private boolean looped = false;
    private boolean useStairsAndSlabs = false;

    //Ring
    private final int[] shape = {0};
    private final int[] radius = {0};
    private final int[] depth = {0};

    //Path
    private final int[] slack = {20};
    /**
     * The slack above follows the same one-element array pattern, with a default of 20.
     */
    private boolean inverted = false;
    private final List<PointConfig> pointConfigs = new ArrayList<>();
    /**
     * Starts at -1, which is outside any list index. The deselect index below uses the same start
     * value.
     */
    private int activePoint = -1;
    private int justDeselectedPoint = -1;

}
