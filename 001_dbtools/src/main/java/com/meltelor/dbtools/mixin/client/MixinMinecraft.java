/*
 * Loads all "dbtools" themes once, on the first tick of method_1523 that runs on the render thread
 * while the screen is not a class_425.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.DBToolsClient;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MixinMinecraft {
	@Inject(method = "method_1523", at = @At(value = "TAIL"))
	public void afterMainBlit(boolean tick, CallbackInfo ci) {
		// The resourcesInitialized flag is set before loading, so the load runs at most once even
		// if loadAllThemes throws.
		if (RenderSystem.isOnRenderThread() && !DBToolsClient.resourcesInitialized && !(class_310.method_1551().method_18506() instanceof class_425)) {
			DBToolsClient.resourcesInitialized = true;
			ThemeType.loadAllThemes(class_310.method_1551().method_1478(), "dbtools");
		}
	}
}
