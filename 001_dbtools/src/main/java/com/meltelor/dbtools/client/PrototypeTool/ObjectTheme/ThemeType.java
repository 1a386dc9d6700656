/*
 * Gives each theme constant a ThemeConfig built from blueprint resources when loadAllThemes runs.
 * Before that call, or for a constant the loadConfig switch does not handle, getConfig returns
 * null. Paths resolve under "blueprints/<folderName>/" in the given namespace. A missing or
 * unreadable pattern file becomes an empty region rather than an exception, so BRICKS always gets
 * a config. The config field is mutable state on the shared enum constant, and every later load
 * replaces it.
 */
package com.meltelor.dbtools.client.PrototypeTool.ObjectTheme;

import com.meltelor.dbtools.client.DBToolsClient;
import com.meltelor.dbtools.client.Utils.VersionUtilsClient;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.blueprint.RawBlueprint;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
public enum ThemeType {

    BRICKS("Bricks", "bricks");

    private final String displayName;
    private final String folderName;
    /**
     * Null until loadConfig assigns it.
     */
    private ThemeConfig config;

    ThemeType(String displayName, String folderName) {
        this.displayName = displayName;
        this.folderName = folderName;
    }

    /**
     * Must be called before getConfig is used; it loads every constant in declaration order with
     * the same resource manager and namespace.
     */
    public static void loadAllThemes(class_3300 resourceManager, String namespace) {
        for (ThemeType theme : ThemeType.values()) {
            theme.loadConfig(resourceManager, namespace);
        }
    }

    /**
     * Starts with an empty region and null block entities, so the not-found and IOException paths
     * still return a usable PatternRegion; positionOffset is passed through unchanged.
     */
    private static PatternRegion loadBlockRegion(class_3300 resourceManager, class_2960 resourceLocation, int[] positionOffset) {
        TransformedBlockRegions transformedBlockRegions = new TransformedBlockRegions(new ChunkedBlockRegion(), null);
        try {
            Optional<class_3298> resourceOpt = resourceManager.method_14486(resourceLocation);
            // A missing file only logs a warning, and the empty region is returned.
            if (resourceOpt.isEmpty()) {
                DBToolsClient.LOGGER.warn("Blueprint not found: {}", resourceLocation);
                return new PatternRegion(transformedBlockRegions, positionOffset);
            }
            // Only a successful read replaces the empty region. An IOException from the read jumps
            // to the catch and leaves the empty region in place. The try-with-resources closes the
            // stream either way.
            try (InputStream inputStream = resourceOpt.get().method_14482()) {
                Blueprint blueprint = BlueprintIo.readBlueprint(inputStream);
                transformedBlockRegions = new TransformedBlockRegions(blueprint.blockRegion(), blueprint.blockEntities());
            }
        } catch (IOException e) {
            DBToolsClient.LOGGER.error("Error loading blueprint: {}", resourceLocation, e);
        }
        return new PatternRegion(transformedBlockRegions, positionOffset);
    }

