// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// KeyBinding: a named key mapping with a queue of presses that method_1436 drains.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        ALL.add(this);
    }

    /** True once for each queued press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1415() {
        return code == -1;
    }

    /** Presses the mapping whose translation key (here also its shown name) is name, once. */
    public static void standinPress(String name) {
        for (class_304 key : ALL) {
            if (key.translationKey.equals(name)) {
                synchronized (key) {
                    key.timesPressed++;
                }
                return;
            }
        }
        throw new IllegalArgumentException("no key mapping named " + name);
    }
}
