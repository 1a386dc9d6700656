/*
 * Turns a block position picked in the world into the node's output value. The position can be set
 * in three ways: by clicking a block while picking mode is on, by typing coordinates in the tool
 * panel, or by dragging a gizmo. Each of these paths writes recentBlockPos and then marks this
 * node and everything downstream dirty, so consumers recompute from the new value. The gizmo is
 * created when the first position is set and is only drawn and updated while this node is selected
 * or the gizmo is being dragged.
 */
package com.meltelor.dbtools.client.NodeEditor.Nodes.StartNodes;

import com.meltelor.dbtools.client.NodeEditor.Graph;
import com.meltelor.dbtools.client.NodeEditor.NodeEditor;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNodeFactory;
import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.tools.Tool;

import imgui.moulberry92.ImGui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class BlockPosNode extends GraphNode {
    public static final GraphNodeFactory FACTORY = BlockPosNode::new;

    /**
     * Stays null until a position is first set, so compute hands null downstream until then.
     */
    public class_2338 recentBlockPos = null;
    /**
     * Picking mode flag. The button turns it on, and either Cancel or the next left click in
     * callAction turns it off.
     */
    public boolean setNewBlockPos = false;

    private Gizmo gizmo = null;

    public BlockPosNode(int id, Graph.PinAllocator alloc, Graph graph) {
        super(id, graph);
        outputPins.add(new Pin("Position", class_2338.class, alloc.next()));
    }

    @Override public Object compute() { return recentBlockPos; }

    @Override public int categoryColor() { return GraphUtils.COLOR_CATEGORY_START; }
    @Override public String getName() { return "Block Position"; }

    @Override
    public void displayNodeImguiOptions() {
        GraphUtils.drawStandardNodeBody(this);
    }

    @Override
    public void displayToolImguiOptions() {
        DBToolsImGuiHelper.setupBorder();
        if (recentBlockPos != null) {
            // The three coordinates are copied into an array because the widget edits values in
            // place. Any edit is rebuilt into a new position through setPosition, so the gizmo
            // follows the typed values.
            int[] pos = {recentBlockPos.method_10263(), recentBlockPos.method_10264(), recentBlockPos.method_10260()};
            if (ImGuiHelper.inputInt("Gizmo Position", pos, true)) {
                setPosition(new class_2338(pos[0], pos[1], pos[2]));
            }
            ImGuiHelper.tooltip("Scroll over a field to nudge");
        }
        if (!setNewBlockPos) {
            if (ImGui.button("Set Block Position")) setNewBlockPos = true;
        } else {
            if (ImGui.button("Cancel")) setNewBlockPos = false;
        }
        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Creates the gizmo on first use and moves it afterwards. The dirty marks make this node and
     * its dependents recompute from the new position.
     */
    private void setPosition(class_2338 pos) {
        recentBlockPos = pos;
        if (gizmo == null) {
            gizmo = new Gizmo(pos);
        } else {
            gizmo.moveTo(pos);
        }
        markDirty();
        graph.markDownstreamDirty(this);
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        // While picking, the click is always consumed and picking always ends, even when the
        // raycast hits nothing and the position is left unchanged.
        if (action == UserAction.LEFT_MOUSE && setNewBlockPos) {
            RayCaster.RaycastResult result = Tool.raycastBlock();
            if (result != null) setPosition(result.getBlockPos());
            setNewBlockPos = false;
            return UserAction.ActionResult.USED_STOP;
        }
        // Clicks reach the gizmo only when this node is the selected one, and they are consumed
        // only if the gizmo reports that it used them.
        if (action == UserAction.LEFT_MOUSE && gizmo != null
                && NodeEditor.selectedNodeId == this.getNodeId() && gizmo.leftClick()) {
            return UserAction.ActionResult.USED_STOP;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    @Override
    public void copyStateInto(GraphNode other) {
        if (!(other instanceof BlockPosNode o)) return;
        o.recentBlockPos = recentBlockPos;
        // The copy gets its own Gizmo instance, so moving one node's gizmo never moves the
        // other's.
        o.gizmo = recentBlockPos == null ? null : new Gizmo(recentBlockPos);
    }

    @Override
    public void render(AxiomWorldRenderContext rc) {
        // Shows the block under the cursor while waiting for the picking click.
        if (setNewBlockPos) {
            RayCaster.RaycastResult result = Tool.raycastBlock(false, true, true);
            Tool.renderRaycastOverlay(rc, result);
        }

        if (gizmo == null) return;
        // A grabbed gizmo keeps updating even after selection changes, so a drag in progress is
        // not cut off.
        if (NodeEditor.selectedNodeId != getNodeId() && !gizmo.isGrabbed()) return;

        class_243 direction = Tool.getLookDirection();
        boolean leftClick = Tool.isMouseDown(0);
        boolean hasShortcut = EditorUI.isCtrlOrCmdDown();
        boolean hovered = !EditorUI.isActive() || !hasShortcut;

        class_2338 old = gizmo.getTargetPosition();
        gizmo.enableAxes = true;
        gizmo.update(rc.nanos(), direction, leftClick, hasShortcut, hovered);
        class_2338 newPos = gizmo.getTargetPosition();
        // Each flag is true when the camera coordinate is greater than the gizmo's coordinate on
        // the same axis.
        gizmo.setAxisDirections(
                rc.position().field_1352 > newPos.method_10263(),
                rc.position().field_1351 > newPos.method_10264(),
                rc.position().field_1350 > newPos.method_10260());
        gizmo.render(rc, hasShortcut);

        // Comparing with the position from before update keeps idle frames from marking the graph
        // dirty.
        if (!newPos.equals(old)) {
            recentBlockPos = newPos;
            markDirty();
            graph.markDownstreamDirty(this);
        }
    }
}
