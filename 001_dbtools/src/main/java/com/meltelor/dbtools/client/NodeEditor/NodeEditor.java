package com.meltelor.dbtools.client.NodeEditor;

import com.meltelor.dbtools.client.NodeEditor.Nodes.EndNodes.OutputNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode.Pin;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.RegionHelper;

import imgui.moulberry92.ImColor;
import imgui.moulberry92.ImDrawList;
import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.extension.nodeditor.NodeEditorContext;
import imgui.moulberry92.flag.ImGuiCond;
import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImLong;
import imgui.moulberry92.type.ImString;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.class_243;

/**
 * Entry point for the in-game node editor window. It provides the ImGui shell
 * around the {@link Graph}: a tool bar, the node canvas, node/link/group wiring
 * queries, the context menus and the per-node tool parameters window.
 *
 * <p>It also supports groups (created empty or around the selection) and
 * copy/paste of the selected nodes, their links and groups.
 */
public class NodeEditor {

    /** Scratch values filled by the node editor queries. */
    private static final ImLong QUERY_A = new ImLong();
    private static final ImLong QUERY_B = new ImLong();
    private static final ImLong QUERY_CTX = new ImLong();

    private static final ImString NODE_SEARCH = new ImString();

    private static NodeEditorContext editorContext = null;
    private static final NodeEditorToolbar toolbar = new NodeEditorToolbar();
    private static final Graph graph = new Graph();
    private static final ImBoolean windowOpen = new ImBoolean(false);
    private static final ImBoolean showNodeParams = new ImBoolean(false);

    private static boolean pendingFocusAll = false;       // fit every node on demand
    private static boolean pendingFocusSelection = false; // fit selected nodes on demand
    private static boolean pendingGroupSelection = false; // wrap selected nodes in a group
    private static boolean pendingAddGroup = false;       // add an empty group at the view centre

    private static boolean pendingCopy  = false; // copy the selection on Cmd/Ctrl+C
    private static boolean pendingPaste = false; // paste the clipboard on Cmd/Ctrl+V

    /** id of the node whose tool parameters are shown, or -1. */
    public static int selectedNodeId = -1;

    private static float newNodePosX = 0.0f; // canvas position for the next node to be created
    private static float newNodePosY = 0.0f;
    private static int linkDropPinId = -1; // pin dropped in empty space, to filter/auto-connect the add-node menu
    private static int contextNodeId = -1; // node or group under the open context menu
    private static int contextLinkId = -1; // link under the open delete-link context menu

    private record ClipNode(GraphNode source, float x, float y) {
    }

    private record ClipLink(int fromNode, int fromPinIndex, int toNode, int toPinIndex) {
    }

    private record ClipGroup(float x, float y, float width, float height, String title) {
    }

    /** Nodes / links / groups currently held in the clipboard, to be pasted with Cmd/Ctrl+V. */
    private static final List<ClipNode> clipboardNodes = new ArrayList<>();
    private static final List<ClipLink> clipboardLinks = new ArrayList<>();
    private static final List<ClipGroup> clipboardGroups = new ArrayList<>();
    /** How many times the clipboard was pasted, to offset the next paste so it never overlaps a previous one. */
    private static int pasteCount = 0;

    /** Offset applied between successive pastes (canvas units), scaled by the paste count. */
    private static final float PASTE_OFFSET = 30.0f;


    /** Width of the widest node button text ("New X Node") in the node menu. Calculated once and
     * used for all the buttons. */
    private static float cachedButtonTextWidth = -1;

    /** Starting size of a group created empty (canvas units). */
    private static final float GROUP_DEFAULT_WIDTH = 240.0f;
    private static final float GROUP_DEFAULT_HEIGHT = 160.0f;
    /** Margin around the selected nodes used to size a group that wraps them (canvas units). */
    private static final float GROUP_WRAP_PADDING = 25.0f;

    static {
        NodeEditor.editorContext = imgui.moulberry92.extension.nodeditor.NodeEditor.createEditor();
        NodeEditor.toolbar.addButton("Zoom to Fit", "Zoom to fit all nodes", () -> NodeEditor.pendingFocusAll = true);
        NodeEditor.toolbar.addButton("Focus Selection", "Focus to the selected nodes",
                () -> NodeEditor.pendingFocusSelection = true,
                () -> imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount() > 0);
        NodeEditor.toolbar.addButton("Group Selection", "Wrap the selected nodes in a new group",
                () -> NodeEditor.pendingGroupSelection = true,
                () -> imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount() > 0);
        NodeEditor.toolbar.addButton("Add Group", "Add an empty group at the center of the view",
                () -> NodeEditor.pendingAddGroup = true);
        NodeEditor.toolbar.addButton("Toggle Parameters", "Show or hide the parameters window for the selected node",
                () -> NodeEditor.showNodeParams.set(!NodeEditor.showNodeParams.get()));
    }

