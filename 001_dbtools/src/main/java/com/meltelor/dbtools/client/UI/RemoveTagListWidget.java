/*
 * Renders a list of available tags in which clicking a tag toggles whether it is marked for
 * removal, and draws a strike-through line over marked tags. setAvailableTags fills the list and
 * drops stale marks, render draws the list and handles clicks each frame, and callers read the
 * marked set through tagsToRemove.
 */
package com.meltelor.dbtools.client.UI;

import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.i18n.AxiomI18n;

import imgui.moulberry92.ImGui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class RemoveTagListWidget {
    private final List<String> availableTags = new ArrayList<>();
    private final Set<String> tagsToRemove = new HashSet<>();

    public Set<String> tagsToRemove() {
        // Returns the widget's own set rather than a copy, so a caller's changes show up in the
        // next render's strike-throughs.
        return this.tagsToRemove;
    }

    public void setAvailableTags(List<String> tags) {
        this.availableTags.clear();
        this.availableTags.addAll(tags);
        // Marks for tags that are no longer offered are dropped, so tagsToRemove always stays a
        // subset of availableTags.
        this.tagsToRemove.removeIf(tag -> !this.availableTags.contains(tag));
    }

    public void clear() {
        this.tagsToRemove.clear();
    }

    public void render(int width) {
        List<String> displayTags = new ArrayList<>(this.availableTags);

        if (displayTags.isEmpty()) {
            ImGui.textDisabled("(No tags in selected blueprints)");
            return;
        }

        // Draws the label to the right of the list box: x is offset by the list width plus the
        // inner item spacing, and y by the frame padding so it lines up with the first row's text.
        ImGui.getWindowDrawList().addText(
            ImGui.getCursorScreenPosX() + width + ImGui.getStyle().getItemInnerSpacingX(),
            ImGui.getCursorScreenPosY() + ImGui.getStyle().getFramePaddingY(),
            -1,
            AxiomI18n.get("axiom.widget.blueprint_tags")
        );

        // Shows at most 8 rows at once. The per-row callback reads the last item's rect, so it
        // depends on running right after that row is drawn.
        int selected = ImGuiHelper.elementList(
            AxiomI18n.get("axiom.widget.blueprint_tags"),
            displayTags,
            width,
            1,
            Math.min(8, displayTags.size()),
            true,
            index -> {
                // index refers to displayTags, which at this point holds the same tags in the same
                // order as availableTags.
                String tagName = this.availableTags.get(index);
                if (this.tagsToRemove.contains(tagName)) {
                    float textWidth = ImGui.calcTextSize(tagName).x;
                    float itemPosX = ImGui.getItemRectMinX();
                    float itemPosY = ImGui.getItemRectMinY();
                    float itemHeight = ImGui.getItemRectSizeY();

                    // Strike through tags marked for removal
                    ImGui.getWindowDrawList().addLine(
                        itemPosX + ImGui.getStyle().getFramePaddingX(),
                        itemPosY + itemHeight / 2f,
                        itemPosX + ImGui.getStyle().getFramePaddingX() + textWidth,
                        itemPosY + itemHeight / 2f,
                        ImGui.getColorU32(1f, 1f, 1f, 1f),
                        3f
                    );
                }
            }
        );

        // Any result outside availableTags, including a negative one, leaves the marks unchanged.
        if (selected < 0 || selected >= this.availableTags.size()) {
            return;
        }

        String tag = this.availableTags.get(selected);
        // A click toggles the tag: a marked tag is unmarked and an unmarked one is marked.
        if (this.tagsToRemove.contains(tag)) {
            this.tagsToRemove.remove(tag);
        } else {
            this.tagsToRemove.add(tag);
        }
    }
}
