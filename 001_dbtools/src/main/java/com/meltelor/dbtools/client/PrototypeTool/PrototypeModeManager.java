/*
 * Holds a global, static list of prototype modes and the currently selected index, shared by every
 * caller. register() fills the list and must run before setCurrentToolIndex can succeed, because
 * that setter checks indices against the list's current size.
 */
package com.meltelor.dbtools.client.PrototypeTool;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PrototypeModeManager {

    private final static ArrayList<PrototypeMode> modes = new ArrayList<>();
    /**
     * Not a list position, so setCurrentToolIndex rejects it; clearCurrentMode is the only way to
     * select it.
     */
    public static int NO_MODE = -1;
    public static int MODE_HOUSE = 0;
    public static int MODE_TOWER = 1;
    public static int MODE_ASSET = 2;
    public static int MODE_MODULAR_HOUSE = 3;
    public static int MODE_BRIDGE = 4;
    public static int MODE_FENCE = 5;

    /**
     * Starts at MODE_HOUSE even before register() has added anything.
     */
    private static int currentModeIndex = MODE_HOUSE;

    /**
     * Nothing guards against a second call, which appends the same four modes again.
     */
    public static void register() {
        modes.add(new PrototypeMode(MODE_HOUSE, '\uE98B', "House"));
        modes.add(new PrototypeMode(MODE_TOWER, '\uE98C', "Tower"));
        modes.add(new PrototypeMode(MODE_ASSET, '\uE98D', "Asset"));
        modes.add(new PrototypeMode(MODE_MODULAR_HOUSE, '\uE98E', "Modular House"));
    }

    public static int getCurrentMode() {
        return currentModeIndex;
    }

    /**
     * Returns the backing list itself, so callers see later registrations and can modify it.
     */
    public static List<PrototypeMode> getModes() {
        return modes;
    }

    /**
     * Accepts only positions 0..size()-1 of the registered list; anything else, including NO_MODE
     * or an id with no registered entry, is ignored and the current mode stays.
     */
    public static void setCurrentToolIndex(int index) {
        if (index >= 0 && index < modes.size()) {
            currentModeIndex = index;
        }
    }

    public static void clearCurrentMode() {
        currentModeIndex = NO_MODE;
    }
}