    public static void open() {
        NodeEditor.windowOpen.set(true);
    }

    public static boolean isOpen() {
        return NodeEditor.windowOpen.get();
    }

    /**
     * Fires a user action against the graph. On {@code ENTER} the commit uses one
     * of the preview regions ({@link OutputNode#evaluate}) so the edit lands in
     * the undo stack; otherwise the action is fanned out to every {@link GraphNode}.
     */
    public static UserAction.ActionResult callAction(UserAction action, Object context) {
        if (action == UserAction.ENTER) {
            // Commit one of the preview regions so the edit lands in the undo stack.
            for (GraphNode node : NodeEditor.graph.nodes.values()) {
                if (node instanceof OutputNode output && output.evaluate() instanceof ChunkedBlockRegion region &&
                        !region.isEmpty()) {
                    String blockCount = NumberFormat.getInstance().format(region.count());
                    String description = AxiomI18n.get("axiom.history_description.placed", blockCount);
                    RegionHelper.pushBlockRegionChange(region, null, description, 0);
                    return UserAction.ActionResult.USED_STOP;
                }
            }
            return UserAction.ActionResult.NOT_HANDLED;
        }

        UserAction.ActionResult result = UserAction.ActionResult.NOT_HANDLED;
        for (GraphNode node : NodeEditor.graph.nodes.values()) {
            UserAction.ActionResult nodeResult = node.callAction(action, context);
            if (result != UserAction.ActionResult.USED_STOP) {
                if (nodeResult == UserAction.ActionResult.USED_STOP) {
                    result = UserAction.ActionResult.USED_STOP;
                } else if (nodeResult == UserAction.ActionResult.USED_CONT) {
                    result = UserAction.ActionResult.USED_CONT;
                }
            }
        }
        return result;
    }

    public static void renderWindow() {
        if (!NodeEditor.windowOpen.get()) {
            // Nothing is selected while the editor is closed.
            NodeEditor.selectedNodeId = -1;
            return;
        }

        ImGui.setNextWindowSize(500, 400, ImGuiCond.FirstUseEver);
        ImGui.setNextWindowPos(ImGui.getMainViewport().getPosX() + 100.0f, ImGui.getMainViewport().getPosY() + 100.0f,
                ImGuiCond.FirstUseEver);
        if (ImGui.begin("Node Editor###NodeEditor", NodeEditor.windowOpen)) {
            imgui.moulberry92.extension.nodeditor.NodeEditor.setCurrentEditor(NodeEditor.editorContext);
            NodeEditor.toolbar.render();

            // Only sets flags; the copy/paste itself runs inside the canvas below.
            NodeEditor.detectCopyPasteKeys();

            imgui.moulberry92.extension.nodeditor.NodeEditor.begin("dbtools_node_editor");

            // Create pending groups before the groups are drawn this frame.
            if (NodeEditor.pendingGroupSelection) {
                groupSelectedNodes(NodeEditor.graph);
                NodeEditor.pendingGroupSelection = false;
            }
            if (NodeEditor.pendingAddGroup) {
                ImVec2 center = imgui.moulberry92.extension.nodeditor.NodeEditor.screenToCanvas(
                        ImGui.getWindowPosX() + (ImGui.getWindowSizeX() / 2.0f),
                        ImGui.getWindowPosY() + (ImGui.getWindowSizeY() / 2.0f));
                createGroup(NodeEditor.graph, center.x - GROUP_DEFAULT_WIDTH / 2.0f,
                        center.y - GROUP_DEFAULT_HEIGHT / 2.0f);
                NodeEditor.pendingAddGroup = false;
            }

            NodeEditor.graph.groups.values().forEach(NodeEditor::drawGroup);
            NodeEditor.graph.nodes.values().forEach(GraphNode::displayNodeImguiOptions);

            // Draw each link colored by the state of its source node.
            for (Graph.Link link : NodeEditor.graph.links.values()) {
                GraphNode source = NodeEditor.graph.findNodeByPin(link.fromPinId());
                int color = GraphUtils.linkStateColor(source);
                imgui.moulberry92.extension.nodeditor.NodeEditor.link(link.id(), link.fromPinId(), link.toPinId(),
                        NodeEditor.red(color), NodeEditor.green(color), NodeEditor.blue(color), NodeEditor.alpha(color));
            }

            NodeEditor.handleLinkCreation(NodeEditor.graph);
            NodeEditor.handleDeletion(NodeEditor.graph);
            NodeEditor.handleContextMenus(NodeEditor.graph);

            if (NodeEditor.pendingCopy) {
                NodeEditor.copySelection(NodeEditor.graph);
                NodeEditor.pendingCopy = false;
            }

            if (NodeEditor.pendingPaste) {
                NodeEditor.pasteClipboard(NodeEditor.graph);
                NodeEditor.pendingPaste = false;
            }

            long doubleClicked = imgui.moulberry92.extension.nodeditor.NodeEditor.getDoubleClickedNode();
            if (doubleClicked != 0L && NodeEditor.graph.nodes.containsKey((int) doubleClicked)) {
                NodeEditor.showNodeParams.set(true);
            }

            if (NodeEditor.pendingFocusAll) {
                imgui.moulberry92.extension.nodeditor.NodeEditor.navigateToContent();
                NodeEditor.pendingFocusAll = false;
            }

            if (NodeEditor.pendingFocusSelection) {
                imgui.moulberry92.extension.nodeditor.NodeEditor.navigateToSelection();
                NodeEditor.pendingFocusSelection = false;
            }

            imgui.moulberry92.extension.nodeditor.NodeEditor.end();

            /*
             * Keep track of which nodes are selected in the editor canvas, so the tool
             * parameters panel shows a node only when exactly one is selected.
             */
            long[] selectedNodes = new long[imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount()];
            int selectedCount = imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedNodes(selectedNodes, selectedNodes.length);
            NodeEditor.selectedNodeId = (selectedCount == 1 ? (int) selectedNodes[0] : -1);
        }
        ImGui.end();

        NodeEditor.renderNodeParamsWindow();
    }

