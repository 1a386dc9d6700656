/*
 * Registers one unbound keyboard keybinding for toggling fly speed, plus a callback that polls it
 * at the end of every client tick and calls FlySpeedPresets.toggle once for each recorded press.
 */
package com.meltelor.dbtools.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class DBToolsKeyBindings {
    private static final String namespace = "dbtools";
    private static final String path = "dbtools";
    public static class_304 toggleFlySpeedKey;

    public static void register() {
        // Kept in a static field so the tick callback can poll it; register must run before the
        // first tick.
        toggleFlySpeedKey = KeyBindingHelper.registerKeyBinding(new class_304(
                // The translation key of the keybinding's name
                "Toggle Fly Speed",
                // The type of the keybinding, KEYSYM for keyboard, MOUSE for mouse.
                class_3675.class_307.field_1668,
                // The keycode of the key (unbound)
                -1,
                // The translation key of the keybinding's category.
                path
        ));

        ClientTickEvents.END_CLIENT_TICK.register((class_310 mc) -> {
            // A minimal loop that checks if the key binding "fires" and executes it
            while (toggleFlySpeedKey.method_1436()) {
                // Because the loop drains every queued press, two presses in one tick toggle twice
                // and return to the starting speed.
                FlySpeedPresets.toggle();
            }
        });
    }
}
