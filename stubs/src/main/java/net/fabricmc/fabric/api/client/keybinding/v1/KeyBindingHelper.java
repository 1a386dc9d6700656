// Stand-in for Fabric API: holds only what the mod calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

/**
 * Registers the mod's key mappings. A class_304 is known to the game (and to the session's
 * `key <name>`, via class_304.standinPress) from its construction on, so registering hands it back.
 */
public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }
}
