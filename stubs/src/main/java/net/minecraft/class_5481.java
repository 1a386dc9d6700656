// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// OrderedText: one line of text.
package net.minecraft;

public interface class_5481 {
    String standinText();
}
