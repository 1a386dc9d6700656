/*
 * Hooks Axiom's editor UI twice. During font setup it adds an icon font to ImGui's atlas. Each
 * overlay frame it draws this mod's four windows right after the export-schematic window. Both
 * injections target Axiom's unmapped names, hence remap = false.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.DBToolsClient;
import com.meltelor.dbtools.client.NodeEditor.NodeEditor;
import com.meltelor.dbtools.client.UI.BulkBlueprintEditWindow;
import com.meltelor.dbtools.client.UI.ConversionWindow;
import com.meltelor.dbtools.client.UI.SettingsWindow;
import com.llamalad7.mixinextras.sugar.Local;
import com.moulberry.axiom.editor.EditorUI;

import imgui.moulberry92.ImFontConfig;
import imgui.moulberry92.ImGuiIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(EditorUI.class)
public abstract class EditorUIMixin {

	/**
	 * Ordinal 1 places the hook after the second setMergeMode call in initFonts, so the captured
	 * fontConfig already has that merge setting when the icon font is added.
	 */
	@Inject(
		method 	= "initFonts",
		at     	= @At(value = "INVOKE",
						target = "Limgui/moulberry92/ImFontConfig;setMergeMode(Z)V",
						ordinal = 1,
						shift = At.Shift.AFTER
					  ),
		remap 	= false
	)
	private static void initFonts(String editorFont, CallbackInfo ci, @Local(ordinal = 0) ImGuiIO io, @Local(ordinal = 0) int size, @Local(ordinal = 0) ImFontConfig fontConfig) {
		// Reuses the editor's own ImFontConfig object, so only its name changes and all other
		// settings carry over to the icon font.
		fontConfig.setName("DBTools Icons");

		// Loads the icon font at twice the editor font size, limited to DBToolsClient.glyphRanges,
		// and keeps the returned handle in DBToolsClient.icons for later icon drawing.
		DBToolsClient.icons = io.getFonts().addFontFromMemoryTTF(DBToolsClient.loadFont("dbtoolsicons.ttf"), size * 2, fontConfig, DBToolsClient.glyphRanges);
	}

    /**
     * Runs on every overlay draw, directly after ExportSchematicWindow.render, so these windows
     * are drawn within the same ImGui frame as Axiom's own windows.
     */
    @Inject(
            method 	= "drawOverlayInternal",
            at     	= @At(value = "INVOKE",
						target	= "Lcom/moulberry/axiom/editor/windows/save_world/ExportSchematicWindow;render()V",
                        ordinal = 0,
                        shift 	= At.Shift.AFTER
					),
            remap 	= false
    )
	private static void renderCustomWindows(CallbackInfo ci) {
		BulkBlueprintEditWindow.render();
		ConversionWindow.render();
		NodeEditor.renderWindow();
		SettingsWindow.render();
	}

}
