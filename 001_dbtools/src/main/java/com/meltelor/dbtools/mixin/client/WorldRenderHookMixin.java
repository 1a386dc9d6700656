/*
 * Client-side mixin into Axiom's WorldRenderHook that makes the DBTools node editor draw its world
 * preview during Axiom's world rendering, using the render context Axiom passes in.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.NodeEditor.NodeEditor;
import com.moulberry.axiom.hooks.WorldRenderHook;
import com.moulberry.axiom.render.AxiomWorldRenderContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = WorldRenderHook.class, remap = false)
public class WorldRenderHookMixin {

    // Renders the node editor into the world before the first active-tool check
    @Inject(method="renderHook", at=@At(value = "INVOKE", target = "Lcom/moulberry/axiom/tools/ToolManager;isToolActive()Z", ordinal = 0), remap = false)
    private static void dbtools$renderNodeEditorPreview(AxiomWorldRenderContext rc, CallbackInfo ci) {
        // Because the injection sits before the active-tool check, this runs whenever renderHook
        // reaches that call, whether or not a tool is active.
        NodeEditor.renderWorld(rc);
    }

}
