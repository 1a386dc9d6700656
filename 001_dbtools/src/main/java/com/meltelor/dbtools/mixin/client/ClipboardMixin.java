/*
 * Mixin on the Clipboard class that writes an info line through the client logger each time
 * clearClipboard finishes.
 */
package com.meltelor.dbtools.mixin.client;

import com.meltelor.dbtools.client.DBToolsClient;
import com.moulberry.axiom.clipboard.Clipboard;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(Clipboard.class)
public abstract class ClipboardMixin {

    /**
     * TAIL runs the hook after clearClipboard's own body. remap = false keeps the target name as
     * written.
     */
    @Inject(at = @At("TAIL"), method = "clearClipboard", remap = false)
    private void clearClipboardMixin(CallbackInfo ci) {
        DBToolsClient.LOGGER.info("Clear Clipboard");
    }


}
