/*
 * Holds the editor's node graph in three id-keyed maps: nodes, links between pin ids, and groups,
 * with counters that hand out the ids. Nodes are built through createGraphNode, which gives each
 * factory a fresh node id, a pin-id allocator and this graph, so every pin id comes from one
 * shared counter. Links store only pin ids, and turning a link back into a pin or node is done by
 * linear scans over every node's pin lists (findPinById, findNodeByPin). markDownstreamDirty
 * follows output pins through links to flag the nodes that depend on a changed node.
 */
package com.meltelor.dbtools.client.NodeEditor;

import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode.Pin;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value= EnvType.CLIENT)
public final class Graph {

    public final Map<Integer, GraphNode> nodes = new HashMap<>();
    public final Map<Integer, Link> links = new HashMap<>();
    public final Map<Integer, Group> groups = new HashMap<>();

    /**
     * The counters start at different values: nodes and groups from 1, pins from 900, and links
     * from 9000, so the first link gets id 9001.
     */
    private int nextNodeId = 1;
    private int nextPinId  = 900;
    private int nextLinkId = 9_000;

    /**
     * Lets a factory request pin ids without calling the graph directly; createGraphNode passes
     * allocatePinId as the implementation.
     */
    @Environment(value= EnvType.CLIENT)
    public interface PinAllocator {
        int next();
    }

    public int allocatePinId() {
        return nextPinId++;
    }

    public int allocateNodeId() {
        return nextNodeId++;
    }

    /**
     * Only advances the counter and returns nothing; the caller reads nextLinkId afterwards to
     * learn the new id.
     */
    public void allocateLinkId() {
        nextLinkId++;
    }

    @Environment(value= EnvType.CLIENT)
    public record Link(int id, int fromPinId, int toPinId) {}

    /* -----------------------------------------------------------------------
     * Connection helpers
     * ----------------------------------------------------------------------- */

    public void addLink(Pin from, Pin to) {
        // The counter is bumped before it is read, so successive links get ids 9001, 9002 and so
        // on. No type check happens here; canConnect is a separate query.
        allocateLinkId();
        links.put(nextLinkId, new Link(nextLinkId, from.id(), to.id()));
    }

    /**
     * Scans every link on each call, so the cost grows with the link count; an unknown pin id
     * gives an empty list.
     */
    public List<Link> getLinksFromPin(int pinId) {
        return links.values().stream().filter(l -> l.fromPinId() == pinId).toList();
    }

    public List<Link> getLinksToPin(int pinId) {
        return links.values().stream().filter(l -> l.toPinId() == pinId).toList();
    }

    /**
     * A connection is valid when the target pin's type is a supertype of
     * (or equal to) the source pin's type.
     */
    public boolean canConnect(Pin from, Pin to) {
        // The check works in one direction only: a target pin typed with an interface accepts a
        // source of any implementing class, but swapping from and to can make the result false.
        return to.type().isAssignableFrom(from.type());
    }

    /** Returns {@code true} when {@code pin} belongs to node's input-pin list. */
    public boolean isInputPin(Pin pin) {
        GraphNode node = findNodeByPin(pin.id());
        if (node == null) return false;
        return node.getInputPins().stream().anyMatch(p -> p.id() == pin.id());
    }

    /**
     * Marks all transitively downstream nodes of {@code startNode} as dirty.
     * Uses a visited set to prevent infinite loops in case of malformed cycles.
     */
    public void markDownstreamDirty(GraphNode startNode) {
        if (startNode == null) return;
        Set<Integer> visited = new HashSet<>();
        // The start node is seeded as visited so that a cycle leading back to it stops the walk.
        // It is not marked dirty itself; only nodes reached through links are.
        visited.add(startNode.getNodeId());
        markDownstreamDirtyDfs(startNode, visited);
    }

    private void markDownstreamDirtyDfs(GraphNode node, Set<Integer> visited) {
        for (Pin outPin : node.getOutputPins()) {
            for (Link link : getLinksFromPin(outPin.id())) {
                Pin toPin = findPinById(link.toPinId());
                if (toPin == null) continue;
                GraphNode downstream = findNodeByPin(toPin.id());
                // Set.add returns false for a node already seen, which skips it and limits the
                // walk to one visit per node, even with cycles or several links into the same
                // node.
                if (downstream == null || !visited.add(downstream.getNodeId())) continue;
                downstream.markDirty();
                markDownstreamDirtyDfs(downstream, visited);
            }
        }
    }

    /* -----------------------------------------------------------------------
     * Factory helpers — GraphNode
     * ----------------------------------------------------------------------- */

    public GraphNode createGraphNode(GraphNodeFactory factory) {
        // The node id is taken before the factory runs, so a factory that throws still uses up an
        // id.
        GraphNode node = factory.create(allocateNodeId(), this::allocatePinId, this);
        nodes.put(node.getNodeId(), node);
        return node;
    }

    public Group createGroup(float width, float height) {
        // Groups draw from the node-id counter, so a group never shares an id with a node.
        Group group = new Group(allocateNodeId(), "Group", width, height);
        groups.put(group.id, group);
        return group;
    }

    /* -----------------------------------------------------------------------
     * Lookup helpers
     * ----------------------------------------------------------------------- */

    public Pin findPinById(int pinId) {
        // Within each node, input pins are checked before output pins, and the first match in map
        // iteration order wins; null means no node owns the id.
        for (GraphNode node : nodes.values()) {
            for (Pin pin : node.getInputPins())
                if (pin.id() == pinId) return pin;
            for (Pin pin : node.getOutputPins())
                if (pin.id() == pinId) return pin;
        }
        return null;
    }

    public GraphNode findNodeByPin(int pinId) {
        for (GraphNode node : nodes.values()) {
            if (node.getInputPins().stream().anyMatch(p -> p.id() == pinId)) return node;
            if (node.getOutputPins().stream().anyMatch(p -> p.id() == pinId)) return node;
        }
        return null;
    }

    /** Returns the input pin whose id matches {@code inputPinId}, or null if none does. */
    public Pin findPinByInput(long inputPinId) {
        for (GraphNode node : nodes.values()) {
            for (Pin pin : node.getInputPins())
                if (pin.id() == inputPinId) return pin;
        }
        return null;
    }

    /** Returns the output pin whose id matches {@code outputPinId}, or null if none does. */
    public Pin findPinByOutput(long outputPinId) {
        for (GraphNode node : nodes.values()) {
            for (Pin pin : node.getOutputPins())
                if (pin.id() == outputPinId) return pin;
        }
        return null;
    }
}
