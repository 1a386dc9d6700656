// Stand-in for Axiom's ToolMaskWindow (Axiom). Holds only what the mod (and the editor frame) calls.
// The tool mask window, reduced to one rule: tools may write only where the block now there is
// one of the listed blocks (or, inverted, none of them). No blocks listed = no tool mask. Its
// settings are saved to and loaded from NBT ("Blocks": ids separated by spaces, "Invert").
package com.moulberry.axiom.editor.windows.global_mask;

import com.moulberry.axiom.editor.EditorWindowType;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_7923;

public class ToolMaskWindow {
    private static String blocks = "";
    private static boolean invert = false;

    public static void render() {
        ImBoolean open = new ImBoolean(true);
        if (ImGui.begin("Tool Masks", open)) {
            ImString text = new ImString(blocks);
            if (ImGui.inputText("Mask Blocks", text)) {
                blocks = text.get().trim();
                apply();
            }
            if (ImGui.checkbox("Invert Mask", invert)) {
                invert = !invert;
                apply();
            }
        }
        ImGui.end();
        EditorWindowType.TOOL_MASKS.setOpen(open.get());
    }

    public static void loadSettings(class_2487 tag) {
        blocks = tag.method_10545("Blocks") ? tag.method_10558("Blocks") : "";
        invert = tag.method_10545("Invert") && tag.method_10577("Invert");
        apply();
    }

    public static void writeSettings(class_2487 tag) {
        tag.method_10582("Blocks", blocks);
        tag.method_10556("Invert", invert);
    }

    private static void apply() {
        if (blocks.isEmpty()) {
            MaskManager.standinSetToolMask(null);
            return;
        }
        Set<String> ids = new HashSet<>();
        for (String id : List.of(blocks.split("[\\s,]+"))) {
            ids.add(id.contains(":") ? id : "minecraft:" + id);
        }
        boolean inverted = invert;
        MaskElement mask = context -> {
            String id = class_7923.field_41175.method_10221(context.getBlockState().method_26204()).toString();
            return ids.contains(id) != inverted;
        };
        MaskManager.standinSetToolMask(mask);
    }
}
