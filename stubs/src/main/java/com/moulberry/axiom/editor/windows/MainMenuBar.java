// Stand-in for Axiom's MainMenuBar (Axiom). Holds only what the mod's MainMenuBarMixin targets.
// The editor's main menu bar; menus are added before endMainMenuBar.
package com.moulberry.axiom.editor.windows;

import imgui.moulberry92.ImGui;

public class MainMenuBar {
    public static void render() {
        if (ImGui.beginMainMenuBar()) {
            ImGui.endMainMenuBar();
        }
    }
}