    /**
     * Tool parameters window for the selected node, toggled from the toolbar and
     * opened by double-clicking a node. It shows the node's
     * {@link GraphNode#displayToolImguiOptions parameters}.
     */
    private static void renderNodeParamsWindow() {
        if (!NodeEditor.showNodeParams.get()) {
            return;
        }
        ImGui.setNextWindowSize(320, 400, ImGuiCond.FirstUseEver);
        if (ImGui.begin("Node Parameters###NodeParameters", NodeEditor.showNodeParams)) {
            if (NodeEditor.selectedNodeId != -1) {
                GraphNode node = NodeEditor.graph.nodes.get(NodeEditor.selectedNodeId);
                if (node != null) {
                    node.displayToolImguiOptions();
                }
            }
        }
        ImGui.end();
    }

    /**
     * Two flows: (1) a link drag down to an existing compatible pin; (2) a link
     * drop in empty space, which opens the "New Node" filter menu at the mouse.
     */
    private static void handleLinkCreation(Graph graph) {
        if (imgui.moulberry92.extension.nodeditor.NodeEditor.beginCreate()) {
            if (imgui.moulberry92.extension.nodeditor.NodeEditor.queryNewLink(NodeEditor.QUERY_A, NodeEditor.QUERY_B)) {
                int a = (int) NodeEditor.QUERY_A.get();
                int b = (int) NodeEditor.QUERY_B.get();

                if (a != 0 && b != 0) {
                    Pin pinA = graph.findPinById(a);
                    Pin pinB = graph.findPinById(b);

                    if (NodeEditor.canLink(graph, pinA, pinB)) {
                        if (imgui.moulberry92.extension.nodeditor.NodeEditor.acceptNewItem(0.4f, 0.8f, 0.4f, 1.0f, 2.0f)) {
                            boolean aInput = graph.isInputPin(pinA);
                            NodeEditor.connect(graph, aInput ? pinB : pinA, aInput ? pinA : pinB);
                        }
                    } else {
                        // Same side, missing pin, or incompatible types.
                        imgui.moulberry92.extension.nodeditor.NodeEditor.rejectNewItem(0.9f, 0.3f, 0.25f, 1.0f, 2.0f);
                    }
                }
            }

            if (imgui.moulberry92.extension.nodeditor.NodeEditor.queryNewNode(NodeEditor.QUERY_A)) {
                if (imgui.moulberry92.extension.nodeditor.NodeEditor.acceptNewItem()) {
                    NodeEditor.linkDropPinId = (int) NodeEditor.QUERY_A.get();
                    ImVec2 canvasPos = imgui.moulberry92.extension.nodeditor.NodeEditor.screenToCanvas(ImGui.getMousePosX(), ImGui.getMousePosY());
                    NodeEditor.newNodePosX = canvasPos.x;
                    NodeEditor.newNodePosY = canvasPos.y;
                    NodeEditor.NODE_SEARCH.set("");
                    // The popup is opened outside the node editor's canvas.
                    imgui.moulberry92.extension.nodeditor.NodeEditor.suspend();
                    ImGui.openPopup("link_drop_context");
                    imgui.moulberry92.extension.nodeditor.NodeEditor.resume();
                }
            }
        }
        imgui.moulberry92.extension.nodeditor.NodeEditor.endCreate();
    }

