// Stand-in for Axiom (com.moulberry.axiom.integration.ServerIntegration): holds only what the mod calls.
package com.moulberry.axiom.integration;

import net.minecraft.class_310;
import net.minecraft.class_746;

public class ServerIntegration {
    /** Sets the player's flying speed. */
    public static void changeFlySpeed(float speed) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) player.method_31549().method_7248(speed);
    }
}
