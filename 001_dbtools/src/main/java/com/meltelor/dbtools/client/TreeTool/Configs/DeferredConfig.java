/*
 * Four client-side switches, one each for trunk, branches, twigs and roots; by default only the
 * trunk is deferred.
 */
package com.meltelor.dbtools.client.TreeTool.Configs;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DeferredConfig {
    public boolean deferredTrunk = true;
    public boolean deferredBranches = false;
    public boolean deferredTwigs = false;
    public boolean deferredRoots = false;
}
