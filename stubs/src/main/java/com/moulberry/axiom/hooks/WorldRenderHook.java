// Stand-in for Axiom's WorldRenderHook (Axiom). Holds only what the mod (and the stand-in frame) calls.
// Called once a frame during world rendering: the active tool draws its world preview.
package com.moulberry.axiom.hooks;

import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.tools.ToolManager;

public class WorldRenderHook {
    public static void renderHook(AxiomWorldRenderContext context) {
        if (ToolManager.isToolActive()) {
            ToolManager.getCurrentTool().render(context);
        }
    }
}
