// Stand-in for Axiom's ToolsWindow (Axiom). Holds only what the mod's ToolsWindowMixin targets.
// One icon button per tool of the ToolManager, with the tool's name; clicking a button selects
// that tool. The active tool's button is drawn in the active colour, and hovering a button shows
// its icon large in a tooltip. Each icon is drawn with the editor font pushed at icon size.
package com.moulberry.axiom.editor.windows;

import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;

import imgui.moulberry92.ImFont;
import imgui.moulberry92.ImGui;

import java.util.List;

public class ToolsWindow {
    public static void render() {
        if (ImGui.begin("Tools")) {
            ImFont font = EditorUI.standinEditorFont();
            float size = 32 * EditorUI.getUiScale();
            List<Tool> tools = ToolManager.getTools();
            for (int i = 0; i < tools.size(); i++) {
                Tool tool = tools.get(i);
                boolean clicked;
                ImGui.pushID(i);
                if (ToolManager.isToolActive() && ToolManager.getCurrentTool() == tool) {
                    ImGuiHelper.pushStyleColor(21, ImGui.getColorU32(23));
                    ImGui.pushFont(font, size);
                    clicked = ImGui.button(tool.iconChar() + "##" + tool.name(), size, size);
                    ImGui.popFont();
                    ImGuiHelper.popStyleColor();
                } else {
                    ImGui.pushFont(font, size);
                    clicked = ImGui.button(tool.iconChar() + "##" + tool.name(), size, size);
                    ImGui.popFont();
                }
                if (ImGui.isItemHovered()) {
                    ImGui.beginTooltip();
                    ImGui.pushFont(font, size * 2);
                    ImGui.text(String.valueOf(tool.iconChar()));
                    ImGui.popFont();
                    ImGui.endTooltip();
                }
                ImGui.sameLine();
                ImGui.text(tool.name());
                ImGui.popID();
                if (clicked) {
                    ToolManager.standinSelect(tool.name());
                }
            }
        }
        ImGui.end();
    }
}
