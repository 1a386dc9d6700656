// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// DefaultedRegistry: entries by id, ids of entries, iteration in registration order.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class class_7922<T> implements Iterable<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    private final Function<class_2960, T> factory;

    /** The stand-in makes an entry on first lookup of its id (the game has them all registered). */
    class_7922(Function<class_2960, T> factory) {
        this.factory = factory;
    }

    public synchronized T method_10223(class_2960 id) {
        T value = byId.get(id);
        if (value == null) {
            value = factory.apply(id);
            byId.put(id, value);
            ids.put(value, id);
        }
        return value;
    }

    public synchronized class_2960 method_10221(T value) {
        return ids.get(value);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }
}
