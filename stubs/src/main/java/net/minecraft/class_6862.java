// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// TagKey: a named tag.
package net.minecraft;

public final class class_6862<T> {
    private final class_2960 id;

    class_6862(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
