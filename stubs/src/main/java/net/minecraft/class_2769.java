// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Property: a named block state property with a fixed list of values.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected class_2769(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    public Collection<T> method_11898() {
        return values;
    }

    /** The value's name as written in a block state string. */
    public String method_11901(T value) {
        return value.toString();
    }

    public Optional<T> method_11900(String text) {
        return values.stream().filter(v -> v.toString().equals(text)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
