/*
 * The mod's settings, kept in config/dbtools.json under the game directory: whether the second
 * fly-speed slider shows on Axiom's hotbar switch screen. load() reads the file (a missing or
 * unreadable file keeps the defaults), save() writes the current values.
 */
package com.meltelor.dbtools.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class DBToolsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static boolean showSecondFlySpeedSlider = true;

    private static Path getPath() {
        return class_310.method_1551().field_1697.toPath().resolve("config").resolve("dbtools.json");
    }

    public static void load() {
        Path path = getPath();
        if (!Files.exists(path)) return;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json != null && json.has("showSecondFlySpeedSlider")) {
                showSecondFlySpeedSlider = json.get("showSecondFlySpeedSlider").getAsBoolean();
            }
        } catch (Exception e) {
            DBToolsClient.LOGGER.error("Failed to load config {}: {}", path, e.getMessage());
        }
    }

    public static void save() {
        Path path = getPath();
        JsonObject json = new JsonObject();
        json.addProperty("showSecondFlySpeedSlider", showSecondFlySpeedSlider);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(json, writer);
            }
        } catch (Exception e) {
            DBToolsClient.LOGGER.error("Failed to save config {}: {}", path, e.getMessage());
        }
    }
}
