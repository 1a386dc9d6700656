// Stand-in for Axiom's TagListWidget (Axiom). Holds only what the mod calls.
// Edits a list of blueprint tags: each tag with a remove button, and a field that adds a tag.
package com.moulberry.axiom.editor.widgets;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.util.ArrayList;
import java.util.List;

public class TagListWidget {
    private final List<String> tags = new ArrayList<>();

    public List<String> tags() {
        return this.tags;
    }

    public void render(int width) {
        int remove = -1;
        for (int i = 0; i < this.tags.size(); i++) {
            ImGui.text(this.tags.get(i));
            ImGui.sameLine();
            if (ImGui.button("x##RemoveTag" + i)) {
                remove = i;
            }
        }
        if (remove >= 0) {
            this.tags.remove(remove);
        }
        ImString text = new ImString("");
        ImGui.setNextItemWidth(width);
        if (ImGui.inputText("Add Tag", text)) {
            String tag = text.get().trim();
            if (!tag.isEmpty() && !this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }
}
