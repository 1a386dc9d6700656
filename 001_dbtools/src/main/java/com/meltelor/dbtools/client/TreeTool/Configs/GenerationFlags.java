/*
 * Client-side switches for tree generation: whether leaves, branches, roots and twigs are
 * generated, and, per part, whether existing blocks are kept and whether stairs and slabs are
 * used.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class GenerationFlags {
    public boolean generateLeaves = true;

    public boolean generateBranches = true;

    public boolean generateRoots = true;

    public boolean generateTwigs = true;

    public boolean keepExisting = false;

    public boolean useStairsAndSlabs = true;

    public boolean keepExistingBranch = false;

    public boolean useStairsAndSlabsBranch = true;

    public boolean keepExistingTwig = false;

    public boolean useStairsAndSlabsTwig = true;

    /**
     * Unlike the other keepExisting flags, this one defaults to true.
     */
    public boolean keepExistingLeaf = true;

    public boolean useStairsAndSlabsLeaf = true;
}
