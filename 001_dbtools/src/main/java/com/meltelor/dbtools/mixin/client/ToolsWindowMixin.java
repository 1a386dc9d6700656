/*
 * Client-side mixin into Axiom's ToolsWindow.render that draws DBTools tool icons with the DBTools
 * icon font instead of the font render chose. Three injections run right after render reads a
 * tool's icon char or pushes a font. Each one pops the font just pushed and pushes the icon font
 * at its legacy size, so the ImGui font stack keeps the same depth. A last injection removes the
 * icon font once the icons are drawn.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.DBToolsClient;
import com.llamalad7.mixinextras.sugar.Local;
import com.moulberry.axiom.editor.windows.ToolsWindow;
import com.moulberry.axiom.tools.Tool;

import imgui.moulberry92.ImGui;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = ToolsWindow.class)
public class ToolsWindowMixin {

    // Each injection swaps the font just pushed for the DBTools icon font when the tool uses a DBTools icon

    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/moulberry/axiom/tools/Tool;iconChar()C",
                    shift = At.Shift.AFTER),
            remap = false)
    private static void renderAfterIconChar(CallbackInfo ci, @Local(ordinal = 0) @NotNull Tool tool) {
        // The Tool is render's first Tool local, so iconChar is read again on the same tool render
        // just asked. Popping before pushing keeps the stack balanced, which lets render's own
        // later popFont remove the icon font.
        if ( DBToolsClient.isDBToolsIcon(tool.iconChar()) ) {
            ImGui.popFont();
            ImGui.pushFont(DBToolsClient.icons, DBToolsClient.icons.getLegacySize());
        }
    }
    /**
     * Ordinal 1 is render's second pushFont call, and the next injection's ordinal 2 is the third,
     * so these hooks depend on the order of calls inside render.
     */
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Limgui/moulberry92/ImGui;pushFont(Limgui/moulberry92/ImFont;F)V",
                    ordinal = 1,
                    shift = At.Shift.AFTER),
            remap = false)
    private static void renderAfterPushFont1(CallbackInfo ci, @Local(ordinal = 0) @NotNull Tool tool) {
        if ( DBToolsClient.isDBToolsIcon(tool.iconChar()) ) {
            ImGui.popFont();
            ImGui.pushFont(DBToolsClient.icons, DBToolsClient.icons.getLegacySize());
        }
    }
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Limgui/moulberry92/ImGui;pushFont(Limgui/moulberry92/ImFont;F)V",
                    ordinal = 2,
                    shift = At.Shift.AFTER),
            remap = false)
    private static void renderAfterPushFont2(CallbackInfo ci, @Local(ordinal = 0) @NotNull Tool tool) {
        if ( DBToolsClient.isDBToolsIcon(tool.iconChar()) ) {
            ImGui.popFont();
            ImGui.pushFont(DBToolsClient.icons, DBToolsClient.icons.getLegacySize());
        }
    }
    /**
     * No Tool is captured here, so the check is made on the current font's debug name: only a top
     * font named "DBTools Icons" is popped, and any other font is left alone.
     */
    @Inject(method = "render",
            at = @At(value = "INVOKE",
                    target = "Limgui/moulberry92/ImGui;popFont()V",
                    ordinal = 2,
                    shift = At.Shift.AFTER),
            remap = false)
    private static void renderAfterPopFontEnd(CallbackInfo ci) {
           // Pop the icon font if it is still active after the icons were drawn
           if ( Objects.equals(ImGui.getFont().getDebugName(), "DBTools Icons") )
           {
               ImGui.popFont();
           }
    }

}
