// Stand-in for Axiom (com.moulberry.axiom.tools.ToolManager): holds only what the mod and the
// stand-in session call. The list of tools, the selected one, and the routing of actions to it.
package com.moulberry.axiom.tools;

import com.moulberry.axiom.UserAction;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2680;

public class ToolManager {
    private static final List<Tool> TOOLS = new ArrayList<>();
    private static Tool currentTool = null;
    private static final boolean[] MOUSE_DOWN = new boolean[3];

    public static void addTool(Tool tool) {
        TOOLS.add(tool);
    }

    public static List<Tool> getTools() {
        return TOOLS;
    }

    public static Tool getCurrentTool() {
        return currentTool;
    }

    public static boolean isToolActive() {
        return currentTool != null;
    }

    /** Hands the action to the selected tool. */
    public static UserAction.ActionResult callAction(UserAction action, Object argument) {
        if (currentTool == null) return UserAction.ActionResult.NOT_HANDLED;
        return currentTool.callAction(action, argument);
    }

    private static void setCurrentTool(Tool tool) {
        if (currentTool == tool) return;
        if (currentTool != null) currentTool.toolDeselected();
        currentTool = tool;
    }

    /** The block the user picked to build with; nothing here picks another, so stone. */
    static class_2680 activeBlock() {
        return class_2246.field_10340.method_9564();
    }

    static boolean mouseDown(int button) {
        return button >= 0 && button < MOUSE_DOWN.length && MOUSE_DOWN[button];
    }

    // Stand-in members for the launcher's session

    /** Selects the tool whose name() contains the fragment; answers it, or null when none does. */
    public static Tool standinSelect(String nameFragment) {
        for (Tool tool : TOOLS) {
            if (tool.name().contains(nameFragment)) {
                setCurrentTool(tool);
                return tool;
            }
        }
        return null;
    }

    /** Holds (true) or releases (false) mouse button 0 (left), 1 (right) or 2 (middle). */
    public static void standinSetMouseDown(int button, boolean down) {
        MOUSE_DOWN[button] = down;
    }
}
