// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Text: a plain string; formatting (colours) is not shown here.
package net.minecraft;

public class class_2561 {
    private final StringBuilder text;

    private class_2561(String text) {
        this.text = new StringBuilder(text);
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** Appends a string (MutableText.append). */
    public class_2561 method_27693(String more) {
        text.append(more);
        return this;
    }

    /** Applies a formatting (colours are not shown here). */
    public class_2561 method_27692(class_124 formatting) {
        return this;
    }

    public String getString() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
