// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// AbstractNbtNumber: the numeric tags.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    final Number value;

    class_2514(Number value) {
        this.value = value;
    }

    public long method_10699() { return value.longValue(); }
    public int method_10701() { return value.intValue(); }
    public short method_10696() { return value.shortValue(); }
    public byte method_10698() { return value.byteValue(); }
    public double method_10697() { return value.doubleValue(); }
    public float method_10700() { return value.floatValue(); }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((class_2514) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * This gives the bare number, unlike the game, whose numeric tags print as SNBT with a type
     * suffix such as 5b or 3s.
     */
    @Override
    public String toString() {
        return value.toString();
    }
}
