// Stand-in for Axiom (com.moulberry.axiom.custom_blocks.ServerCustomBlocks): holds only what the mod (and the
// other stand-ins and the session) call.
// Block states to and from their string form, e.g. "minecraft:oak_stairs[facing=north,half=bottom]".
package com.moulberry.axiom.custom_blocks;

import java.util.Optional;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ServerCustomBlocks {
    public static String serialize(CustomBlockState state) {
        return state.getVanillaState().toString();
    }

    /** The state the string names, or null when it is malformed or names a property or value the block lacks. */
    public static CustomBlockState deserialize(String text) {
        return (CustomBlockState) (Object) parse(text, false);
    }

    /**
     * Stand-in hook for the blueprint and schematic readers: the state a file's palette names, skipping
     * the properties and values the stand-in's block lacks; null when the string is malformed.
     */
    public static class_2680 standinParseLenient(String text) {
        return parse(text, true);
    }

    private static class_2680 parse(String text, boolean lenient) {
        if (text == null || text.isBlank()) return null;
        int bracket = text.indexOf('[');
        String id = (bracket < 0 ? text : text.substring(0, bracket)).trim();
        if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        if (!id.contains(":")) id = "minecraft:" + id;
        class_2680 state = class_7923.field_41175.method_10223(class_2960.method_60654(id)).method_9564();
        if (bracket >= 0) {
            if (!text.endsWith("]")) return null;
            String body = text.substring(bracket + 1, text.length() - 1).trim();
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] kv = pair.split("=", 2);
                class_2680 next = kv.length == 2 ? with(state, kv[0].trim(), kv[1].trim()) : null;
                if (next == null && !lenient) return null;
                if (next != null) state = next;
            }
        }
        return state;
    }

    private static class_2680 with(class_2680 state, String name, String value) {
        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equals(name)) return withValue(state, property, value);
        }
        return null;
    }

    private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2769<T> property, String value) {
        Optional<T> parsed = property.method_11900(value);
        return parsed.map(v -> state.method_11657(property, v)).orElse(null);
    }
}