    /**
     * Reconciles the graph with the deletions requested on the canvas:
     * <ul>
     *     <li><b>Links</b>: obtained through {@code queryDeletedLink}; we remove the link from the graph and invalidate the
     *     subtree downstream of its source.</li>
     *     <li><b>Nodes</b>: obtained through {@code queryDeletedNode}; we remove the group, or the node and all its links.</li>
     * </ul>
     */
    private static void handleDeletion(Graph graph) {
        if (imgui.moulberry92.extension.nodeditor.NodeEditor.beginDelete()) {
            while (imgui.moulberry92.extension.nodeditor.NodeEditor.queryDeletedLink(NodeEditor.QUERY_A)) {
                if (imgui.moulberry92.extension.nodeditor.NodeEditor.acceptDeletedItem()) {
                    NodeEditor.removeLink(graph, (int) NodeEditor.QUERY_A.get());
                }
            }

            while (imgui.moulberry92.extension.nodeditor.NodeEditor.queryDeletedNode(NodeEditor.QUERY_A)) {
                if (imgui.moulberry92.extension.nodeditor.NodeEditor.acceptDeletedItem()) {
                    int id = (int) NodeEditor.QUERY_A.get();
                    // Deleting a group leaves its nodes in place; deleting a node removes node + its links.
                    if (graph.groups.remove(id) == null) {
                        NodeEditor.removeNode(graph, id);
                    }
                }
            }
        }
        imgui.moulberry92.extension.nodeditor.NodeEditor.endDelete();
    }

