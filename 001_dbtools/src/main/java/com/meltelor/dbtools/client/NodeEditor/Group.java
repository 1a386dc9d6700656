/*
 * Holds a group's id, editable title and fixed size; the title is an ImGui text buffer so it can
 * be edited in place.
 */
package com.meltelor.dbtools.client.NodeEditor;

import imgui.moulberry92.type.ImString;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(value= EnvType.CLIENT)
public final class Group {

    public final int id;
    public final ImString title;
    public final float width;
    public final float height;

    public Group(int id, String initialTitle, float width, float height) {
        this.id        = id;
        // The buffer capacity of 64 limits how long the title can grow when it is edited through
        // ImGui.
        this.title     = new ImString(initialTitle, 64);
        this.width     = width;
        this.height    = height;
    }
}
