// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// Block: an id and a list of properties; its states are made once and shared, so states compare with ==.
// In the game Axiom mixes CustomBlock into every block; the stand-in implements it here.
package net.minecraft;

import com.moulberry.axiom.custom_blocks.CustomBlock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2248 implements CustomBlock {
    final class_2960 id;
    final List<class_2769<?>> properties;
    private final Map<List<Object>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;

    /** Made by the block registry (class_7923) with the properties its id calls for; values[i] is the default of properties[i]. */
    class_2248(class_2960 id, List<class_2769<?>> properties, Object[] defaults) {
        this.id = id;
        this.properties = List.copyOf(properties);
        this.defaultState = state(defaults);
    }

    synchronized class_2680 state(Object[] values) {
        return states.computeIfAbsent(Arrays.asList(values.clone()), k -> new class_2680(this, k.toArray()));
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
