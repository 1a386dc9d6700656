// Stand-in for Axiom's ImGuiHelper (Axiom). Holds only what the mod calls.
// Axiom's small ImGui widgets, drawn with the ImGui stand-in so the session's set/click reach
// them. Styling (colours, style vars, block images) draws nothing here.
package com.moulberry.axiom.editor;

import com.moulberry.axiom.custom_blocks.CustomBlockState;

import imgui.moulberry92.ImDrawList;
import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_1043;

public class ImGuiHelper {
    public static void separatorWithText(String text) {
        ImGui.text(text);
        ImGui.separator();
    }

    public static void tooltip(String text) {
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(text);
        }
    }

    public static void tooltip(String text, int wrapWidth) {
        tooltip(text);
    }

    // A combo over the given items; value[0] is the selected index.
    public static boolean combo(String label, int[] value, String[] items) {
        boolean changed = false;
        String preview = value[0] >= 0 && value[0] < items.length ? items[value[0]] : "";
        if (ImGui.beginCombo(label, preview)) {
            for (int i = 0; i < items.length; i++) {
                if (ImGui.selectable(items[i], i == value[0])) {
                    changed = true;
                    value[0] = i;
                }
            }
            ImGui.endCombo();
        }
        return changed;
    }

    // One text field holding the values separated by spaces; an edit that parses into as many
    // integers as the array holds is written back.
    public static boolean inputInt(String label, int[] values) {
        StringBuilder text = new StringBuilder();
        for (int value : values) {
            text.append(text.length() == 0 ? "" : " ").append(value);
        }
        ImString buffer = new ImString(text.toString());
        if (!ImGui.inputText(label, buffer)) {
            return false;
        }
        String[] parts = buffer.get().trim().split("[\\s,]+");
        if (parts.length != values.length) {
            return false;
        }
        int[] parsed = new int[values.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                parsed[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        System.arraycopy(parsed, 0, values, 0, values.length);
        return true;
    }

    // The flag lets scrolling over a field nudge its value (the callers' tooltips say so); no
    // scrolling is played here, so this is the plain field.
    public static boolean inputInt(String label, int[] values, boolean scrollable) {
        return inputInt(label, values);
    }

    public static boolean inputFloat(String label, float[] values) {
        StringBuilder text = new StringBuilder();
        for (float value : values) {
            text.append(text.length() == 0 ? "" : " ").append(value);
        }
        ImString buffer = new ImString(text.toString());
        if (!ImGui.inputText(label, buffer)) {
            return false;
        }
        String[] parts = buffer.get().trim().split("[\\s,]+");
        if (parts.length != values.length) {
            return false;
        }
        float[] parsed = new float[values.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                parsed[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        System.arraycopy(parsed, 0, values, 0, values.length);
        return true;
    }

    public static boolean beginPopup(String id) {
        return ImGui.beginPopup(id);
    }

    // A modal popup is a popup that blocks the rest of the editor; the stand-in draws it as one.
    public static boolean beginPopupModal(String id, int flags) {
        return ImGui.beginPopup(id);
    }

    public static void setupBorder() {
        ImGui.beginGroup();
    }

    public static void finishBorder() {
        ImGui.endGroup();
    }

    public static void pushStyleVar(int styleVar, float x, float y) {
    }

    public static void popStyleVar() {
    }

    public static void pushStyleColor(int colour, int value) {
    }

    public static void popStyleColor() {
    }

    public static float calcTextWidth(String text) {
        return ImGui.calcTextSize(text).x;
    }

    // The stand-in has no GPU textures: an object's id is its identity hash.
    public static long textureId(class_1043 texture) {
        return System.identityHashCode(texture);
    }

    // Draws a block's image: nothing to draw here.
    public static void drawBlockState(ImDrawList drawList, CustomBlockState blockState, float x, float y, int size) {
    }

    // A button for a block state; bit 1 of the result is a left click, bit 2 a right click.
    public static int blockStateButtonLeftOrRightClick(CustomBlockState blockState, int id, int size) {
        int result = 0;
        String name = blockState.getCustomBlock().axiom$getIdentifier().toString();
        if (ImGui.button(name + "##BlockButton" + id, size, size)) {
            result |= 1;
        }
        if (ImGui.isItemClicked(1)) {
            result |= 2;
        }
        return result;
    }

    // A block state dropped on the last item, or null.
    public static CustomBlockState blockStateDragDropTarget() {
        CustomBlockState dropped = null;
        if (ImGui.beginDragDropTarget()) {
            dropped = ImGui.acceptDragDropPayload(CustomBlockState.class);
            ImGui.endDragDropTarget();
        }
        return dropped;
    }

    // A list of selectable rows (at most visibleRows shown at once in the real editor); after each
    // row the callback gets its index. Returns the index clicked this frame, or -1.
    public static int elementList(String label, List<String> elements, int width, int columns, int visibleRows, boolean border, IntConsumer afterRow) {
        int clicked = -1;
        ImGui.text(label);
        for (int i = 0; i < elements.size(); i++) {
            if (ImGui.selectable(elements.get(i), false)) {
                clicked = i;
            }
            afterRow.accept(i);
        }
        return clicked;
    }
}
