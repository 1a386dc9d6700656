/*
 * Registers five blueprint tools with the Axiom tool manager at client start, each tagged with its
 * own icon character, and adds a fly-speed toggle key that is polled at the end of every client
 * tick. The icon characters are shared with isDBToolsIcon so other code can tell these glyphs
 * apart, and loadFont reads raw font bytes from the classpath.
 */
package com.meltelor.dbtools.client;

import com.meltelor.dbtools.client.BlueprintTools.BpToPathTool;
import com.meltelor.dbtools.client.BlueprintTools.Conversions.BlueprintToSchemTool;
import com.meltelor.dbtools.client.BlueprintTools.Conversions.SchemToBlueprintTool;
import com.meltelor.dbtools.client.BlueprintTools.CreateTool;
import com.meltelor.dbtools.client.BlueprintTools.PlaceTool;
import com.moulberry.axiom.Toasts;
import com.moulberry.axiom.integration.ServerIntegration;
import com.moulberry.axiom.tools.ToolManager;

import imgui.ImFont;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1656;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_746;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class DBToolsClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("db_tools");

    public static final String DBTOOLS_ICON_FONT_NAME = "DBTools Icons";

    /**
     * Icon characters handed to each tool; isDBToolsIcon must list every one of them.
     */
    private static final char PLACE_TOOL_ICON = 0xE985;
    private static final char CREATE_TOOL_ICON = 0xE984;
    private static final char BP_TO_SCHEM_TOOL = 0xE982; //Blueprint to schem
    private static final char SCHEM_TO_BP_TOOL = 0xE983; //Schem to Blueprint
    private static final char BP_TO_PATH_TOOL_ICON = 0xE986; //ToPath


    public static ImFont icons = null;
    private static class_304 keyBinding;

    /**
     * Speed handed back on the next toggle; starts at 0.05 and afterwards holds the speed read
     * just before the previous toggle.
     */
    private static float savedSpeed = 0.05F;

    // Swaps the current fly speed with the previously saved one on each key press
    private static void toggleFlySpeed() {
        // Loops rather than checking once so every press queued since the last tick is handled,
        // each press swapping again: with 0.05 saved and 0.1 current, a press requests 0.05 and
        // stores 0.1. Returning when there is no player leaves savedSpeed unchanged.
        while (keyBinding.method_1436()) {
            Toasts.addToast(new Toasts.Toast(class_2561.method_43470("Toogle Fly Speed"), class_2960.method_12829("axiom:gui/hotbar_swapper.png"), Color.BLUE.getRGB(), 1099, 0, 56, 256, 256));
            class_746 player = class_310.method_1551().field_1724;
            if(player == null)
                return;
            ((class_1657) player).method_5783((class_3414) class_3417.field_15015.comp_349(), 0.2f, 1.0f);
            class_1656 abilities = ((class_1657) player).method_31549();
            float newSpeed = abilities.method_7252();
            ServerIntegration.changeFlySpeed(savedSpeed);
            savedSpeed = newSpeed;
        }
    }

    public static byte[] loadFont(String name) {
        // Reads the whole resource through the class loader; try-with-resources closes the stream
        // on every path, a missing resource becomes MissingResourceException and a read failure is
        // rethrown unchecked.
        try (InputStream inputStream = DBToolsClient.class.getClassLoader().getResourceAsStream(name)) {
            if (inputStream == null) {
                throw new MissingResourceException("Missing font: " + name, "Font", "");
            }
            return inputStream.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isDBToolsIcon(char c) {
        return c == PLACE_TOOL_ICON || c == CREATE_TOOL_ICON || c == BP_TO_SCHEM_TOOL || c == SCHEM_TO_BP_TOOL || c == BP_TO_PATH_TOOL_ICON;
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("Registering DBTools...");
        ToolManager.addTool(new BlueprintToSchemTool(BP_TO_SCHEM_TOOL));
        ToolManager.addTool(new SchemToBlueprintTool(SCHEM_TO_BP_TOOL));
        ToolManager.addTool(new CreateTool(CREATE_TOOL_ICON));
        ToolManager.addTool(new PlaceTool(PLACE_TOOL_ICON));
        ToolManager.addTool(new BpToPathTool(BP_TO_PATH_TOOL_ICON));
        // A keycode of -1 leaves the binding without a default key until the player assigns one.
        keyBinding = KeyBindingHelper.registerKeyBinding(new class_304(
                "Toggle Fly Speed", // The translation key of the keybinding's name
                class_3675.class_307.field_1668, // The type of the keybinding
                -1, // The keycode of the key
                "DBTools" // The translation key of the keybinding's category.
        ));
        // The tick listener is registered only after keyBinding is set, since toggleFlySpeed
        // dereferences it on every tick.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> DBToolsClient.toggleFlySpeed());
    }
}
