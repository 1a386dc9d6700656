// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92;

/** Hands out fonts named by their config; no glyph is rasterized. */
public class ImFontAtlas {
    public ImFont addFontFromMemoryTTF(byte[] data, float size, ImFontConfig config, short[] glyphRanges) {
        return new ImFont(config.getName(), size);
    }
}
