// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// ClientWorld: stone below y=64, air above, plus a sparse map of the cells that were changed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class class_638 extends class_1937 {
    private final Map<class_2338, class_2680> changes = new ConcurrentHashMap<>();

    private static class_2680 start(int y) {
        return (y < 64 ? class_2246.field_10340 : class_2246.field_10124).method_9564();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = changes.get(pos);
        return state != null ? state : start(pos.method_10264());
    }

    /** Entities of the world: only the player. */
    public Iterable<class_1297> method_18112() {
        List<class_1297> entities = new ArrayList<>();
        if (class_310.method_1551().field_1724 != null) entities.add(class_310.method_1551().field_1724);
        return entities;
    }

    public void standinSet(class_2338 pos, class_2680 state) {
        class_2338 key = new class_2338(pos);
        if (state == start(key.method_10264())) changes.remove(key);
        else changes.put(key, state);
    }

    /** The cells whose state differs from the start, sorted by y, z, x. */
    public SortedMap<class_2338, class_2680> standinChanges() {
        return new TreeMap<>(changes);
    }
}
