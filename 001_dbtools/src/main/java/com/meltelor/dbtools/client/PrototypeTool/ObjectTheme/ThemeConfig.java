/*
 * Holds one theme's materials: eight block values for edges, roofs and walls, five single pattern
 * regions, a map of raw asset blueprints, and an ordered wall-pattern list. When ThemeType fills
 * it, the map is keyed by each resource location's toString() and the list's first entry is the
 * plain full-wall pattern.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectTheme;

import com.moulberry.axiom.blueprint.RawBlueprint;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public record ThemeConfig(
        class_2680 stairEdge,
        class_2680 slabEdge,
        class_2680 fullEdge,

        // ----- BlockState Roofs
        class_2680 stairRoof,
        class_2680 slabRoof,
        class_2680 fullRoof,


        class_2680 fullWall,
        class_2680 fullWallRoof,


        // ------ Blueprints
        PatternRegion fullWallPattern,
        PatternRegion fullWallEdgePattern,

        PatternRegion innerFloorPattern,

        PatternRegion topWallPattern,
        PatternRegion topWallEdgePattern,

        Map<String, RawBlueprint> assets,
        List<PatternRegion> wallPatterns
) {
}
