/*
 * Immutable client-side pairing of a mode id, icon character and display name.
 */
package com.meltelor.dbtools.client.PrototypeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PrototypeMode(int id, char iconChar, String name) {
}
