/*
 * Fabric mod entry point whose load-time initializer performs no setup.
 */
package com.meltelor.dbtools;

import net.fabricmc.api.ModInitializer;

public class DBTools implements ModInitializer {

	@Override
	public void onInitialize() {

	}
}
