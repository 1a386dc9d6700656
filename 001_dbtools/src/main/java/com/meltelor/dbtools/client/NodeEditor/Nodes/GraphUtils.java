package com.meltelor.dbtools.client.NodeEditor.Nodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.Noise.NoiseSampler;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import imgui.moulberry92.ImColor;
import imgui.moulberry92.ImDrawList;
import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.extension.nodeditor.NodeEditor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;

/**
 * Shared per-frame helpers used by nodes: value evaluation, link colors, and the standard
 * node body (title + pins + output size).
 */
public class GraphUtils {

    // Category accents painted along the title bar of each node.
    public static final int COLOR_CATEGORY_NEUTRAL = ImColor.rgba(70, 70, 80, 255);
    public static final int COLOR_CATEGORY_START = ImColor.rgba(45, 90, 160, 255);
    public static final int COLOR_CATEGORY_GENERATION = ImColor.rgba(45, 130, 70, 255);
    public static final int COLOR_CATEGORY_TRANSFORM = ImColor.rgba(130, 95, 40, 255);
    public static final int COLOR_CATEGORY_NOISE = ImColor.rgba(110, 60, 150, 255);
    public static final int COLOR_CATEGORY_END = ImColor.rgba(150, 70, 45, 255);

    private static final int COLOR_STATE_READY = ImColor.rgba(80, 200, 90, 255);
    private static final int COLOR_STATE_DIRTY = ImColor.rgba(110, 110, 120, 255);
    private static final int COLOR_STATE_EMPTY = ImColor.rgba(200, 70, 60, 255);

    private static final int COLOR_TYPE_REGION = ImColor.rgba(90, 170, 200, 255);
    private static final int COLOR_TYPE_POSITION = ImColor.rgba(200, 170, 80, 255);
    private static final int COLOR_TYPE_NOISE = ImColor.rgba(180, 130, 210, 255);
    private static final int COLOR_TYPE_DEFAULT = ImColor.rgba(150, 150, 160, 255);

    // Dimmed variants used for pins that have no link.
    private static final int COLOR_TYPE_REGION_DIM = ImColor.rgba(60, 100, 120, 255);
    private static final int COLOR_TYPE_POSITION_DIM = ImColor.rgba(120, 100, 55, 255);
    private static final int COLOR_TYPE_NOISE_DIM = ImColor.rgba(110, 80, 130, 255);
    private static final int COLOR_TYPE_DEFAULT_DIM = ImColor.rgba(90, 90, 100, 255);

    private static final float HEADER_PAD = 3.0f;

    private static final float NODE_MIN_WIDTH = 140.0f;
    private static final float NODE_WIDTH_STEP = 40.0f;
    private static final float NODE_MIN_HEIGHT = 70.0f;
    private static final float NODE_HEIGHT_STEP = 24.0f;

    /* ------------------------------------------------------------------ *
     *  Value evaluation
     * ------------------------------------------------------------------ */
    /** Every non-null value flowing into {@code node}, across all of its inputs. */
    public static List<Object> evaluateAllInputs(GraphNode node, Graph graph) {
        List<Object> values = new ArrayList<>();
        for (GraphNode.Pin inputPin : node.getInputPins()) {
            for (Graph.Link link : graph.getLinksToPin(inputPin.id())) {
                GraphNode.Pin srcPin = graph.findPinById(link.fromPinId());
                if (srcPin == null) {
                    continue;
                }
                GraphNode srcNode = graph.findNodeByPin(srcPin.id());
                if (srcNode == null) {
                    continue;
                }
                Object v = srcNode.evaluate();
                if (v != null) {
                    values.add(v);
                }
            }
        }
        return values;
    }

