/*
 * Draws reusable ImGui widgets for the tool windows: a padded, framed group, and a collapsible
 * list of blueprint thumbnails. Each list entry has a right-click menu for removing, rotating and
 * flipping, and can have an optional chance slider. Everything is immediate-mode and is meant to
 * be called every frame inside an open window. The list functions edit the blueprint list and
 * chance arrays in place, but they only report a removal through BlueprintListResult, so the
 * caller deletes the entry after drawing. setupBorder and finishBorder share the static
 * borderIndentation counter and must be called in matched pairs.
 */
package com.meltelor.dbtools.client.Utils;

import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.i18n.AxiomI18n;

import imgui.moulberry92.ImGui;

import java.text.NumberFormat;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;

@Environment(EnvType.CLIENT)
public class DBToolsImGuiHelper {
    /**
     * Running total of the horizontal indent added by open setupBorder calls. Each call adds the
     * current window padding X and finishBorder subtracts it, so it returns to 0 only if the
     * padding style stays the same between the two calls.
     */
    public static float borderIndentation = 0f;

    /**
     * Helper used to create a simple group with a marked border for imgui.
     * Only one border should be active at a time, as this simply calculates based on windowPadding and ignores children.
     * needs to be closed using {@link #finishBorder}
     **/
    public static void setupBorder() {
        ImGui.beginGroup();
        // finishBorder reads this padding value again, so the indent it undoes matches the one
        // applied here only while the style stays the same.
        float indentationAmount = ImGui.getStyle().getWindowPaddingX();
        borderIndentation += indentationAmount;
        ImGui.indent(indentationAmount);
        ImGui.setCursorPosY(ImGui.getCursorPosY() + ImGui.getStyle().getWindowPaddingY());
    }

    public static void finishBorder() {
        float indentationAmount = ImGui.getStyle().getWindowPaddingX();
        borderIndentation -= indentationAmount;
        ImGui.unindent(indentationAmount);
        ImGui.endGroup();
        // After endGroup the group is the last item, so the item rect gives its top-left corner
        // and its bottom. The right edge instead spans the available content width so the frame
        // reaches across the window, and the bottom gets one padding of space below the contents.
        float borderPosX = ImGui.getItemRectMinX();
        float borderPosY = ImGui.getItemRectMinY();
        float borderEndX = borderPosX + ImGui.getContentRegionAvailX();
        float borderEndY = ImGui.getItemRectMaxY() + ImGui.getStyle().getWindowPaddingY();
        ImGui.getWindowDrawList().addRect(borderPosX, borderPosY, borderEndX, borderEndY, ImGui.getColorU32(27));
        ImGui.setCursorPosY(ImGui.getCursorPosY() + ImGui.getStyle().getWindowPaddingY());
        // Submits an empty item so the cursor move just made is backed by an item in the layout
        // before the next widget.
        ImGui.dummy(0 ,0);
    }

    /**
     * Per-frame outcome of a blueprint list. removeIndex is -1 when no remove item was chosen,
     * otherwise the index to delete. changed is true if any rotate, flip or chance slider edit
     * happened.
     */
    @Environment(EnvType.CLIENT)
    public record BlueprintListResult(int removeIndex, boolean changed) {
    }

    /**
     * Adds the six rotate and flip menu items for the entry at index. A chosen item replaces that
     * list slot with the object returned by ClipboardObject.rotate or flip, always built from the
     * object read before any item. The method returns whether any slot was replaced.
     */
    private static boolean rotateFlipMenuItems(List<ClipboardObject> blueprints, int index) {
        boolean changed = false;
        var blueprint = blueprints.get(index);
        if (ImGui.menuItem("Rotate Clockwise (X)")) {
            // Every rotation passes -1 together with the axis, which is the value labelled
            // clockwise in these items.
            blueprints.set(index, ClipboardObject.rotate(blueprint, class_2350.class_2351.field_11048, -1));
            changed = true;
        }
        if (ImGui.menuItem("Rotate Clockwise (Y)")) {
            blueprints.set(index, ClipboardObject.rotate(blueprint, class_2350.class_2351.field_11052, -1));
            changed = true;
        }
        if (ImGui.menuItem("Rotate Clockwise (Z)")) {
            blueprints.set(index, ClipboardObject.rotate(blueprint, class_2350.class_2351.field_11051, -1));
            changed = true;
        }
        if (ImGui.menuItem("Flip (X)")) {
            blueprints.set(index, ClipboardObject.flip(blueprint, class_2350.class_2351.field_11048));
            changed = true;
        }
        if (ImGui.menuItem("Flip (Y)")) {
            blueprints.set(index, ClipboardObject.flip(blueprint, class_2350.class_2351.field_11052));
            changed = true;
        }
        if (ImGui.menuItem("Flip (Z)")) {
            blueprints.set(index, ClipboardObject.flip(blueprint, class_2350.class_2351.field_11051));
            changed = true;
        }
        return changed;
    }


