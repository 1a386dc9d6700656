// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NbtList: tags of one type.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Printing comes from AbstractList.toString, giving elements with comma and space, not the game's
 * SNBT list form.
 */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();
    private byte type;

    @Override
    public class_2520 get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public class_2520 set(int i, class_2520 tag) {
        check(tag);
        return items.set(i, tag);
    }

    @Override
    public void add(int i, class_2520 tag) {
        check(tag);
        items.add(i, tag);
    }

    @Override
    public class_2520 remove(int i) {
        return items.remove(i);
    }

    private void check(class_2520 tag) {
        if (items.isEmpty()) type = tag.method_10711();
        else if (tag.method_10711() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.method_10711() + " to list of " + type);
    }

    /** The element type, 0 when empty. */
    public byte method_10601() {
        return items.isEmpty() ? 0 : type;
    }

    public class_2487 method_10602(int i) {
        return i >= 0 && i < size() && get(i) instanceof class_2487 c ? c : new class_2487();
    }

    public String method_10608(int i) {
        return i >= 0 && i < size() && get(i) instanceof class_2519 s ? s.method_10714() : "";
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public void method_10713(DataOutput out) throws IOException {
        out.writeByte(method_10601());
        out.writeInt(size());
        for (class_2520 tag : items) tag.method_10713(out);
    }

    @Override
    public class_2520 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 tag : items) copy.add(tag.method_10707());
        return copy;
    }
}
