/*
 * Client entry point that loads the config, registers the fly-speed keybinding, adds each DBTools
 * tool to the Axiom tool manager with its own icon character, and then registers prototype mode.
 * The icon characters all sit inside the glyph range declared for the icon font, and isDBToolsIcon
 * lets other code recognise them. loadFont reads a font file from the dbtools resource namespace
 * as raw bytes.
 */
package com.meltelor.dbtools.client;

import com.meltelor.dbtools.client.BlueprintTools.BpToPathTool;
import com.meltelor.dbtools.client.BlueprintTools.BpToShapeTool;
import com.meltelor.dbtools.client.BlueprintTools.CreateTool;
import com.meltelor.dbtools.client.BlueprintTools.GridPlaceTool;
import com.meltelor.dbtools.client.BlueprintTools.PlaceTool;
import com.meltelor.dbtools.client.BlueprintTools.RotateTool;
import com.meltelor.dbtools.client.ObjToMC.ObjToMcTool;
import com.meltelor.dbtools.client.PolyTool.PolyTool;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeModeManager;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.meltelor.dbtools.client.SlabBrush.SlabBrushTool;
import com.meltelor.dbtools.client.TreeTool.TreeTool;
import com.meltelor.dbtools.client.Utils.VersionUtilsClient;
import com.moulberry.axiom.tools.ToolManager;

import imgui.moulberry92.ImFont;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class DBToolsClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("db_tools");
    public static final String DBTOOLS_ICON_FONT_NAME = "DBTools Icons";
    public static final String RESOURCE_NAMESPACE = "dbtools";
    /**
     * Zero-terminated ImGui glyph range pairs: a single range from 0xE982 to 0xE993 inclusive,
     * which covers every icon character declared below.
     */
    public static final short[] glyphRanges = {(short) 0xE982, (short) 0xE993, 0};
    private static final char PLACE_TOOL_ICON = '\ue985';
    private static final char CREATE_TOOL_ICON = '\ue984';
    private static final char BP_TO_PATH_TOOL_ICON = '\ue986';
    private static final char GRID_PLACE_TOOL = '\ue987';
    private static final char PROTOTYPE_TOOL_ICON = '\ue988';
    private static final char TREE_TOOL_ICON = '\ue989';
    private static final char POLY_TOOL_ICON = '\ue98e';
    private static final char BP_TO_SHAPE_TOOL_ICON = '\ue98f';
    private static final char TREE_GEN_TOOL_ICON = '\ue990';
    private static final char OBJ_TO_MC_TOOL_ICON = '\ue991';
    private static final char ROTATE_TOOL_ICON = '\ue992';
    private static final char SLAB_BRUSH_TOOL_ICON = '\ue993';
    /**
     * Stays null until some code assigns the loaded icon font.
     */
    public static ImFont icons = null;
    private static boolean debugMode = false;
    /**
     * Public flag that starts false; nothing in this class sets it.
     */
    public static boolean resourcesInitialized = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Reads the whole resource at dbtools:<name> into memory. A missing resource throws
     * MissingResourceException, which is unchecked and so passes the IOException handler
     * untouched. A read failure is logged and rethrown wrapped in a RuntimeException, so callers
     * never receive null.
     */
    public static byte[] loadFont(String name) {
        class_3300 resourceManager = class_310.method_1551().method_1478();
        class_2960 fontLocation = VersionUtilsClient.identifier(RESOURCE_NAMESPACE, name);

        try {
            class_3298 resource = resourceManager.method_14486(fontLocation)
                    .orElseThrow(() -> new MissingResourceException("Missing font: " + name, "Font", ""));
            // try-with-resources closes the stream even when readAllBytes fails.
            try (InputStream inputStream = resource.method_14482()) {
                return inputStream.readAllBytes();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load font '{}': {}", name, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares against the tool icon constants one by one, so any other char returns false,
     * including one that lies inside the glyph range.
     */
    public static boolean isDBToolsIcon(char iconChar) {
        return iconChar == PLACE_TOOL_ICON
                || iconChar == CREATE_TOOL_ICON
                || iconChar == BP_TO_PATH_TOOL_ICON
                || iconChar == GRID_PLACE_TOOL
                || iconChar == PROTOTYPE_TOOL_ICON
                || iconChar == TREE_TOOL_ICON
                || iconChar == POLY_TOOL_ICON
                || iconChar == BP_TO_SHAPE_TOOL_ICON
                || iconChar == OBJ_TO_MC_TOOL_ICON
                || iconChar == ROTATE_TOOL_ICON
                || iconChar == SLAB_BRUSH_TOOL_ICON;
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("Registering DBTools...");
        // The config loads before any keybinding or tool is registered.
        DBToolsConfig.load();

        DBToolsKeyBindings.register();

        // Each tool is constructed with its icon character, and the tools are added to the manager
        // in this order.
        ToolManager.addTool(new CreateTool(CREATE_TOOL_ICON));
        ToolManager.addTool(new PlaceTool(PLACE_TOOL_ICON));
        ToolManager.addTool(new RotateTool(ROTATE_TOOL_ICON));
        ToolManager.addTool(new BpToPathTool(BP_TO_PATH_TOOL_ICON));
        ToolManager.addTool(new BpToShapeTool(BP_TO_SHAPE_TOOL_ICON));
        ToolManager.addTool(new GridPlaceTool(GRID_PLACE_TOOL));
        ToolManager.addTool(new TreeTool(TREE_TOOL_ICON));
        ToolManager.addTool(new PrototypeTool(PROTOTYPE_TOOL_ICON));
        ToolManager.addTool(new ObjToMcTool(OBJ_TO_MC_TOOL_ICON));
        ToolManager.addTool(new PolyTool(POLY_TOOL_ICON));
        ToolManager.addTool(new SlabBrushTool(SLAB_BRUSH_TOOL_ICON));

        // Runs only after every tool, including PrototypeTool, has been added.
        PrototypeModeManager.register();
    }
}
