/*
 * Immutable holder for a branch's gizmos, their TreePointConfig entries and a class_243 direction;
 * the record keeps the list references as passed.
 */
package com.meltelor.dbtools.client.TreeTool.Tree.Records;

import com.meltelor.dbtools.client.TreeTool.TreePointConfig;
import com.moulberry.axiom.gizmo.Gizmo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public record Branch(
        List<Gizmo> gizmos,
        List<TreePointConfig> pointConfigs,
        class_243 direction
) {}
