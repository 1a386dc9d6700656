/*
 * Record of face, tileAlong and tileY; generated equals and hashCode compare all three.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record WallTileKey(WallFace face, int tileAlong, int tileY) {
}