    /**
     * The right-click menus: delete a link, delete or group nodes, rename or
     * delete a group, and add a node from the background or a dropped link.
     */
    private static void handleContextMenus(Graph graph) {
        // The popups are opened and drawn outside the node editor's canvas.
        imgui.moulberry92.extension.nodeditor.NodeEditor.suspend();

        if (imgui.moulberry92.extension.nodeditor.NodeEditor.showNodeContextMenu(NodeEditor.QUERY_CTX)) {
            NodeEditor.contextNodeId = (int) NodeEditor.QUERY_CTX.get();
            ImGui.openPopup(graph.groups.containsKey(NodeEditor.contextNodeId) ? "group_context" : "node_context");
        } else if (imgui.moulberry92.extension.nodeditor.NodeEditor.showLinkContextMenu(NodeEditor.QUERY_CTX)) {
            NodeEditor.contextLinkId = (int) NodeEditor.QUERY_CTX.get();
            ImGui.openPopup("link_context");
        } else if (imgui.moulberry92.extension.nodeditor.NodeEditor.showBackgroundContextMenu()) {
            ImVec2 canvasPos = imgui.moulberry92.extension.nodeditor.NodeEditor.screenToCanvas(ImGui.getMousePosX(), ImGui.getMousePosY());
            NodeEditor.newNodePosX = canvasPos.x;
            NodeEditor.newNodePosY = canvasPos.y;
            NodeEditor.NODE_SEARCH.set("");
            ImGui.openPopup("node_editor_context");
        }

        if (ImGui.beginPopup("link_context")) {
            if (ImGui.button("Delete Link")) {
                NodeEditor.removeLink(graph, NodeEditor.contextLinkId);
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        if (ImGui.beginPopup("node_context")) {
            GraphNode node = graph.nodes.get(NodeEditor.contextNodeId);
            // Offered when right-clicking a node of a multi-selection: wraps the selection in a group.
            if (imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount() > 1) {
                if (ImGui.button("Group Selection")) {
                    NodeEditor.pendingGroupSelection = true;
                    ImGui.closeCurrentPopup();
                }
            }
            if (node != null && ImGui.button("Delete " + node.getName())) {
                NodeEditor.removeNode(graph, NodeEditor.contextNodeId);
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }

        if (ImGui.beginPopup("group_context")) {
            Group group = graph.groups.get(NodeEditor.contextNodeId);
            if (group != null) {
                ImGui.setNextItemWidth(160.0f);
                ImGui.inputText("Name##groupName", group.title);
                if (ImGui.button("Delete Group")) {
                    graph.groups.remove(NodeEditor.contextNodeId);
                    ImGui.closeCurrentPopup();
                }
            }
            ImGui.endPopup();
        }

        if (ImGui.beginPopup("node_editor_context")) {
            NodeEditor.renderAddNodeMenu(graph, null, null, NodeEditor.newNodePosX, NodeEditor.newNodePosY, true);
            ImGui.endPopup();
        }

        // Pin dropped in empty space: offer only the compatible node types, and connect the
        // dragged pin to the matching compatible pin of the created node.
        if (ImGui.beginPopup("link_drop_context")) {
            Pin dragged = graph.findPinById(NodeEditor.linkDropPinId);
            boolean draggedIsInput = dragged != null && graph.isInputPin(dragged);
            Predicate<NodeRegistry.Entry> filter = entry -> NodeEditor.isCompatible(entry, dragged, draggedIsInput);
            IntConsumer autoConnect = newId -> NodeEditor.autoConnect(graph, dragged, draggedIsInput, newId);
            NodeEditor.renderAddNodeMenu(graph, filter, autoConnect, NodeEditor.newNodePosX, NodeEditor.newNodePosY, false);
            ImGui.endPopup();
        }

        imgui.moulberry92.extension.nodeditor.NodeEditor.resume();
    }

    /** Removes a link and invalidates the subtree downstream of its source node. */
    private static void removeLink(Graph graph, int linkId) {
        Graph.Link link = graph.links.get(linkId);
        if (link != null) {
            graph.markDownstreamDirty(graph.findNodeByPin(link.fromPinId()));
            graph.links.remove(linkId);
        }
    }

    /** Removes a node and all its links, and marks every remaining node dirty. */
    private static void removeNode(Graph graph, int nodeId) {
        GraphNode node = graph.nodes.get(nodeId);
        if (node == null) {
            return;
        }

        List<Integer> toRemove = new ArrayList<>();
        node.getOutputPins().forEach(pin ->
                graph.getLinksFromPin(pin.id()).forEach(link -> toRemove.add(link.id())));
        node.getInputPins().forEach(pin ->
                graph.getLinksToPin(pin.id()).forEach(link -> toRemove.add(link.id())));
        toRemove.forEach(graph.links::remove);
        graph.nodes.remove(nodeId);
        graph.nodes.values().forEach(GraphNode::markDirty);
    }

    /** Adds an empty group of the default size at a canvas position. */
    private static void createGroup(Graph graph, float posX, float posY) {
        Group group = graph.createGroup(GROUP_DEFAULT_WIDTH, GROUP_DEFAULT_HEIGHT);
        imgui.moulberry92.extension.nodeditor.NodeEditor.setNodePosition(group.id, posX, posY);
        imgui.moulberry92.extension.nodeditor.NodeEditor.setGroupSize(group.id, group.width, group.height);
    }

    /**
     * Wraps the currently selected nodes in a new group: the group is placed just
     * above/left of the selection's bounding box and sized to contain it (with
     * some padding and room for the title).
     */
    private static void groupSelectedNodes(Graph graph) {
        long[] selected = new long[imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount()];
        int count = imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedNodes(selected, selected.length);

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        boolean any = false;

        for (int i = 0; i < count; i++) {
            int id = (int) selected[i];
            if (!graph.nodes.containsKey(id)) {
                continue; // skip groups and anything that isn't a graph node
            }
            ImVec2 pos = imgui.moulberry92.extension.nodeditor.NodeEditor.getNodePosition(id);
            ImVec2 size = imgui.moulberry92.extension.nodeditor.NodeEditor.getNodeSize(id);
            minX = Math.min(minX, pos.x);
            minY = Math.min(minY, pos.y);
            maxX = Math.max(maxX, pos.x + size.x);
            maxY = Math.max(maxY, pos.y + size.y);
            any = true;
        }

        if (!any) {
            return;
        }

        float titleBar = ImGui.getTextLineHeight() + 10.0f;
        float width = (maxX - minX) + 2.0f * GROUP_WRAP_PADDING;
        float height = (maxY - minY) + 2.0f * GROUP_WRAP_PADDING + titleBar;

        Group group = graph.createGroup(width, height);
        imgui.moulberry92.extension.nodeditor.NodeEditor.setNodePosition(group.id, minX - GROUP_WRAP_PADDING,
                minY - GROUP_WRAP_PADDING - titleBar);
        imgui.moulberry92.extension.nodeditor.NodeEditor.setGroupSize(group.id, group.width, group.height);
    }

    /**
     * The copy/paste shortcuts (Cmd on macOS, Ctrl elsewhere) operate on the graph
     * selection through the editor's own clipboard. Detection is deferred to a flag
     * consumed by {@link #renderWindow}.
     */
    private static void detectCopyPasteKeys() {
        if (!ImGui.isWindowFocused(3 /* ROOT_AND_CHILD_WINDOWS */)) {
            return;
        }

        // Don't steal Cmd/Ctrl+C/V while a text field is being edited.
        if (ImGui.getIO().getWantTextInput()) {
            return;
        }

        if (!EditorUI.isCtrlOrCmdDown()) {
            return;
        }

        // ImGuiKey C / V.
        if (ImGui.isKeyPressed(548, false)) {
            NodeEditor.pendingCopy = true;
        }
        if (ImGui.isKeyPressed(567, false)) {
            NodeEditor.pendingPaste = true;
        }
    }

    /**
     * Snapshots the selected nodes (with their positions), the links between them,
     * and the selected groups into the clipboard. Links with an end outside the
     * selection are dropped.
     */
    private static void copySelection(Graph graph) {
        long[] selected = new long[imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedObjectCount()];
        int count = imgui.moulberry92.extension.nodeditor.NodeEditor.getSelectedNodes(selected, selected.length);
        if (count == 0) {
            return; // ignore empty selections so they don't accidentally erase the clipboard
        }

        List<Integer> nodeIds = new ArrayList<>();
        List<Integer> groupIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = (int) selected[i];
            if (graph.nodes.containsKey(id)) {
                nodeIds.add(id);
            } else if (graph.groups.containsKey(id)) {
                groupIds.add(id);
            }
        }
        if (nodeIds.isEmpty() && groupIds.isEmpty()) {
            return;
        }

        NodeEditor.clipboardNodes.clear();
        NodeEditor.clipboardLinks.clear();
        NodeEditor.clipboardGroups.clear();
        NodeEditor.pasteCount = 0; // a fresh copy restarts the running offset

        // Which clip-node slot each copied node id landed in.
        Map<Integer, Integer> idToIndex = new HashMap<>();
        for (int id : nodeIds) {
            ImVec2 pos = imgui.moulberry92.extension.nodeditor.NodeEditor.getNodePosition(id);
            idToIndex.put(id, NodeEditor.clipboardNodes.size());
            NodeEditor.clipboardNodes.add(new ClipNode(graph.nodes.get(id), pos.x, pos.y));
        }

        // Keep only the links whose both endpoints were copied.
        for (Graph.Link link : graph.links.values()) {
            GraphNode from = graph.findNodeByPin(link.fromPinId());
            GraphNode to = graph.findNodeByPin(link.toPinId());
            if (from == null || to == null) {
                continue;
            }
            Integer fromIdx = idToIndex.get(from.getNodeId());
            Integer toIdx = idToIndex.get(to.getNodeId());
            if (fromIdx == null || toIdx == null) {
                continue; // an end is outside the selection
            }

            int fromPin = NodeEditor.indexOfPin(from.getOutputPins(), link.fromPinId());
            int toPin = NodeEditor.indexOfPin(to.getInputPins(), link.toPinId());
            if (fromPin >= 0 && toPin >= 0) {
                NodeEditor.clipboardLinks.add(new ClipLink(fromIdx, fromPin, toIdx, toPin));
            }
        }

        // Groups travel with the copy as well (position + size + title).
        for (int id : groupIds) {
            ImVec2 pos = imgui.moulberry92.extension.nodeditor.NodeEditor.getNodePosition(id);
            Group g = graph.groups.get(id);
            NodeEditor.clipboardGroups.add(new ClipGroup(pos.x, pos.y, g.width, g.height, g.title.get()));
        }
    }

    /**
     * Recreates the clipboard contents at an offset from the originals (the first
     * paste is already shifted so it's visible next to the copy, and each repeated
     * paste moves by one more step). A node whose type is missing from the registry,
     * or whose singleton already exists, is skipped; links that touched a skipped
     * node are dropped with it.
     */
    private static void pasteClipboard(Graph graph) {
        if (NodeEditor.clipboardNodes.isEmpty() && NodeEditor.clipboardGroups.isEmpty()) {
            return;
        }
        float off = NodeEditor.PASTE_OFFSET * (++NodeEditor.pasteCount);

        GraphNode[] created = new GraphNode[NodeEditor.clipboardNodes.size()];
        for (int i = 0; i < NodeEditor.clipboardNodes.size(); i++) {
            ClipNode cn = NodeEditor.clipboardNodes.get(i);
            NodeRegistry.Entry entry = NodeEditor.entryFor(cn.source());
            if (entry == null) {
                continue;
            }
            if (entry.singleton() && graph.nodes.values().stream().anyMatch(entry.type()::isInstance)) {
                continue;
            }
            GraphNode node = graph.createGraphNode(entry.factory());
            cn.source().copyStateInto(node);
            imgui.moulberry92.extension.nodeditor.NodeEditor.setNodePosition(node.getNodeId(), cn.x() + off, cn.y() + off);
            created[i] = node;
        }

        // Re-create the links between the pasted nodes.
        for (ClipLink cl : NodeEditor.clipboardLinks) {
            GraphNode from = created[cl.fromNode()];
            GraphNode to = created[cl.toNode()];
            if (from == null || to == null) {
                continue;
            }
            NodeEditor.connect(graph, from.getOutputPins().get(cl.fromPinIndex()),
                    to.getInputPins().get(cl.toPinIndex()));
        }

        for (ClipGroup cg : NodeEditor.clipboardGroups) {
            Group group = graph.createGroup(cg.width(), cg.height());
            group.title.set(cg.title());
            imgui.moulberry92.extension.nodeditor.NodeEditor.setNodePosition(group.id, cg.x() + off, cg.y() + off);
            imgui.moulberry92.extension.nodeditor.NodeEditor.setGroupSize(group.id, group.width, group.height);
        }
    }

    private static int indexOfPin(List<Pin> pins, int pinId) {
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).id() == pinId) {
                return i;
            }
        }
        return -1;
    }

    private static NodeRegistry.Entry entryFor(GraphNode node) {
        for (NodeRegistry.Entry entry : NodeRegistry.ENTRIES) {
            if (entry.type().isInstance(node)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Renders one group: its title and the group area of the stored size, plus
     * the title above the group when the editor shows group hints.
     */
    private static void drawGroup(Group group) {
        // Faint fill and border for the group.
        imgui.moulberry92.extension.nodeditor.NodeEditor.pushStyleColor(17 /* group background */, 1.0f, 1.0f, 1.0f, 0.10f);
        imgui.moulberry92.extension.nodeditor.NodeEditor.pushStyleColor(18 /* group border */, 1.0f, 1.0f, 1.0f, 0.30f);

        imgui.moulberry92.extension.nodeditor.NodeEditor.beginNode(group.id);

        ImGui.pushID(group.id);
        ImGui.text(group.title.get());
        imgui.moulberry92.extension.nodeditor.NodeEditor.group(group.width, group.height);
        ImGui.popID();

        imgui.moulberry92.extension.nodeditor.NodeEditor.endNode();

        imgui.moulberry92.extension.nodeditor.NodeEditor.popStyleColor(2);

        // Title floating just above the group's bounds while the group hint is shown.
        if (imgui.moulberry92.extension.nodeditor.NodeEditor.beginGroupHint(group.id)) {
            ImVec2 min = imgui.moulberry92.extension.nodeditor.NodeEditor.getGroupMin();
            ImDrawList drawList = imgui.moulberry92.extension.nodeditor.NodeEditor.getHintForegroundDrawList();
            drawList.addText(min.x, min.y - ImGui.getTextLineHeight() - 4.0f,
                    ImColor.rgba(220, 220, 230, 255), group.title.get());
        }
        imgui.moulberry92.extension.nodeditor.NodeEditor.endGroupHint();
    }

    /**
     * Renders the search bar, then one "New X Node" button per registry entry that
     * matches the text, or an "Add Group" entry when the text matches it and
     * {@code includeGroup} (only in the canvas menu). When pressing Enter with exactly
     * one visible entry it's created directly. Entries for {@linkplain NodeRegistry.Entry#singleton() singleton} types
     * already present in the graph are hidden.
     *
     * <p>When {@code afterCreate} is non-null (the link-drop menu), it is called
     * with the id of the created node.
     */
    private static void renderAddNodeMenu(Graph graph, Predicate<NodeRegistry.Entry> filter, IntConsumer afterCreate, float posX, float posY, boolean includeGroup) {
        // Focus the search field the frame the popup opens, so typing works immediately.
        ImGui.setNextItemWidth(160.0f);
        if (ImGui.isWindowAppearing()) {
            ImGui.setKeyboardFocusHere();
        }
        ImGui.inputText("Search##nodeSearch", NodeEditor.NODE_SEARCH);

        // Enter in the focused search field creates the node when exactly one entry matches.
        boolean enterPressed = ImGui.isItemFocused() && (ImGui.isKeyPressed(525 /* KEY_ENTER */) || ImGui.isKeyPressed(627 /* KEY_KP_ENTER */));
        String query = NodeEditor.NODE_SEARCH.get().trim().toLowerCase();

        List<NodeRegistry.Entry> matches = new ArrayList<>();
        for (NodeRegistry.Entry entry : NodeRegistry.ENTRIES) {
            // Hide singletons already in the graph and entries rejected by the filter.
            if (entry.singleton() && graph.nodes.values().stream().anyMatch(entry.type()::isInstance)
                    || filter != null && !filter.test(entry)) {
                continue;
            }
            if (!query.isEmpty() && !entry.label().toLowerCase().contains(query)) {
                continue;
            }
            matches.add(entry);
        }

        if (NodeEditor.cachedButtonTextWidth < 0) {
            for (NodeRegistry.Entry entry : NodeRegistry.ENTRIES) {
                NodeEditor.cachedButtonTextWidth = Math.max(NodeEditor.cachedButtonTextWidth, ImGui.calcTextSize("New " + entry.label() + " Node").x);
            }
        }
        float buttonWidth = NodeEditor.cachedButtonTextWidth + (ImGui.getStyle().getFramePaddingX() * 2.0f);

        if (includeGroup && "add group".contains(query)) {
            if (ImGui.button("Add Group", buttonWidth, 0.0f)) {
                NodeEditor.createGroup(graph, posX, posY);
                NodeEditor.NODE_SEARCH.set("");
                ImGui.closeCurrentPopup();
            }
        }

        for (NodeRegistry.Entry entry : matches) {
            if (ImGui.button("New " + entry.label() + " Node", buttonWidth, 0.0f)) {
                NodeEditor.createNode(graph, entry, afterCreate, posX, posY);
            }
        }

        if (enterPressed && matches.size() == 1) {
            NodeEditor.createNode(graph, matches.get(0), afterCreate, posX, posY);
        }
    }

    /** Creates a node from {@code entry} at {@code (posX, posY)}, runs {@code afterCreate} if provided, clears the search text and closes the popup. */
    private static void createNode(Graph graph, NodeRegistry.Entry entry, IntConsumer afterCreate, float posX, float posY) {
        GraphNode node = graph.createGraphNode(entry.factory());
        imgui.moulberry92.extension.nodeditor.NodeEditor.setNodePosition(node.getNodeId(), posX, posY);
        if (afterCreate != null) {
            afterCreate.accept(node.getNodeId());
        }
        NODE_SEARCH.set("");
        ImGui.closeCurrentPopup();
    }

    /** Whether {@code entry} can connect to the dragged pin (type-wise), or any entry if the pin is unknown. */
    private static boolean isCompatible(NodeRegistry.Entry entry, Pin dragged, boolean draggedIsInput) {
        if (dragged == null) {
            return true;
        }

        // If we are using an input pin, then any output of the new node should be compatible with it.
        // Else, if we are using an output pin, then any input pin of the new node should be compatible with it.
        Class<?> type = dragged.type();
        if (draggedIsInput) {
            return entry.outputs().stream().anyMatch(type::isAssignableFrom);
        }
        return entry.inputs().stream().anyMatch(in -> in.isAssignableFrom(type));
    }

    /** After creating {@code newNodeId} from a filtered menu, connects the dragged pin to the first compatible pin of the new node. */
    private static void autoConnect(Graph graph, Pin dragged, boolean draggedIsInput, int newNodeId) {
        if (dragged == null) {
            return;
        }

        GraphNode created = graph.nodes.get(newNodeId);
        if (created == null) {
            return;
        }

        if (draggedIsInput) {
            // The new node has an output pin, so we connect from it to our dragged pin.
            created.getOutputPins().stream()
                    .filter(out -> dragged.type().isAssignableFrom(out.type()))
                    .findFirst().ifPresent(out -> NodeEditor.connect(graph, out, dragged));
        } else {
            // The new node has an input pin, so we connect from our dragged pin to it.
            created.getInputPins().stream()
                    .filter(in -> in.type().isAssignableFrom(dragged.type()))
                    .findFirst().ifPresent(in -> NodeEditor.connect(graph, dragged, in));
        }
    }

    private static boolean canLink(Graph graph, Pin a, Pin b) {
        if (a == null || b == null) {
            return false;
        }

        boolean aInput = graph.isInputPin(a);
        boolean bInput = graph.isInputPin(b);
        if (aInput == bInput) {
            return false; // input/input or output/output: never allowed
        }

        Pin input = aInput ? a : b;
        Pin output = aInput ? b : a;
        return graph.canConnect(output, input);
    }

    /** Connects an output to an input, replacing any link already on the input. */
    private static void connect(Graph graph, Pin output, Pin input) {
        List<Graph.Link> onInput = new ArrayList<>(graph.getLinksToPin(input.id()));
        onInput.forEach(l -> graph.links.remove(l.id()));
        graph.addLink(output, input);
        GraphNode dest = graph.findNodeByPin(input.id());
        if (dest != null) {
            dest.markDirty();
            graph.markDownstreamDirty(dest);
        }
    }

    private static float red(int color) {
        return (color & 0xFF) / 255.0f;
    }

    private static float green(int color) {
        return ((color >> 8) & 0xFF) / 255.0f;
    }

    private static float blue(int color) {
        return ((color >> 16) & 0xFF) / 255.0f;
    }

    private static float alpha(int color) {
        return ((color >> 24) & 0xFF) / 255.0f;
    }

    public static void renderWorld(AxiomWorldRenderContext renderContext) {
        if (!NodeEditor.windowOpen.get()) {
            return;
        }

        NodeEditor.graph.nodes.forEach((id, graphNode) -> graphNode.render(renderContext));

        // Pulse the previews of every output.
        float pulsate = (float) Math.sin(renderContext.nanos() / 1.0E6f / 50.0f / 8.0f);
        for (GraphNode node : NodeEditor.graph.nodes.values()) {
            if (node instanceof OutputNode output && output.evaluate() instanceof ChunkedBlockRegion region) {
                region.render(renderContext, class_243.field_1353, 0.75f + pulsate * 0.25f, 0.3f - pulsate * 0.2f);
            }
        }
    }

}
