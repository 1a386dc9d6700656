// Stand-in for Axiom's AxiomI18n (Axiom). Holds only what the mod calls.
// There are no translations here: a key stands for its own text, followed by the arguments.
package com.moulberry.axiom.i18n;

public class AxiomI18n {
    public static String get(String key) {
        return key;
    }

    public static String get(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }
}
