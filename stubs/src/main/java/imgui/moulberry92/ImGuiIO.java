// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

import standin.Ui;

/** Keyboard state of the frame (from the session's queued keys) and the font atlas. */
public class ImGuiIO {
    private final ImFontAtlas fonts = new ImFontAtlas();

    public ImFontAtlas getFonts() {
        return fonts;
    }

    public boolean getKeyCtrl() {
        return Ui.ctrl();
    }

    public boolean getKeyShift() {
        return Ui.shift();
    }

    public boolean getWantTextInput() {
        return false;
    }
}
