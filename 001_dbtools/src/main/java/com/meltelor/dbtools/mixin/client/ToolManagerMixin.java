/*
 * The hook is static because callAction is static. When the node editor is closed it does nothing,
 * so ToolManager behaves as normal.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.NodeEditor.NodeEditor;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.tools.ToolManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the node editor handle ToolManager.callAction() calls while it is open.
 * Actions it handles skip the original method; unhandled ones fall through.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = ToolManager.class, remap = false)
public class ToolManagerMixin {

    @Inject(method = "callAction", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dbtools$routeToNodeEditor(UserAction action, Object argument,
                                                   CallbackInfoReturnable<UserAction.ActionResult> cir) {
        if (NodeEditor.isOpen()) {
            UserAction.ActionResult result = NodeEditor.callAction(action, argument);
            // Any result other than NOT_HANDLED is set as the return value, which cancels the
            // original callAction; NOT_HANDLED leaves the callback unset, so the original runs.
            if (result != UserAction.ActionResult.NOT_HANDLED) {
                cir.setReturnValue(result);
            }
        }
    }
}
