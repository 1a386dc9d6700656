/*
 * Swaps the player's current fly speed with a stored secondary value, so repeated toggles
 * alternate between two speeds.
 */
package com.meltelor.dbtools.client;

import com.moulberry.axiom.integration.ServerIntegration;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1656;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class FlySpeedPresets {

    public static float secondaryFlySpeed = 0.1f;

    public static void toggle() {
        class_310 mc = class_310.method_1551();
        // With no player, nothing changes, including the stored speed.
        if (mc.field_1724 == null) return;

        class_1656 abilities = mc.field_1724.method_31549();
        float current = abilities.method_7252();

        ServerIntegration.changeFlySpeed(secondaryFlySpeed);

        // For example, current 0.05 and stored 0.1: the speed is set to 0.1 and 0.05 is kept for
        // the next toggle.
        secondaryFlySpeed = current;
    }
}
