package com.qualeto.android.config;

import android.content.Context;

/**
 * The Guice module of this app. It adds nothing to the shared bindings of ModuleConfig.
 */
public class AppModuleConfig extends ModuleConfig {

	/**
	 * Only passes the context on to ModuleConfig, which holds all the bindings.
	 */
	public AppModuleConfig(Context context) {
		super(context);
	}
}
