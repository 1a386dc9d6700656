/*
 * Declares a client-side class with no fields or methods.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects.Fence;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class Fence {
}
