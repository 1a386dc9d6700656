/*
 * Enumerates four compass faces for client-side code in this package.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum WallFace
{
    NORTH, SOUTH, EAST, WEST
}
