/*
 * The node editor's region rules as plain unit tests on a graph of their own: Combine Region's four
 * modes, Colorize's palette choice, Displace's noise offsets, Offset Region and Offset Position.
 * Settings are typed into each node's panel through the stand-in ImGui, as the user would.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Noise.NoiseSampler;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.ColorizeNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.CombineNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.DisplaceNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.OffsetNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.TransformNodes.PositionOffsetNode;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import standin.Ui;

class NodeGraphTest {
    private final Graph graph = new Graph();

    private static class_2680 block(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60654(id)).method_9564();
    }

    /** A node that hands out a fixed value on its one output. */
    private GraphNode source(Object value) {
        return graph.createGraphNode((id, alloc, g) -> new GraphNode(id, g) {
            {
                outputPins.add(new Pin("Out", value.getClass(), alloc.next()));
            }

            @Override public Object compute() { return value; }
            @Override public String getName() { return "Source"; }
            @Override public void displayNodeImguiOptions() {}
            @Override public void displayToolImguiOptions() {}
            @Override public UserAction.ActionResult callAction(UserAction a, Object o) { return UserAction.ActionResult.NOT_HANDLED; }
            @Override public void render(AxiomWorldRenderContext rc) {}
        });
    }

    /** A node of that kind whose inputs are fed, in order, by those nodes (null: left unlinked). */
    private GraphNode node(GraphNodeFactory factory, GraphNode... inputs) {
        GraphNode node = graph.createGraphNode(factory);
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != null) {
                graph.addLink(inputs[i].getOutputPins().get(0), node.getInputPins().get(i));
            }
        }
        return node;
    }

    /** One frame of the node's panel with that input queued ("click" alone clicks the label). */
    private static void type(GraphNode node, String label, String... values) {
        if (values.length == 0) {
            Ui.queueClick(label);
        } else {
            Ui.queueSet(label, values);
        }
        Ui.newFrame();
        node.displayToolImguiOptions();
        Ui.endFrame();
    }

    private static ChunkedBlockRegion region(Object... cells) {
        ChunkedBlockRegion r = new ChunkedBlockRegion();
        for (int i = 0; i < cells.length; i += 2) {
            int x = (Integer) cells[i];
            r.addBlock(x, 0, 0, block((String) cells[i + 1]));
        }
        return r;
    }

    /** The block id at x = 0..4 (y = z = 0) of a region, "-" where it has none. */
    private static String row(Object value) {
        ChunkedBlockRegion r = (ChunkedBlockRegion) value;
        StringBuilder row = new StringBuilder();
        for (int x = 0; x <= 4; x++) {
            class_2680 s = r.getBlockStateOrNull(x, 0, 0);
            row.append(x > 0 ? " " : "").append(s == null ? "-" : class_7923.field_41175.method_10221(s.method_26204()).method_12832());
        }
        return row.toString();
    }

    @Test
    void combineModesDecideEachOverlap() {
        // x = 0: full on full; 1: slab under full; 2: only B; 3: air in B over A; 4: only A.
        GraphNode a = source(region(0, "stone", 1, "oak_slab", 3, "stone", 4, "stone"));
        GraphNode b = source(region(0, "oak_planks", 1, "oak_planks", 2, "oak_planks", 3, "air"));
        GraphNode combine = node(CombineNode.FACTORY, a, b);
        String[][] expected = {
                {"Simple overwrite (B wins)", "oak_planks oak_planks oak_planks air stone"},
                {"Keep existing (A wins)", "stone oak_slab oak_planks stone stone"},
                {"Prefer full blocks", "stone oak_planks oak_planks stone stone"},
                {"Air removes", "oak_planks oak_planks oak_planks - stone"}};
        for (String[] mode : expected) {
            type(combine, "Mode", mode[0]);
            assertEquals(mode[1], row(combine.evaluate()), mode[0]);
        }
        // Only B: merged into an empty region (in this mode its air leaves no trace); nothing linked: no region.
        GraphNode onlyB = node(CombineNode.FACTORY, null, b);
        type(onlyB, "Mode", "Air removes");
        assertEquals("oak_planks oak_planks oak_planks - -", row(onlyB.evaluate()));
        assertNull(node(CombineNode.FACTORY).evaluate());
    }

    @Test
    void colorizePicksFromThePaletteByPositionAndKeepsAir() {
        ChunkedBlockRegion in = new ChunkedBlockRegion();
        for (int x = 0; x < 64; x++) {
            in.addBlock(x, 0, 0, block(x == 3 ? "air" : "dirt"));
        }
        GraphNode colorize = node(ColorizeNode.FACTORY, source(in));
        // The new node's palette holds one entry (stone); "+" adds the next default (granite).
        assertEquals(Set.of("stone", "air"), new TreeSet<>(ids(colorize.evaluate()).values()));
        type(colorize, "+");
        colorize.markDirty();
        Map<Integer, String> first = ids(colorize.evaluate());
        assertEquals("air", first.get(3));
        assertEquals(Set.of("stone", "granite", "air"), new TreeSet<>(first.values()));
        // Reseed: other picks at the same positions, from the same palette.
        type(colorize, "Reseed");
        Map<Integer, String> reseeded = ids(colorize.evaluate());
        assertNotEquals(first, reseeded);
        assertEquals(new TreeSet<>(first.values()), new TreeSet<>(reseeded.values()));
    }

    /** Block id per x of a region on the x axis. */
    private static Map<Integer, String> ids(Object value) {
        Map<Integer, String> m = new TreeMap<>();
        ((ChunkedBlockRegion) value).forEachEntry((x, y, z, s) -> m.put(x, class_7923.field_41175.method_10221(s.method_26204()).method_12832()));
        return m;
    }

    @Test
    void displaceAndOffsetsMoveBlocks() {
        GraphNode cell = source(region(0, "stone"));
        // Sampled at x + 1000 for x, y + 2000 for y, z + 3000 for z: 0.3, -0.45 and 0.
        GraphNode noise = source(new NoiseSampler((x, y, z) -> x > 500 ? 0.3f : y > 1000 ? -0.45f : 0f, 1));
        GraphNode displace = node(DisplaceNode.FACTORY, cell, noise);
        // Distance 8 on every axis: 2.4 and -3.6 round to 2 and -4.
        assertEquals(Set.of("2 -4 0"), positions(displace.evaluate()));
        type(displace, "Separate XYZ", "true");
        type(displace, "Distance X", "10");
        type(displace, "Distance Y", "0");
        assertEquals(Set.of("3 0 0"), positions(displace.evaluate()));
        assertNull(node(DisplaceNode.FACTORY, cell).evaluate());

        GraphNode offset = node(OffsetNode.FACTORY, displace);
        type(offset, "Offset (X, Y, Z)", "2 0 -1");
        assertEquals(Set.of("5 0 -1"), positions(offset.evaluate()));

        GraphNode position = node(PositionOffsetNode.FACTORY, source(new class_2338(1, 2, 3)));
        type(position, "Offset (X, Y, Z)", "-1 0 4");
        assertEquals(new class_2338(0, 2, 7), position.evaluate());
        assertNull(node(PositionOffsetNode.FACTORY).evaluate());
    }

    private static Set<String> positions(Object value) {
        Set<String> s = new TreeSet<>();
        ((ChunkedBlockRegion) value).forEachEntry((x, y, z, state) -> s.add(x + " " + y + " " + z));
        return s;
    }
}
