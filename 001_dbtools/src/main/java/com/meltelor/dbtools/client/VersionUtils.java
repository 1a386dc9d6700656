/*
 * Client-only class with no members, holding no state or behaviour.
 */
package com.meltelor.dbtools.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class VersionUtils {
}