    /**
     * The entries are drawn only while the "Blueprints" tree node is open, and treePop runs only
     * in that case, matching treeNodeEx. The two lists are paired by index, so chances.get(i) is
     * the slider value for blueprints.get(i).
     */
    public static BlueprintListResult expandableBlueprintList(List<ClipboardObject> blueprints, List<float[]> chances, int selectionMode, int selectionModeChance) {
        int removeIndex = -1;
        boolean changed = false;

        boolean blueprintListOpened = ImGui.treeNodeEx("Blueprints");
        if (blueprintListOpened) {
            // Loops only to the shorter list, so with 3 blueprints and 2 chance arrays the third
            // blueprint is not drawn at all.
            for (int i = 0; i < Math.min(chances.size(), blueprints.size()); i++) {
                var blueprint = blueprints.get(i);
                var chance = chances.get(i);
                // Appending i to each ID keeps the buttons and popups of different entries
                // distinct, even when thumbnails or names repeat.
                ImGui.imageButton("##OpenAsset" + i, blueprint.thumbnailTextureId(), 64, 64, 0, 1, 1, 0);
                // Clicking the thumbnail with mouse button 1 opens that entry's edit popup, which
                // is then drawn by the beginPopup check below on this and later frames.
                if (ImGui.isItemClicked(1)) {
                    ImGui.openPopup("##EditBlueprint" + i);
                }
                if (ImGuiHelper.beginPopup("##EditBlueprint" + i)) {
                    if (ImGui.menuItem(AxiomI18n.get("axiom.tool.path.remove"))) {
                        // Only the index is recorded, so the list is not changed while it is being
                        // iterated. If more than one removal were chosen in a frame, the later
                        // index would win.
                        removeIndex = i;
                    }
                    changed |= rotateFlipMenuItems(blueprints, i);
                    ImGui.endPopup();
                }
                ImGui.sameLine();
                ImGui.beginGroup();
                var name = blueprint.name();
                boolean untitled = name.isBlank();
                name = !untitled ? name : AxiomI18n.get("axiom.editorui.window.blueprint_browser.unnamed_blueprint");
                String blocks = NumberFormat.getNumberInstance().format(blueprint.blockRegion().count());
                String nBlocks = AxiomI18n.get("axiom.editorui.window.clipboard.n_blocks", blocks);
                ImGui.text(name + " (" + nBlocks + ")");
                // Entries get a slider only in chance selection mode and only when there are at
                // least two blueprints; a single entry gets no slider.
                if (selectionMode == selectionModeChance && blueprints.size() > 1) {
                    // narrow the slider by part of the indentation next to the thumbnail
                    ImGui.setNextItemWidth(ImGui.calcItemWidth() - (ImGui.getCursorPosX() - ImGui.getStyle().getWindowPaddingX()) * 2f / 3);
                    // sliderFloat writes the new value straight into the caller's chance array,
                    // with bounds 0 to 100 shown as a percent. It returns true only on a frame
                    // where the value changes.
                    changed |= ImGui.sliderFloat(AxiomI18n.get("axiom.tool.stamp.chance") + "##" + i, chance, 0, 100, "%.1f%%");
                }
                ImGui.endGroup();
            }
            ImGui.treePop();
        }

        return new BlueprintListResult(removeIndex, changed);
    }

    /**
     * The same list without chances or sliders: every blueprint is drawn, and the labels are fixed
     * English text rather than AxiomI18n lookups.
     */
    public static BlueprintListResult expandableBlueprintListSimple(List<ClipboardObject> blueprints) {
        int removeIndex = -1;
        boolean changed = false;

        boolean blueprintListOpened = ImGui.treeNodeEx("Blueprints");
        if (blueprintListOpened) {
            for (int i = 0; i < blueprints.size(); i++) {
                var blueprint = blueprints.get(i);
                ImGui.imageButton("##OpenAsset" + i, blueprint.thumbnailTextureId(), 64, 64, 0, 1, 1, 0);
                if (ImGui.isItemClicked(1)) {
                    ImGui.openPopup("##EditBlueprint" + i);
                }
                if (ImGuiHelper.beginPopup("##EditBlueprint" + i)) {
                    if (ImGui.menuItem("Remove")) {
                        removeIndex = i;
                    }
                    changed |= rotateFlipMenuItems(blueprints, i);
                    ImGui.endPopup();
                }
                ImGui.sameLine();
                var name = blueprint.name();
                name = !name.isBlank() ? name : "Unnamed Blueprint";
                String blocks = NumberFormat.getNumberInstance().format(blueprint.blockRegion().count());
                ImGui.text(name + " (" + blocks + " blocks)");
            }
            ImGui.treePop();
        }

        return new BlueprintListResult(removeIndex, changed);
    }
}
