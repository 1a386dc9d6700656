// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtCompound: named tags. Getters give 0, "", false or an empty tag when the key is missing or of another type.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * A LinkedHashMap keeps keys in insertion order for the key set, writing and printing; the
     * game's compound uses a HashMap, whose order does not follow insertion.
     */
    final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    public void method_10567(String key, byte v) { entries.put(key, new class_2481(v)); }
    public void method_10575(String key, short v) { entries.put(key, new class_2516(v)); }
    public void method_10569(String key, int v) { entries.put(key, new class_2497(v)); }
    public void method_10544(String key, long v) { entries.put(key, new class_2503(v)); }
    public void method_10548(String key, float v) { entries.put(key, new class_2494(v)); }
    public void method_10549(String key, double v) { entries.put(key, new class_2489(v)); }
    public void method_10556(String key, boolean v) { method_10567(key, (byte) (v ? 1 : 0)); }
    public void method_10582(String key, String v) { entries.put(key, class_2519.method_23256(v)); }
    public void method_10570(String key, byte[] v) { entries.put(key, new class_2479(v)); }
    public void method_10539(String key, int[] v) { entries.put(key, new class_2495(v)); }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    /** The type of the key's tag, 0 when missing. */
    public byte method_10540(String key) {
        class_2520 tag = entries.get(key);
        return tag == null ? 0 : tag.method_10711();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** Contains a tag of that type; 99 means any number. */
    public boolean method_10573(String key, int type) {
        byte t = method_10540(key);
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 n ? n : new class_2497(0);
    }

    public byte method_10571(String key) { return number(key).method_10698(); }
    public short method_10568(String key) { return number(key).method_10696(); }
    public int method_10550(String key) { return number(key).method_10701(); }
    public long method_10537(String key) { return number(key).method_10699(); }
    public float method_10583(String key) { return number(key).method_10700(); }
    public boolean method_10577(String key) { return method_10571(key) != 0; }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.method_10714() : "";
    }

    public byte[] method_10547(String key) {
        return entries.get(key) instanceof class_2479 a ? a.method_10521() : new byte[0];
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof class_2495 a ? a.method_10588() : new int[0];
    }

    public long[] method_10565(String key) {
        return entries.get(key) instanceof class_2501 a ? a.method_10615() : new long[0];
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under key when its elements are of that type (or it is empty). */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type)) return l;
        return new class_2499();
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            out.writeByte(e.getValue().method_10711());
            out.writeUTF(e.getKey());
            e.getValue().method_10713(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys are printed as they are and never quoted, and commas carry no spaces; the game's
        // SNBT output quotes keys that hold other characters.
        entries.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