    /** The first non-null value flowing into the given input pin, or null when nothing does. */
    public static Object evaluateInput(GraphNode node, int inputPinIndex, Graph graph) {
        if (inputPinIndex < 0 || inputPinIndex >= node.getInputPins().size()) {
            return null;
        }
        GraphNode.Pin inputPin = node.getInputPins().get(inputPinIndex);
        for (Graph.Link link : graph.getLinksToPin(inputPin.id())) {
            GraphNode.Pin srcPin = graph.findPinById(link.fromPinId());
            if (srcPin == null) {
                continue;
            }
            GraphNode srcNode = graph.findNodeByPin(srcPin.id());
            if (srcNode == null) {
                continue;
            }
            Object v = srcNode.evaluate();
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Color for a link, derived from the state of the node it originates from. */
    public static int linkStateColor(GraphNode source) {
        if (source == null) {
            return COLOR_STATE_DIRTY;
        }
        return switch (source.getState()) {
            case READY -> COLOR_STATE_READY;
            case EMPTY -> COLOR_STATE_EMPTY;
            case DIRTY -> COLOR_STATE_DIRTY;
        };
    }

    /**
     * Fixed per-type color shared by every pin, looked up by {@code isAssignableFrom}, so a
     * {@link ChunkedBlockRegion} subtype pin reads as a region pin. Pass {@code dim} for the
     * dimmed variant.
     */
    private static int typeColor(Class<?> type, boolean dim) {
        if (ChunkedBlockRegion.class.isAssignableFrom(type)) {
            return dim ? COLOR_TYPE_REGION_DIM : COLOR_TYPE_REGION;
        }
        if (class_2338.class.isAssignableFrom(type)) {
            return dim ? COLOR_TYPE_POSITION_DIM : COLOR_TYPE_POSITION;
        }
        if (NoiseSampler.class.isAssignableFrom(type)) {
            return dim ? COLOR_TYPE_NOISE_DIM : COLOR_TYPE_NOISE;
        }
        return dim ? COLOR_TYPE_DEFAULT_DIM : COLOR_TYPE_DEFAULT;
    }

    private static float snapUp(float value, float min, float step) {
        float v = Math.max(value, min);
        if (step <= 0.0f) {
            return v;
        }
        return (float) (Math.ceil(v / step) * step);
    }

    /* ------------------------------------------------------------------ *
     *  Standard node body: colored title + InputLabel | OutputLabel
     * ------------------------------------------------------------------ */
    /**
     * Renders a complete node between {@code NodeEditor.beginNode/endNode}: the title, each pin
     * row as {@code InputLabel}[{@code OutputLabel}], the block count of a cached region, and
     * padding so the node's size snaps to the width and height steps.
     */
    public static void drawStandardNodeBody(GraphNode node) {
        long nodeId = node.getNodeId();
        NodeEditor.beginNode(nodeId);
        ImGui.pushID((int) nodeId);

        float padLeft = NodeEditor.getStyle().getNodePaddingX();
        float padTop = NodeEditor.getStyle().getNodePaddingY();
        float padRight = NodeEditor.getStyle().getNodePaddingZ();
        float padBottom = NodeEditor.getStyle().getNodePaddingW();

        float contentTop = ImGui.getCursorScreenPos().y;

        ImGui.text(node.getName());
        // Item rect is the text's bounding box, so the node's title bar is painted behind it
        // in drawTitleBar once the node rect exists.
        ImVec2 headerMin = ImGui.getItemRectMin();
        float headerBottom = ImGui.getItemRectMaxY();

        float minWidth = Math.max(NODE_MIN_WIDTH, node.getNodeWidth());
        float targetWidth = snapUp(NodeEditor.getNodeSizeX(nodeId), minWidth, NODE_WIDTH_STEP);
        float innerWidth = targetWidth - padLeft - padRight;
        ImGui.dummy(innerWidth, 1.0f);

        drawNodePins(node, 20.0f, innerWidth);

        if (node.getCachedValue() instanceof ChunkedBlockRegion region) {
            ImGui.textDisabled(NumberFormat.getInstance().format(region.count()) + " blocks");
        }

        // Measure the content height and pad it up to the minimum, snapped to the height step.
        float minHeight = Math.max(NODE_MIN_HEIGHT, node.getNodeHeight());
        float contentHeight = ImGui.getCursorScreenPos().y - contentTop;
        float targetHeight = snapUp(contentHeight + padTop + padBottom, minHeight, NODE_HEIGHT_STEP);
        // The item spacing before the dummy is subtracted so the final height lands on the target.
        float heightPad = targetHeight - padTop - padBottom - contentHeight
                - ImGui.getStyle().getItemSpacingY();
        if (heightPad > 0.0f) {
            ImGui.dummy(1.0f, heightPad);
        }

        ImGui.popID();
        NodeEditor.endNode();

        drawTitleBar(node, headerMin, headerBottom);
    }

    /**
     * Paints the header band behind the title as a rounded rect (matching the node's corner
     * radius) in the node's category color, on {@link NodeEditor#getNodeBackgroundDrawList}.
     */
    private static void drawTitleBar(GraphNode node, ImVec2 headerMin, float headerBottom) {
        if (!ImGui.isItemVisible()) {
            return;
        }
        long nodeId = node.getNodeId();
        float padX = NodeEditor.getStyle().getNodePaddingX();
        float padY = NodeEditor.getStyle().getNodePaddingY();
        float rounding = NodeEditor.getStyle().getNodeRounding();

        float left = headerMin.x - padX;
        float top = headerMin.y - padY;
        float right = left + NodeEditor.getNodeSizeX(nodeId);

        ImDrawList drawList = NodeEditor.getNodeBackgroundDrawList(nodeId);
        drawList.addRectFilled(left, top + HEADER_PAD, right, headerBottom + HEADER_PAD,
                node.categoryColor(), rounding);
    }

    /**
     * Draws a node's pin rows as {@code InputLabel}[{@code OutputLabel}], with outputs
     * right-aligned to the row width.
     */
    public static void drawNodePins(GraphNode node, float padding, float innerWidth) {
        List<GraphNode.Pin> inputPins = node.getInputPins();
        List<GraphNode.Pin> outputPins = node.getOutputPins();
        float pinGlyph = pinIconSize() + ImGui.getStyle().getItemSpacingX();

        // Row width fits the longest input and output labels, but is never narrower than innerWidth.
        float maxInputWidth = 0.0f;
        float maxOutputWidth = 0.0f;
        for (GraphNode.Pin input : inputPins) {
            maxInputWidth = Math.max(maxInputWidth, ImGui.calcTextSize(input.name()).x);
        }
        for (GraphNode.Pin output : outputPins) {
            maxOutputWidth = Math.max(maxOutputWidth, ImGui.calcTextSize(output.name()).x);
        }
        float nodeWidth = Math.max(innerWidth,
                maxInputWidth + maxOutputWidth + padding + pinGlyph * 2.0f);

        int maxCount = Math.max(inputPins.size(), outputPins.size());
        for (int i = 0; i < maxCount; i++) {
            if (i < inputPins.size()) {
                GraphNode.Pin input = inputPins.get(i);
                boolean connected = !node.graph.getLinksToPin(input.id()).isEmpty();
                boolean live = connected && inputHasData(node, input);

                NodeEditor.beginPin(input.id(), 0);
                NodeEditor.pinPivotAlignment(0.0f, 0.5f);
                drawPinIcon(pinColor(input.type(), connected, live), connected);
                ImGui.sameLine();
                ImGui.text(input.name());
                NodeEditor.endPin();
            } else {
                ImGui.text("");
            }

            if (i < outputPins.size()) {
                ImGui.sameLine();
                // Right-align the output by indenting to where the widest output label plus its icon begins.
                float outWidth = maxOutputWidth + pinGlyph;
                ImGui.indent(nodeWidth - outWidth);

                GraphNode.Pin output = outputPins.get(i);
                boolean connected = !node.graph.getLinksFromPin(output.id()).isEmpty();
                boolean live = node.getState() == GraphNode.State.READY;

                NodeEditor.beginPin(output.id(), 1);
                // Anchor links at the pin's right edge, vertically centered.
                NodeEditor.pinPivotAlignment(1.0f, 0.5f);
                ImGui.text(output.name());
                ImGui.sameLine();
                drawPinIcon(pinColor(output.type(), connected, live), connected);
                NodeEditor.endPin();

                ImGui.unindent(nodeWidth - outWidth);
            }
        }
    }

    /** Width/height of a pin icon, sized off the current font so it scales with UI scale. */
    private static float pinIconSize() {
        return ImGui.getTextLineHeight();
    }

    /**
     * Circular pin glyph sized to the text line height.
     * Fill = connected, outline = not connected.
     */
    private static void drawPinIcon(int color, boolean connected) {
        float size = pinIconSize();
        float radius = size * 0.35f;
        ImVec2 pos = ImGui.getCursorScreenPos();
        float cx = pos.x + size * 0.5f;
        float cy = pos.y + size * 0.5f;
        ImDrawList drawList = ImGui.getWindowDrawList();
        if (connected) {
            drawList.addCircleFilled(cx, cy, radius, color);
        } else {
            drawList.addCircle(cx, cy, radius, color);
        }
        ImGui.dummy(size, size);
    }

    /** Live results always take the state color; otherwise the pin's type color decides. */
    private static int pinColor(Class<?> type, boolean connected, boolean live) {
        if (live) {
            return COLOR_STATE_READY;
        }
        return typeColor(type, !connected);
    }

    /** Whether any link into this input currently carries a ready value. */
    private static boolean inputHasData(GraphNode node, GraphNode.Pin input) {
        for (Graph.Link link : node.graph.getLinksToPin(input.id())) {
            GraphNode.Pin srcPin = node.graph.findPinById(link.fromPinId());
            if (srcPin == null) continue;
            GraphNode srcNode = node.graph.findNodeByPin(srcPin.id());
            if (srcNode != null && srcNode.getState() == GraphNode.State.READY) {
                return true;
            }
        }
        return false;
    }
}
