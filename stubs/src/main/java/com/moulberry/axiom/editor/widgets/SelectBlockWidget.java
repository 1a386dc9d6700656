// Stand-in for Axiom's SelectBlockWidget (Axiom). Holds only what the mod calls.
// The block picker: open(id) opens it for one caller id; render(title, blocks, id) draws it for
// that id as a text field that takes a block identifier (air only if allowed); the picked state
// is handed out once by getResultState().
package com.moulberry.axiom.editor.widgets;

import com.moulberry.axiom.custom_blocks.CustomBlockState;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.util.List;

public class SelectBlockWidget {
    private final boolean allowAir;
    private int openId = -1;
    private CustomBlockState result = null;

    public SelectBlockWidget(boolean allowAir) {
        this.allowAir = allowAir;
    }

    public void open(int id) {
        this.openId = id;
        this.result = null;
    }

    public void render(String title, List<CustomBlockState> blocks, int id) {
        if (this.openId != id) {
            return;
        }
        ImString text = new ImString("");
        if (ImGui.inputText(title, text)) {
            CustomBlockState picked = BlockStateWidget.find(blocks, text.get().trim());
            if (picked != null && (this.allowAir || !picked.getVanillaState().method_26215())) {
                this.result = picked;
                this.openId = -1;
            }
        }
    }

    public CustomBlockState getResultState() {
        CustomBlockState picked = this.result;
        this.result = null;
        return picked;
    }
}
