/*
 * Groups every tree setting in one object: trunk, branch, twig, root and leaf settings, plus
 * transform, wind, generation flags, meta data, segment and deferral settings. Each group is
 * created new on construction, so two TreeConfig instances never share a settings object.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TreeConfig {
    public TrunkConfig trunk = new TrunkConfig();
    public BranchConfig branch = new BranchConfig();
    public TwigConfig twig = new TwigConfig();
    public RootConfig root = new RootConfig();

    public LeafConfig leaf = new LeafConfig();

    public TransformConfig transform = new TransformConfig();

    public WindConfig wind = new WindConfig();

    public GenerationFlags flags = new GenerationFlags();

    public TreeMeta meta = new TreeMeta();

    public SegmentConfig segment = new SegmentConfig();

    public DeferredConfig deferred = new DeferredConfig();

    public TreeConfig() {

    }
}
