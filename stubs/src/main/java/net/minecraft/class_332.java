// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// DrawContext: draws nothing; the text it draws is recorded for the session's screen print.
package net.minecraft;

import java.util.List;

public class class_332 {
    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        standin.Ui.line("text", text);
        return x + renderer.method_1727(text);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51447(class_327 renderer, List<class_5481> lines, int x, int y) {
        for (class_5481 line : lines) standin.Ui.line("tooltip", line.standinText());
    }
}
