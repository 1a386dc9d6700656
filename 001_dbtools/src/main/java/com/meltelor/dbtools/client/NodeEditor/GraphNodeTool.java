/*
 * Provides an Axiom tool that hosts a node-graph editor. It owns one Graph and a toggle flag, and
 * hands options drawing, user actions and world rendering to NodeEditor's static methods along
 * with that graph. While the editor is shown and exactly one node is selected, that node also
 * draws its own options. writeSettings and loadSettings do nothing, so neither the graph nor the
 * toggle is stored in tool data.
 */
package com.meltelor.dbtools.client.NodeEditor;

import com.meltelor.dbtools.client.NodeEditor.Nodes.GraphNode;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.extension.imnodes.ImNodes;
import imgui.moulberry92.type.ImBoolean;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;

public class GraphNodeTool implements Tool{
    private final Graph graph = new Graph();
    private final ImBoolean nodeEditor = new ImBoolean(false);
    private final char icon;

    public GraphNodeTool(char icon) {
        this.icon = icon;
    }

    @Override
    public void reset() {}

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("dbtools: Node Editor");
        if (ImGui.button("Toggle Node Editor")) nodeEditor.set(!nodeEditor.get());
        if (nodeEditor.get()) {
            NodeEditor.displayImguiOptions(nodeEditor, graph);
            // The array is sized to the current selection count so getSelectedNodes fills it
            // exactly; with nothing selected it has length 0.
            int[] selectedNodes = new int[ImNodes.numSelectedNodes()];
            ImNodes.getSelectedNodes(selectedNodes);
            // The shared id is -1 whenever zero or several nodes are selected.
            NodeEditor.selectedNodeId = (selectedNodes.length == 1) ? selectedNodes[0] : -1;
            if (selectedNodes.length == 1){
                GraphNode node = graph.nodes.get(selectedNodes[0]);
                // The lookup may return null if no node is stored under the selected id.
                if (node != null){
                    node.displayToolImguiOptions();
                }
            }
        }
        else {
            // Clearing the id here keeps NodeEditor from holding a stale selection while the
            // editor is hidden.
            NodeEditor.selectedNodeId = -1;
        }
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object rayCastResult) {
        return NodeEditor.callAction(action, rayCastResult, graph);
    }

    @Override
    public void render(AxiomWorldRenderContext worldRenderContext) {
        NodeEditor.render(worldRenderContext, graph);
    }

    @Override
    public String name() {
        return "dbtools: Node Editor";
    }

    @Override
    public void writeSettings(CompoundTag toolData) {

    }

    @Override
    public void loadSettings(CompoundTag toolData) {

    }

    @Override
    public char iconChar() {
        return icon;
    }

    public String keybindId()
    {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.BUILD_SECTION);
    }
}
