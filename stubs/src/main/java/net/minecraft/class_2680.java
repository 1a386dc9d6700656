// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// BlockState: a block plus one value per property. Made only by the block, so equal states are one instance.
// In the game Axiom mixes CustomBlockState into every state; the stand-in implements it here.
package net.minecraft;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class class_2680 implements CustomBlockState {
    private static final Set<String> AIR = Set.of("air", "cave_air", "void_air");
    /** Blocks a placement may replace; they have no collision shape. */
    private static final Set<String> REPLACEABLE = Set.of("air", "cave_air", "void_air", "water", "lava",
            "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "vine", "snow", "seagrass", "tall_seagrass",
            "fire", "glow_lichen", "structure_void", "light", "bubble_column");
    private static final List<String> SIDES = List.of("north", "east", "south", "west");

    private final class_2248 block;
    private final Object[] values;
    private class_265 shape;

    class_2680(class_2248 block, Object[] values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_28498(class_2769<?> property) {
        return block.properties.contains(property);
    }

    public Collection<class_2769<?>> method_28501() {
        return block.properties;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        int i = block.properties.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.method_11902().cast(values[i]);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        int i = block.properties.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.method_11898().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Object[] copy = values.clone();
        copy[i] = value;
        return block.state(copy);
    }

    public boolean method_26215() {
        // This goes by the id path alone, in any namespace, where the game reads an air flag from
        // the block's settings.
        return AIR.contains(block.id.method_12832());
    }

    public boolean method_45474() {
        // This is a fixed list of paths in any namespace, where the game reads a replaceable flag
        // from each block's settings, which marks more blocks than are listed here.
        return REPLACEABLE.contains(block.id.method_12832());
    }

    public class_3610 method_26227() {
        String id = block.id.method_12832();
        boolean water = id.equals("water") || (method_28498(class_2741.field_12508) && method_11654(class_2741.field_12508));
        return new class_3610(water ? class_3486.field_15517 : id.equals("lava") ? class_3486.field_15518 : null);
    }

    /** Turns the state with the block: facings, axes and the four side properties. */
    public class_2680 method_26186(class_2470 rotation) {
        // Every direction, horizontal axis and side value is turned whatever the block is, where
        // the game leaves turning to each block's own rotate override, whose default returns the
        // state unchanged.
        Object[] out = values.clone();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            String name = block.properties.get(i).method_11899();
            if (v instanceof class_2350 d) {
                out[i] = rotation.method_10503(d);
            } else if (v instanceof class_2350.class_2351 a && a.method_10179() && rotation.ordinal() % 2 == 1) {
                out[i] = a == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051 : class_2350.class_2351.field_11048;
            } else if (SIDES.contains(name)) {
                out[side(rotation.method_10503(class_2350.byName(name)))] = v;
            }
        }
        return block.state(out);
    }

    /** Mirrors the state: facings and sides are mirrored, and a stair's left and right shapes swap. */
    public class_2680 method_26185(class_2415 mirror) {
        if (mirror == class_2415.field_11302) return this;
        Object[] out = values.clone();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            String name = block.properties.get(i).method_11899();
            if (v instanceof class_2350 d) {
                out[i] = mirror.method_10343(d);
            } else if (v instanceof class_2778 s) {
                out[i] = switch (s) {
                    case field_12712 -> class_2778.field_12713;
                    case field_12713 -> class_2778.field_12712;
                    case field_12708 -> class_2778.field_12709;
                    case field_12709 -> class_2778.field_12708;
                    default -> s;
                };
            } else if (SIDES.contains(name)) {
                out[side(mirror.method_10343(class_2350.byName(name)))] = v;
            }
        }
        return block.state(out);
    }

    private int side(class_2350 d) {
        for (int i = 0; i < block.properties.size(); i++)
            if (block.properties.get(i).method_11899().equals(d.method_10151())) return i;
        throw new IllegalStateException(block + " has no " + d + " side");
    }

    public class_265 method_26218(class_1922 world, class_2338 pos) {
        // World and pos are ignored. Every block that cells does not handle, torches and flowers
        // among them, comes out as a full cube, and every replaceable block, snow layers included,
        // comes out empty, where the game gives each block its own outline.
        if (shape == null) shape = class_265.of(cells());
        return shape;
    }

    public boolean method_26234(class_1922 world, class_2338 pos) {
        return method_26218(world, pos).cells.cardinality() == 4096;
    }

    /** Solid as the game reckons it: a collision box at least 0.73 on average per side, or a full block high (walls and fences are 1.5). */
    public boolean method_51367() {
        class_265 s = method_26218(class_2682.field_12294, class_2338.field_10980);
        if (s.method_1110()) return false;
        if (block instanceof class_2544 || block instanceof class_2354) return true;
        int[] b = s.bounds();
        return (b[3] - b[0] + b[4] - b[1] + b[5] - b[2]) / 48.0 >= 0.7291666666666666 || b[4] - b[1] == 16;
    }

    /** The collision cells of this state in sixteenths. */
    private BitSet cells() {
        BitSet c = new BitSet(4096);
        if (method_45474()) return c;
        if (block instanceof class_2482) {
            class_2771 type = method_11654(class_2482.field_11501);
            box(c, 0, type == class_2771.field_12679 ? 8 : 0, 0, 16, type == class_2771.field_12681 ? 8 : 16, 16);
        } else if (block instanceof class_2510) {
            boolean top = method_11654(class_2510.field_11572) == class_2760.field_12619;
            box(c, 0, top ? 8 : 0, 0, 16, top ? 16 : 8, 16);
            class_2350 f = method_11654(class_2510.field_11571);
            class_2778 s = method_11654(class_2510.field_11565);
            class_2350 left = f.method_10160(), right = f.method_10170();
            int y0 = top ? 0 : 8, y1 = y0 + 8;
            switch (s) {
                case field_12710 -> quarter(c, y0, y1, f, null);
                case field_12708 -> quarter(c, y0, y1, f, left);
                case field_12709 -> quarter(c, y0, y1, f, right);
                case field_12712 -> { quarter(c, y0, y1, f, null); quarter(c, y0, y1, f.method_10153(), left); }
                case field_12713 -> { quarter(c, y0, y1, f, null); quarter(c, y0, y1, f.method_10153(), right); }
            }
        } else if (block instanceof class_2533) {
            if (method_11654(class_2741.field_12537)) {
                panel(c, method_11654(class_2741.field_12481).method_10153());
            } else {
                boolean top = method_11654(class_2741.field_12518) == class_2760.field_12619;
                box(c, 0, top ? 13 : 0, 0, 16, top ? 16 : 3, 16);
            }
        } else if (block instanceof class_2544 || block instanceof class_2310) {
            int lo = block instanceof class_2544 ? 5 : block instanceof class_2354 ? 6 : 7, hi = 16 - lo;
            int post = block instanceof class_2544 ? 4 : lo;
            if (!(block instanceof class_2544) || method_11654(class_2544.field_11717)) box(c, post, 0, post, 16 - post, 16, 16 - post);
            for (class_2769<?> p : block.properties) {
                Object v = method_11654(p);
                if (!SIDES.contains(p.method_11899()) || v.equals(false) || v == class_4778.field_22178) continue;
                class_2350 d = class_2350.byName(p.method_11899());
                int x0 = d.method_10148() < 0 ? 0 : d.method_10148() > 0 ? 8 : lo, x1 = d.method_10148() < 0 ? 8 : d.method_10148() > 0 ? 16 : hi;
                int z0 = d.method_10165() < 0 ? 0 : d.method_10165() > 0 ? 8 : lo, z1 = d.method_10165() < 0 ? 8 : d.method_10165() > 0 ? 16 : hi;
                // Wall sides fill the full 16 height here whether they are low or tall, while the
                // game's wall outline makes low sides 14 high.
                box(c, x0, 0, z0, x1, 16, z1);
            }
        } else {
            box(c, 0, 0, 0, 16, 16, 16);
        }
        return c;
    }

    /** The half of the layer y0..y1 toward d, cut to the quarter toward side when side is given. */
    private static void quarter(BitSet c, int y0, int y1, class_2350 d, class_2350 side) {
        int[] x = {0, 16}, z = {0, 16};
        for (class_2350 e : side == null ? List.of(d) : List.of(d, side)) {
            if (e.method_10148() != 0) x = e.method_10148() < 0 ? new int[]{0, 8} : new int[]{8, 16};
            if (e.method_10165() != 0) z = e.method_10165() < 0 ? new int[]{0, 8} : new int[]{8, 16};
        }
        box(c, x[0], y0, z[0], x[1], y1, z[1]);
    }

    /** A 3-sixteenths thick full-height panel on side d (an open trapdoor). */
    private static void panel(BitSet c, class_2350 d) {
        int x0 = d.method_10148() > 0 ? 13 : 0, x1 = d.method_10148() < 0 ? 3 : 16;
        int z0 = d.method_10165() > 0 ? 13 : 0, z1 = d.method_10165() < 0 ? 3 : 16;
        box(c, x0, 0, z0, x1, 16, z1);
    }

    private static void box(BitSet c, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int y = y0; y < y1; y++)
            for (int z = z0; z < z1; z++)
                for (int x = x0; x < x1; x++) c.set(class_265.index(x, y, z));
    }

    /** "minecraft:oak_stairs[facing=north,half=bottom,...]", properties sorted by name as the game writes them. */
    @Override
    public String toString() {
        // The game's block state prints its block as Block{minecraft:oak_stairs} ahead of the
        // brackets, while this stub prints the bare id.
        if (values.length == 0) return block.id.toString();
        return block.id + IntStream.range(0, values.length).boxed()
                .sorted(Comparator.comparing(i -> block.properties.get(i).method_11899()))
                .map(i -> block.properties.get(i).method_11899() + "=" + values[i]).collect(Collectors.joining(",", "[", "]"));
    }
}
