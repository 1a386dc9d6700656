// Stand-in for Axiom's BlockStateWidget (Axiom). Holds only what the mod calls.
// Edits one block state: the block switcher is a text field taking a block identifier; the
// property settings are one combo per property (and, if allowed, a "random" checkbox each).
package com.moulberry.axiom.editor.widgets;

import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.ImGuiHelper;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BlockStateWidget {
    public boolean allowRandomProperties = false;
    private CustomBlockState blockState;
    private final Set<class_2769<?>> randomProperties = new HashSet<>();

    public BlockStateWidget(class_2248 block) {
        this(block.method_9564());
    }

    public BlockStateWidget(CustomBlockState blockState) {
        this.blockState = blockState;
    }

    public void setBlockState(CustomBlockState blockState) {
        this.blockState = blockState;
    }

    public CustomBlockState getBlockState() {
        return this.blockState;
    }

    public void setRandomizedProperties(Set<class_2769<?>> properties) {
        this.randomProperties.clear();
        if (properties != null) {
            this.randomProperties.addAll(properties);
        }
    }

    // The properties to randomise, or null when there are none.
    public Set<class_2769<?>> getRandomProperties() {
        return this.randomProperties.isEmpty() ? null : new HashSet<>(this.randomProperties);
    }

    public void renderBlockSwitcher(List<CustomBlockState> blockList, String id) {
        ImString text = new ImString(identifier(this.blockState));
        if (ImGui.inputText(id, text)) {
            CustomBlockState found = find(blockList, text.get().trim());
            if (found != null) {
                this.blockState = found;
                this.randomProperties.clear();
            }
        }
    }

    public void renderPropertySettings(String id, boolean horizontal) {
        class_2680 state = this.blockState.getVanillaState();
        for (class_2769<?> property : new ArrayList<>(state.method_28501())) {
            state = renderProperty(state, property, id);
            if (this.allowRandomProperties) {
                boolean random = this.randomProperties.contains(property);
                if (ImGui.checkbox("Random " + property.method_11899() + "##" + id, random)) {
                    if (random) {
                        this.randomProperties.remove(property);
                    } else {
                        this.randomProperties.add(property);
                    }
                }
            }
        }
        if (state != this.blockState.getVanillaState()) {
            this.blockState = state;
        }
    }

    private static <T extends Comparable<T>> class_2680 renderProperty(class_2680 state, class_2769<T> property, String id) {
        List<T> values = new ArrayList<>(property.method_11898());
        String[] names = new String[values.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = property.method_11901(values.get(i));
        }
        int[] selected = {values.indexOf(state.method_11654(property))};
        if (ImGuiHelper.combo(property.method_11899() + "##" + id, selected, names)) {
            return state.method_11657(property, values.get(selected[0]));
        }
        return state;
    }

    static String identifier(CustomBlockState state) {
        return state.getCustomBlock().axiom$getIdentifier().toString();
    }

    // The block with that identifier: from the list if there, otherwise from the block registry
    // (the stand-in registry makes its blocks on first lookup); null for an empty identifier.
    static CustomBlockState find(List<CustomBlockState> blockList, String identifier) {
        if (identifier.isEmpty()) {
            return null;
        }
        for (CustomBlockState state : blockList) {
            if (identifier(state).equals(identifier)) {
                return state;
            }
        }
        class_2960 id = class_2960.method_60654(identifier.contains(":") ? identifier : "minecraft:" + identifier);
        return class_7923.field_41175.method_10223(id).method_9564();
    }
}
