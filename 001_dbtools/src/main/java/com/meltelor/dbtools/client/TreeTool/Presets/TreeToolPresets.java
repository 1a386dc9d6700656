/*
 * Builds the map of built-in Tree Tool presets. getDefaultPresets lists every ".nbt" resource
 * under tool_presets/tree_tool through the client resource manager, derives a key from each file
 * name, and asks loadTreeTag for that file's class_2487 tag. loadTreeTag answers every missing,
 * unreadable or empty file with a new empty tag, so a single emptiness check in the loop is enough
 * to drop all bad presets.
 */
package com.meltelor.dbtools.client.TreeTool.Presets;

import com.meltelor.dbtools.client.DBToolsClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
public class TreeToolPresets {
    private static final String PRESET_DIR = "tool_presets/tree_tool";

    public static Map<String, class_2487> getDefaultPresets() {
        Map<String, class_2487> presets = new HashMap<>();
        class_3300 resourceManager = class_310.method_1551().method_1478();
        Map<class_2960, class_3298> resources;
        try {
            // The filter is given each location and keeps only paths ending in ".nbt". Any failure
            // while listing abandons every preset, not just one.
            resources = resourceManager.method_14488(PRESET_DIR, path -> path.method_12832().endsWith(".nbt"));
        } catch (Exception e) {
            DBToolsClient.LOGGER.error("Failed to list Tree Tool preset directory '{}': {}", PRESET_DIR, e.toString());
            // This path returns an unmodifiable empty map, while the normal path returns a mutable
            // HashMap.
            return Map.of();
        }
        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            class_2960 id = entry.getKey();
            String fileName = id.method_12832();
            // Keeps the last path segment without ".nbt", so "tool_presets/tree_tool/oak.nbt"
            // becomes "oak". Files with the same name in other namespaces or subfolders share one
            // key, and the later put wins.
            String key = fileName.substring(fileName.lastIndexOf('/') + 1).replace(".nbt", "");
            class_2487 tag = loadTreeTag(resourceManager, id, class_2505.method_53898());
            if (!tag.method_33133()) {
                presets.put(key, tag);
            } else {
                DBToolsClient.LOGGER.warn("Skipped empty or invalid preset '{}'", key);
            }
        }
        return presets;
    }

    private static class_2487 loadTreeTag(class_3300 resourceManager, class_2960 resourceLocation, class_2505 nbtAccounter) {
        try {
            Optional<class_3298> resourceOpt = resourceManager.method_14486(resourceLocation);
            if (resourceOpt.isEmpty()) {
                DBToolsClient.LOGGER.warn("Tree preset not found: {}", resourceLocation);
                return new class_2487();
            }
            // try-with-resources closes the stream on every return below, including the early
            // empty-tag return.
            try (InputStream inputStream = resourceOpt.get().method_14482()) {
                class_2487 tag = class_2507.method_10629(inputStream, nbtAccounter);
                if (tag.method_33133()) {
                    DBToolsClient.LOGGER.warn("Empty or invalid NBT tag in preset: {}", resourceLocation);
                    return new class_2487();
                }
                // Presets may wrap their values in a "Settings" compound
                if (tag.method_10545("Settings")) {
                    return tag.method_10562("Settings");
                }
                return tag;
            }
        } catch (IOException e) {
            DBToolsClient.LOGGER.error("Error loading Tree Tool preset: {}", resourceLocation, e);
            return new class_2487();
        }
    }
}
