/*
 * Shows a centered settings window with one checkbox that writes
 * DBToolsConfig.showSecondFlySpeedSlider and saves the config whenever it is toggled. open() sets
 * the static flag and loads the current config value into the checkbox. render(), called every
 * frame, draws nothing until then.
 */
package com.meltelor.dbtools.client.UI;

import com.meltelor.dbtools.client.DBToolsConfig;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.flag.ImGuiCond;
import imgui.moulberry92.type.ImBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class SettingsWindow {
    private static boolean isOpen = false;
    private static final ImBoolean showSecondFlySpeedSlider = new ImBoolean(true);

    public static void open() {
        isOpen = true;
        showSecondFlySpeedSlider.set(DBToolsConfig.showSecondFlySpeedSlider);
    }

    private static void close() {
        isOpen = false;
    }

    public static void render() {
        if (!isOpen) return;
        ImVec2 center = ImGui.getMainViewport().getCenter();
        ImGui.setNextWindowPos(center.x, center.y, ImGuiCond.Appearing, 0.5f, 0.5f);
        ImGui.setNextWindowSize(300f, 120f, ImGuiCond.Appearing);
        // A fresh flag starts true on each frame. ImGui clears it when the window's close button
        // is used, which closes the window below.
        ImBoolean windowOpen = new ImBoolean(true);
        if (ImGui.begin("Settings###DBToolsSettings", windowOpen)) {
            if (ImGui.checkbox("Show 2nd Fly Speed Slider", showSecondFlySpeedSlider)) {
                DBToolsConfig.showSecondFlySpeedSlider = showSecondFlySpeedSlider.get();
                DBToolsConfig.save();
            }
        }
        // end() runs even when begin() returns false, because ImGui needs it after every begin().
        ImGui.end();
        if (!windowOpen.get()) {
            close();
        }
    }
}