    /**
     * Lists every resource under the location's path whose path ends in ".bp", using method_14488
     * with the directory string and a filter. Each one is read as a RawBlueprint and stored under
     * loc.toString().
     */
    private static Map<String, RawBlueprint> loadAssets(class_3300 resourceManager, class_2960 resourceLocation) {
        Map<String, RawBlueprint> assets = new HashMap<>();
        try {
            Map<class_2960, class_3298> resources = resourceManager.method_14488(
                    resourceLocation.method_12832(), // directory prefix
                    loc -> loc.method_12832().endsWith(".bp")); // filter for .bp files

            for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
                class_2960 loc = entry.getKey();
                class_3298 resource = entry.getValue();
                // One unreadable file is logged and skipped, and the remaining files still load.
                try (InputStream inputStream = resource.method_14482()) {
                    RawBlueprint rawBlueprint = BlueprintIo.readRawBlueprint(inputStream);
                    assets.put(loc.toString(), rawBlueprint);
                } catch (IOException e) {
                    DBToolsClient.LOGGER.error("Error loading asset blueprint: {}", loc, e);
                }
            }
        } catch (Exception e) {
            // Any exception during listing is logged and yields an empty or partly filled map
            // instead of propagating.
            DBToolsClient.LOGGER.error("Error listing asset blueprints in path: {}", resourceLocation, e);
        }
        return assets;
    }

    /**
     * The list always starts with base, so index 0 is the plain wall and the alternates follow;
     * with no alternates the list has exactly one element.
     */
    private static List<PatternRegion> loadWallPatterns(class_3300 resourceManager, String namespace, String baseFolder, PatternRegion base) {
        List<PatternRegion> patterns = new ArrayList<>();
        patterns.add(base);
        // A trailing slash is stripped: "blueprints/bricks/" becomes "blueprints/bricks", so the
        // prefix below becomes "blueprints/bricks/fullwall_alt".
        String folder = baseFolder.endsWith("/") ? baseFolder.substring(0, baseFolder.length() - 1) : baseFolder;
        Map<class_2960, class_3298> altResources = resourceManager.method_14488(
                folder,
                loc -> {
                    String path = loc.method_12832();
                    String prefix = folder + "/fullwall_alt";
                    // A match needs the same namespace, a path starting with the prefix and a
                    // ".bp" ending; both "blueprints/bricks/fullwall_alt2.bp" and
                    // ".../fullwall_alt/a.bp" pass.
                    return loc.method_12836().equals(namespace) && path.startsWith(prefix) && path.endsWith(".bp");
                }
        );

        // Sorting by toString gives a fixed order whatever the map's iteration order. The order is
        // lexical, so "fullwall_alt10" comes before "fullwall_alt2". Each alternate gets a {0, 0,
        // 0} offset.
        altResources.keySet().stream()
                .sorted(Comparator.comparing(class_2960::toString))
                .forEach(loc -> patterns.add(loadBlockRegion(resourceManager, loc, new int[]{0, 0, 0})));
        return patterns;
    }

    /**
     * themeIndex is an ordinal in getDisplayNames order; an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ThemeType getTheme(int themeIndex) {
        return ThemeType.values()[themeIndex];
    }

    public static String[] getDisplayNames() {
        return Arrays.stream(values()).map(ThemeType::getDisplayName).toArray(String[]::new);
    }

    private void loadConfig(class_3300 resourceManager, String namespace) {
        // For BRICKS this is "blueprints/bricks/"; every file name below is appended to it.
        String baseFolder = "blueprints/" + folderName + "/";
        switch (this) {
            case BRICKS:
                // Loaded once and used both as fullWallPattern and as element 0 of wallPatterns,
                // so both refer to the same PatternRegion instance.
                PatternRegion bricksWallPattern = loadBlockRegion(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "fullwall.bp"), new int[]{0, 0, 0});
                // Arguments must follow ThemeConfig's component order. The block values are the
                // method_9564() results of fixed class_2246 fields, and the top-wall patterns are
                // the only ones given non-zero offsets ({-1, -1, -1} and {0, 1, -1}).
                this.config = new ThemeConfig(
                        // ----- BlockState Edges
                        class_2246.field_10392.method_9564(),
                        class_2246.field_10131.method_9564(),
                        class_2246.field_10056.method_9564(),

                        // ----- BlockState Roofs
                        class_2246.field_37558.method_9564(),
                        class_2246.field_37562.method_9564(),
                        class_2246.field_37557.method_9564(),

                        // ----- BlockState Walls
                        class_2246.field_10340.method_9564(),
                        class_2246.field_10252.method_9564(),

                        // ------ Blueprints
                        bricksWallPattern,

                        loadBlockRegion(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "fullwalledge.bp"), new int[]{0, 0, 0}),
                        loadBlockRegion(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "innerfloor.bp"), new int[]{0, 0, 0}),

                        loadBlockRegion(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "topwallpattern.bp"), new int[]{-1, -1, -1}),
                        loadBlockRegion(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "topwalledgepattern.bp"), new int[]{0, 1, -1}),

                        loadAssets(resourceManager, VersionUtilsClient.identifier(namespace, baseFolder + "build_assets")),
                        loadWallPatterns(resourceManager, namespace, baseFolder, bricksWallPattern)

                );
                break;
            // A constant without a case leaves config unchanged, which is null on the first load.
            default:
                break;
        }
    }

    public ThemeConfig getConfig() {
        return config;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
