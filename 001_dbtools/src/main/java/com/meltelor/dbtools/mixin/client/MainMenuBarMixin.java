/*
 * Adds a "DBTools" menu to Axiom's main menu bar. Each item only calls the open method of its
 * window; that window is then drawn by the separate editor UI hook.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.NodeEditor.NodeEditor;
import com.meltelor.dbtools.client.UI.BulkBlueprintEditWindow;
import com.meltelor.dbtools.client.UI.ConversionWindow;
import com.meltelor.dbtools.client.UI.SettingsWindow;
import com.moulberry.axiom.editor.windows.MainMenuBar;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = MainMenuBar.class, remap = false)
public class MainMenuBarMixin {

    /**
     * Injecting just before endMainMenuBar places the DBTools menu last in the bar, while the bar
     * is still open.
     */
    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Limgui/moulberry92/ImGui;endMainMenuBar()V"
            ),
            remap = false
    )
    private static void injectCustomMenuItem(CallbackInfo ci) {
        // ImGui.beginMenu returns true only while this menu is expanded, and endMenu must be
        // called only in that case, which is why it sits inside the if.
        if(ImGui.beginMenu("DBTools")) {
            if(ImGui.menuItem("Bulk Edit Blueprints")) {
				BulkBlueprintEditWindow.open();
            }

			if(ImGui.menuItem("File Conversion")) {
				ConversionWindow.open();
			}

			if(ImGui.menuItem("Node Editor")) {
				NodeEditor.open();
			}

			if(ImGui.menuItem("Settings")) {
				SettingsWindow.open();
			}

            ImGui.endMenu();
        }
    }
}
