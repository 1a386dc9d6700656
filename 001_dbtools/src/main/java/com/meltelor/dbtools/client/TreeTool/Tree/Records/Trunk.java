/*
 * Immutable pairing of a trunk's gizmos with their TreePointConfig entries; like Root it carries
 * no direction.
 */
package com.meltelor.dbtools.client.TreeTool.Tree.Records;

import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.moulberry.axiom.gizmo.Gizmo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record Trunk(
        List<Gizmo> gizmos,
        List<TreePointConfig> pointConfigs
) {}
