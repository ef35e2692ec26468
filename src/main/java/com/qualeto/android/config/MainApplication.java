/*
 * Concrete application that supplies an AppModuleConfig to the injector setup and holds one
 * AppUnreadNotificationCount, created after the base setup.
 */
package com.qualeto.android.config;

import com.qualeto.android.model.domain.AppUnreadNotificationCount;

public class MainApplication extends AbsMainApplication {
	private ModuleConfig moduleConfig;
	private AppUnreadNotificationCount unreadNotificationCount;
	
	@Override
	public void onCreate() {
		super.onCreate();
		unreadNotificationCount = new AppUnreadNotificationCount();
	}
	
	@Override
	public ModuleConfig moduleConfig() {
		// The module is created lazily because super.onCreate calls this method before any field
		// of this class is set.
		if (moduleConfig == null) {
			moduleConfig = new AppModuleConfig(this);
		}
		return moduleConfig;
	}
	
	@Override
	public AppUnreadNotificationCount getUnreadNotificationCount() {
		// This returns null until onCreate has finished.
		return unreadNotificationCount;
	}
}
