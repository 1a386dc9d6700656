// Stand-in for Axiom's EditorUI (Axiom). Holds only what the mod (and the stand-in frame) calls.
// The editor overlay: fonts, and once a frame the main menu bar, the tools window, the active
// tool's options, the editor's other windows and the export-schematic window.
package com.moulberry.axiom.editor;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.windows.MainMenuBar;
import com.moulberry.axiom.editor.windows.ToolsWindow;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.editor.windows.global_mask.ToolMaskWindow;
import com.moulberry.axiom.editor.windows.save_world.ExportSchematicWindow;
import com.moulberry.axiom.tools.ToolManager;

import imgui.moulberry92.ImFont;
import imgui.moulberry92.ImFontConfig;
import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImGuiIO;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_7923;

public class EditorUI {
    private static ImFont editorFont = null;

    // The editor is open for the whole stand-in session.
    public static boolean isActive() {
        return true;
    }

    public static boolean isCtrlOrCmdDown() {
        return ImGui.getIO().getKeyCtrl();
    }

    public static float getUiScale() {
        return 1f;
    }

    // Every block of the registry, as its default state.
    public static List<CustomBlockState> getBlockList() {
        List<CustomBlockState> blocks = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            blocks.add(block.method_9564());
        }
        return blocks;
    }

    // The font the editor draws text and icons with (fonts are loaded on first use if not yet).
    public static ImFont standinEditorFont() {
        if (editorFont == null) {
            initFonts("default");
        }
        return editorFont;
    }

    // Adds the editor font to ImGui's atlas, then switches the config to merge mode so further
    // fonts (icons) merge into it.
    public static void initFonts(String fontName) {
        ImGuiIO io = ImGui.getIO();
        int size = 16;
        ImFontConfig fontConfig = new ImFontConfig();
        fontConfig.setName(fontName);
        fontConfig.setMergeMode(false);
        editorFont = io.getFonts().addFontFromMemoryTTF(new byte[0], size, fontConfig, null);
        fontConfig.setMergeMode(true);
    }

    public static void drawOverlayInternal() {
        MainMenuBar.render();
        ToolsWindow.render();
        if (ToolManager.isToolActive()) {
            if (ImGui.begin("Tool Options")) {
                ToolManager.getCurrentTool().displayImguiOptions();
            }
            ImGui.end();
        }
        if (EditorWindowType.TOOL_MASKS.isOpen()) {
            ToolMaskWindow.render();
        }
        BlueprintBrowserWindow.render();
        ExportSchematicWindow.render();
    }
}
