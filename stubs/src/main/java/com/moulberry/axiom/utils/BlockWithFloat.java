// Stand-in for Axiom (com.moulberry.axiom.utils.BlockWithFloat): holds only what the mod calls.
// A block with a number (a percentage or a plain float), and the ImGui list that edits such blocks.
package com.moulberry.axiom.utils;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.widgets.SelectBlockWidget;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.tools.Tool;
import imgui.moulberry92.ImGui;
import java.util.List;
import java.util.Set;
import net.minecraft.class_2769;

public record BlockWithFloat(CustomBlockState blockState, float[] percentage, Set<class_2769<?>> randomProperties) {
    public enum ExtraRenderType { PERCENTAGE, FLOAT }

    /**
     * Draws one row per entry (its block as a button that opens the block picker, its number, and a
     * remove button while more than minimum entries remain) and an add button; answers whether the
     * list changed.
     */
    public static boolean renderList(List<BlockWithFloat> list, SelectBlockWidget selectBlockWidget, ExtraRenderType type,
                                     int minimum, boolean showRandomProperties) {
        boolean changed = false;
        int deleteIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            BlockWithFloat entry = list.get(i);
            ImGui.pushID(i);
            if (ImGui.button(entry.blockState().getCustomBlock().axiom$getIdentifier() + "##Block" + i)) {
                selectBlockWidget.open(i);
            }
            ImGui.sameLine();
            if (type == ExtraRenderType.PERCENTAGE) {
                changed |= ImGui.sliderFloat("Percentage " + (i + 1), entry.percentage(), 0, 100, "%.1f%%");
            } else {
                changed |= ImGui.sliderFloat("Value " + (i + 1), entry.percentage(), -100, 100, "%.2f");
            }
            if (list.size() > minimum) {
                ImGui.sameLine();
                if (ImGui.button("-##RemoveBlock" + i)) deleteIndex = i;
            }
            selectBlockWidget.render(AxiomI18n.get("axiom.widget.select_block"), EditorUI.getBlockList(), i);
            CustomBlockState picked = selectBlockWidget.getResultState();
            if (picked != null) {
                list.set(i, new BlockWithFloat(picked, entry.percentage(), null));
                changed = true;
            }
            ImGui.popID();
        }
        if (deleteIndex >= 0) {
            list.remove(deleteIndex);
            changed = true;
        }
        if (ImGui.button("+##AddBlock")) {
            list.add(new BlockWithFloat((CustomBlockState) (Object) Tool.getActiveBlock(), new float[]{100}, null));
            changed = true;
        }
        return changed;
    }
}
