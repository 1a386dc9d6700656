/*
 * Base class for every editor node. It holds the node's input and output pins, a back-reference to
 * its graph, and a lazily computed, cached result. evaluate runs the subclass's compute only when
 * the node is dirty or nothing is cached; markDirty or invalidateCache force the next evaluate to
 * recompute. getState works out a UI status from the dirty flag, the cache and, recursively, the
 * state of the nodes that feed each input pin through the graph's links. Subclasses supply the
 * name, the ImGui option panels, action handling and rendering, and may override the colour,
 * state-copy and paste hooks.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(value= EnvType.CLIENT)
public abstract class GraphNode {

    @Environment(value= EnvType.CLIENT)
    public record Pin(String name, Class<?> type, int id) {}

    /**
     * The evaluation state of a node, used for visual feedback in the graph editor.
     *
     * <ul>
     *   <li>{@link #DIRTY} — the node (or an upstream node) has changed and must be re-evaluated</li>
     *   <li>{@link #READY} — the node has a valid cached result; all upstream nodes are also ready</li>
     *   <li>{@link #EMPTY} — the node has re-evaluated but produced an empty {@link ChunkedBlockRegion},
     *       clearly distinguishable from nodes that have never been evaluated</li>
     * </ul>
     */
    @Environment(value= EnvType.CLIENT)
    public enum State { DIRTY, READY, EMPTY }

    /**
     * Subclasses fill these lists. Graph's lookups scan them to resolve pin ids, so a pin must be
     * listed here to be found.
     */
    protected final List<Pin> inputPins  = new ArrayList<>();
    protected final List<Pin> outputPins = new ArrayList<>();

    /** Counter-assigned node ID. */
    private final int nodeId;

    /** Back-reference to the containing graph. */
    protected Graph graph;

    /** When {@code true} the node must recompute before the next {@link #evaluate()} call. */
    private boolean dirty = true;

    /** Last computed result. */
    private Object cachedValue = null;

    /** Cached node size. */
    private float nodeWidth  = 0f;
    private float nodeHeight = 0f;

    public GraphNode(int nodeId, Graph graph) {
        this.nodeId = nodeId;
        this.graph  = graph;
    }

    public void markDirty() { this.dirty = true; }

    /**
     * Unlike markDirty, this also drops the cached value, so getCachedValue returns null until the
     * next evaluate.
     */
    public void invalidateCache() {
        this.cachedValue = null;
        this.dirty = true;
    }

    /** Perform the node's computation and return the result. */
    public abstract Object compute();

    /**
     * Returns the cached result if the node is clean, otherwise recomputes and caches.
     */
    public Object evaluate() {
        // A null result never counts as cached, so a compute that returns null runs again on every
        // evaluate, even when the node is clean.
        if (!dirty && cachedValue != null) return cachedValue;
        cachedValue = compute();
        // If compute throws, neither the cache nor the dirty flag changes.
        dirty       = false;
        return cachedValue;
    }

    public boolean isDirty()      { return dirty; }

    public Object getCachedValue() { return cachedValue; }

    /**
     * Returns the current evaluation state of this node for UI rendering.
     *
     * <ul>
     *   <li>{@link State#DIRTY} — not evaluated or an upstream node changed</li>
     *   <li>{@link State#READY} — cached result available, all inputs ready</li>
     *   <li>{@link State#EMPTY} — cached result is an empty {@link ChunkedBlockRegion} ready for consumption</li>
     * </ul>
     */
    public State getState() {
        // For example, a clean node with a cached region whose only input is linked to a DIRTY
        // source reports DIRTY. With the source READY and the region empty, it reports EMPTY.
        if (dirty || cachedValue == null || !allInputsReady()) return State.DIRTY;
        // The empty check applies only to region results; any other non-null value counts as
        // READY.
        if (cachedValue instanceof ChunkedBlockRegion r && r.isEmpty()) return State.EMPTY;
        return State.READY;
    }

    /**
     * Returns true if every input pin is connected to at least one source node in the
     * {@link State#READY} or {@link State#EMPTY} state. Unconnected inputs count as not ready.
     */
    private boolean allInputsReady() {
        // A node with no input pins skips the loop and counts as ready. Each source's getState
        // recurses upstream, so the cost grows with graph depth, and a source in the EMPTY state
        // also counts as ready.
        for (GraphNode.Pin in : inputPins) {
            boolean ready = false;
            // One READY or EMPTY source among several links is enough to satisfy the pin.
            for (Graph.Link link : graph.getLinksToPin(in.id())) {
                GraphNode.Pin src = graph.findPinById(link.fromPinId());
                if (src == null) continue;
                GraphNode srcNode = graph.findNodeByPin(src.id());
                if (srcNode != null && srcNode.getState() != State.DIRTY) {
                    ready = true;
                    break;
                }
            }
            if (!ready) return false;
        }
        return true;
    }

    /** Returns the colour for this node's category. */
    public int categoryColor() { return GraphUtils.COLOR_CATEGORY_NEUTRAL; }

    public float getNodeWidth()  { return nodeWidth; }
    public float getNodeHeight() { return nodeHeight; }

    protected void setNodeSize(float width, float height) {
        nodeWidth  = width;
        nodeHeight = height;
    }

    /**
     * These return the live lists, not copies, so a caller that modifies them changes the node's
     * pins.
     */
    public List<Pin> getInputPins()  { return inputPins; }
    public List<Pin> getOutputPins() { return outputPins; }
    public int getNodeId()           { return nodeId; }

    /** Display name shown in the node title bar. */
    public abstract String getName();

    public abstract void displayNodeImguiOptions();

    public abstract void displayToolImguiOptions();

    /**
     * Handle a {@link UserAction} dispatched to this node.
     *
     * @param userAction        the action being dispatched
     * @param imGuiActionObject context object passed along with the action
     * @return the result of handling the action
     */
    public abstract UserAction.ActionResult callAction(UserAction userAction, Object imGuiActionObject);

    /** Render this node's content with the given world render context. */
    public abstract void render(AxiomWorldRenderContext renderContext);

    /**
     * Transfer transient state from this node to {@code target}.
     * Default: no-op.
     */
    public void copyStateInto(GraphNode target) {}

    /** Paste this node's content into {@code into} at {@code at}. Default: no-op. */
    public void pasteInto(
            ChunkedBlockRegion into,
            Long2ObjectMap<CompressedBlockEntity> freshLocatedBlockEntities,
            class_2338 at,
            MaskContext maskContext,
            MaskElement maskElement) {}
}
