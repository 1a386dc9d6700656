/*
 * Collects labelled buttons through chained addButton calls, then draws them in one ImGui row on
 * each render call and runs a button's action when it is clicked.
 */
package com.meltelor.dbtools.client.NodeEditor;

import imgui.moulberry92.ImGui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value= EnvType.CLIENT)
public class NodeEditorToolbar {

    @Environment(value= EnvType.CLIENT)
    private record Button(String label, String tooltip, Runnable action, BooleanSupplier enabled) {}

    private final List<Button> buttons = new ArrayList<>();

    public NodeEditorToolbar addButton(String label, String tooltip, Runnable action) {
        // A null enabled supplier means the button is always enabled.
        return addButton(label, tooltip, action, null);
    }

    public NodeEditorToolbar addButton(String label, String tooltip, Runnable action, BooleanSupplier enabled) {
        buttons.add(new Button(label, tooltip, action, enabled));
        return this;
    }

    public void render() {
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            // Every button after the first stays on the same line as the one before it.
            if (i > 0) ImGui.sameLine();
            boolean disabled = b.enabled() != null && !b.enabled().getAsBoolean();
            // beginDisabled and endDisabled are always paired around the button, which keeps
            // ImGui's disabled stack balanced; a disabled button is greyed out and does not report
            // clicks.
            if (disabled) ImGui.beginDisabled();
            if (ImGui.button(b.label())) b.action().run();
            if (disabled) ImGui.endDisabled();
            // An empty tooltip shows nothing. A null tooltip would throw here, because isEmpty is
            // called on it.
            if (!b.tooltip().isEmpty() && ImGui.isItemHovered()) ImGui.setTooltip(b.tooltip());
        }
    }
}
