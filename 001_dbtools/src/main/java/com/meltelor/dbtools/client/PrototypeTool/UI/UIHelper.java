/*
 * Draws a horizontal separator line across the current window at the vertical middle of one text
 * line, then moves the cursor to the next line.
 */
package com.meltelor.dbtools.client.PrototypeTool.UI;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class UIHelper {
    public static void separator() {
        // Runs from 4 px left of the cursor to the window's right edge less borderIndentation and
        // 4 px, at half the font height below the cursor.
        ImGui.getWindowDrawList().addLine(
            ImGui.getCursorScreenPosX() - 4,
            ImGui.getCursorScreenPosY() + (ImGui.getFontSize() / 2),
            ImGui.getWindowPosX() + ImGui.getWindowSizeX() - DBToolsImGuiHelper.borderIndentation - 4,
            ImGui.getCursorScreenPosY() + (ImGui.getFontSize() / 2),
            ImGui.getColorU32(27));
        // Advances the cursor so the next widget is placed below the line instead of over it.
        ImGui.newLine();
    }
}
