// Stand-in for Axiom: holds only what the mod calls.
// Axiom's schematic export window. EditorUI.drawOverlayInternal calls render() each frame, and the
// mod's EditorUIMixin injects its own windows right after that call; the stand-in draws nothing.
package com.moulberry.axiom.editor.windows.save_world;

public class ExportSchematicWindow {
    public static void render() {
    }
}
