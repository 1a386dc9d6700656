// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
// The node editor keeps positions, sizes and the selection in plain Java; the session's gestures
// (standin.Ui.queueEditor: link, drop, select, delete, menu, doubleclick) come out of its queries.
package imgui.moulberry92.extension.nodeditor;

import imgui.moulberry92.ImDrawList;
import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.type.ImLong;
import standin.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NodeEditor {
    private static final NodeEditorStyle STYLE = new NodeEditorStyle();
    private static final ImDrawList DRAW_LIST = new ImDrawList();
    private static NodeEditorContext current;

    /** Takes a queued gesture; acting on the canvas focuses its window. */
    private static long[] take(String verb) {
        long[] op = Ui.takeEditor(verb);
        if (op != null) {
            ImGui.standinFocusWindow();
        }
        return op;
    }

    public static NodeEditorContext createEditor() {
        return new NodeEditorContext();
    }

    public static void setCurrentEditor(NodeEditorContext context) {
        current = context;
    }

    public static NodeEditorStyle getStyle() {
        return STYLE;
    }

    /** Starts the canvas; a queued "select" replaces the selection. */
    public static void begin(String id) {
        Ui.line("node editor", id);
        Ui.indent(1);
        long[] select = take("select");
        if (select != null) {
            current.selection.clear();
            for (long node : select) {
                current.selection.add(node);
            }
        }
    }

    /** Ends the canvas: objects no longer drawn leave the selection. */
    public static void end() {
        current.selection.retainAll(current.nodesNow);
        if (!current.selection.isEmpty()) {
            Ui.line("selected", current.selection.toString().replaceAll("[\\[\\]]", ""));
        }
        current.nodesBefore = current.nodesNow;
        current.nodesNow = new HashSet<>();
        current.linksBefore = current.linksNow;
        current.linksNow = new HashSet<>();
        Ui.indent(-1);
    }

    private static boolean isNode(long id) {
        return current.nodesNow.contains(id) || current.nodesBefore.contains(id);
    }

    private static boolean isLink(long id) {
        return current.linksNow.contains(id) || current.linksBefore.contains(id);
    }

    public static void beginNode(long id) {
        current.nodesNow.add(id);
        Ui.line("node " + id, current.selection.contains(id) ? "(selected)" : "");
        Ui.indent(1);
    }

    public static void endNode() {
        Ui.indent(-1);
    }

    public static void beginPin(long id, int kind) {
        Ui.line("pin " + id + (kind == 0 ? " in" : " out"), "");
        Ui.sameLine();
    }

    /**
     * Ignored here, unlike the node editor, which uses it to set where links attach to the pin.
     */
    public static void pinPivotAlignment(float x, float y) {
    }

    public static void endPin() {
    }

    public static boolean link(long id, long startPin, long endPin, float r, float g, float b, float a) {
        current.linksNow.add(id);
        Ui.line("link " + id, startPin + " -> " + endPin);
        return true;
    }

    /**
     * Ignores the size here, unlike the node editor, which turns the current node into a group of
     * that size.
     */
    public static void group(float width, float height) {
    }

    public static void setNodePosition(long id, float x, float y) {
        current.positions.put(id, new float[]{x, y});
    }

    public static ImVec2 getNodePosition(long id) {
        float[] p = current.positions.getOrDefault(id, new float[2]);
        return new ImVec2(p[0], p[1]);
    }

    public static void setGroupSize(long id, float width, float height) {
        current.groupSizes.put(id, new float[]{width, height});
    }

    /** Nodes are not measured: only a group's size is known. */
    public static ImVec2 getNodeSize(long id) {
        float[] s = current.groupSizes.getOrDefault(id, new float[2]);
        return new ImVec2(s[0], s[1]);
    }

    public static float getNodeSizeX(long id) {
        return getNodeSize(id).x;
    }

    /**
     * Returns the point unchanged, unlike the node editor, which maps screen to canvas coordinates
     * through the view's pan and zoom.
     */
    public static ImVec2 screenToCanvas(float x, float y) {
        return new ImVec2(x, y);
    }

    /**
     * Moves no view here, unlike the node editor, which pans and zooms to fit all nodes.
     */
    public static void navigateToContent() {
    }

    /**
     * Does nothing here, unlike the node editor, which frames the selected objects.
     */
    public static void navigateToSelection() {
    }

    /**
     * Does nothing here, unlike the node editor, which leaves canvas space so popups draw in
     * screen coordinates until resume.
     */
    public static void suspend() {
    }

    public static void resume() {
    }

    public static void pushStyleColor(int color, float r, float g, float b, float a) {
    }

    public static void popStyleColor(int count) {
    }

    /**
     * Always false here, so the hint is never drawn; the node editor returns true when the view is
     * zoomed out far enough to show group hints.
     */
    public static boolean beginGroupHint(long id) {
        current.hintGroup = id;
        return false;
    }

    public static void endGroupHint() {
    }

    public static ImVec2 getGroupMin() {
        return getNodePosition(current.hintGroup);
    }

    public static ImDrawList getHintForegroundDrawList() {
        return DRAW_LIST;
    }

    public static ImDrawList getNodeBackgroundDrawList(long id) {
        return DRAW_LIST;
    }

    public static int getSelectedObjectCount() {
        return current.selection.size();
    }

    public static int getSelectedNodes(long[] out, int size) {
        int n = 0;
        for (long id : current.selection) {
            if (n >= size) {
                break;
            }
            out[n++] = id;
        }
        return n;
    }

    /** A queued "doubleclick" also selects the node. */
    public static long getDoubleClickedNode() {
        long[] op = take("doubleclick");
        if (op == null || op.length == 0) {
            return 0L;
        }
        current.selection.clear();
        current.selection.add(op[0]);
        return op[0];
    }

    // ---- creation: "link A B" is a drag from pin A to pin B, "drop P" a drag from P into empty space ----

    public static boolean beginCreate() {
        current.query = null;
        return Ui.peekEditor("link") != null || Ui.peekEditor("drop") != null;
    }

    public static boolean queryNewLink(ImLong startPin, ImLong endPin) {
        long[] op = take("link");
        current.answered = op != null && op.length == 2;
        if (!current.answered) {
            return false;
        }
        current.query = op;
        startPin.set(op[0]);
        endPin.set(op[1]);
        return true;
    }

    public static boolean queryNewNode(ImLong pin) {
        long[] op = take("drop");
        current.answered = op != null && op.length == 1;
        if (!current.answered) {
            return false;
        }
        pin.set(op[0]);
        return true;
    }

    public static boolean acceptNewItem() {
        boolean accepted = current.answered;
        current.answered = false;
        return accepted;
    }

    public static boolean acceptNewItem(float r, float g, float b, float a, float thickness) {
        return acceptNewItem();
    }

    public static void rejectNewItem(float r, float g, float b, float a, float thickness) {
        if (current.answered && current.query != null) {
            Ui.line("link rejected", current.query[0] + " -> " + current.query[1]);
        }
        current.answered = false;
    }

    public static void endCreate() {
        current.answered = false;
    }

    // ---- deletion: "delete ID..." (links or nodes), or the selection ----

    public static boolean beginDelete() {
        long[] op = take("delete");
        current.deletedLinks.clear();
        current.deletedNodes.clear();
        if (op == null) {
            return false;
        }
        List<Long> ids = new ArrayList<>();
        if (op.length == 0) {
            ids.addAll(current.selection);
        } else {
            for (long id : op) {
                ids.add(id);
            }
        }
        for (long id : ids) {
            (isLink(id) ? current.deletedLinks : current.deletedNodes).add(id);
        }
        return true;
    }

    public static boolean queryDeletedLink(ImLong link) {
        current.answered = !current.deletedLinks.isEmpty();
        if (current.answered) {
            link.set(current.deletedLinks.poll());
        }
        return current.answered;
    }

    public static boolean queryDeletedNode(ImLong node) {
        current.answered = !current.deletedNodes.isEmpty();
        if (current.answered) {
            long id = current.deletedNodes.poll();
            current.selection.remove(id);
            node.set(id);
        }
        return current.answered;
    }

    public static boolean acceptDeletedItem() {
        return acceptNewItem();
    }

    public static void endDelete() {
    }

    // ---- context menus: "menu ID" on a node or link, "menu" alone on the background ----

    public static boolean showNodeContextMenu(ImLong node) {
        long[] op = Ui.peekEditor("menu");
        if (op == null || op.length == 0 || !isNode(op[0])) {
            return false;
        }
        take("menu");
        node.set(op[0]);
        return true;
    }

    public static boolean showLinkContextMenu(ImLong link) {
        long[] op = Ui.peekEditor("menu");
        if (op == null || op.length == 0 || !isLink(op[0])) {
            return false;
        }
        take("menu");
        link.set(op[0]);
        return true;
    }

    public static boolean showBackgroundContextMenu() {
        long[] op = Ui.peekEditor("menu");
        if (op == null || op.length > 0 && op[0] != 0) {
            return false;
        }
        take("menu");
        return true;
    }
}
