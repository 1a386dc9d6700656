/*
 * Immutable pairing of a root's gizmos with their TreePointConfig entries; unlike Branch it
 * carries no direction.
 */
package com.meltelor.dbtools.client.TreeTool.Tree.Records;

import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.moulberry.axiom.gizmo.Gizmo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record Root(
        List<Gizmo> gizmos,
        List<TreePointConfig> pointConfigs
) {}
