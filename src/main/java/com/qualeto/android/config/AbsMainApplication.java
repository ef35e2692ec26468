/*
 * Boots the application's shared services on creation: it builds the RoboGuice injector from the
 * default module plus the subclass's ModuleConfig, then starts ACRA crash reporting through
 * ErrorSender and points the AQuery image cache at the app's storage directory.
 */
package com.qualeto.android.config;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.androidquery.util.AQUtility;
import com.google.inject.Stage;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import roboguice.RoboGuice;

@ReportsCrashes(formKey = "", logcatArguments = {"-t", "500", "-v", "time"})
public abstract class AbsMainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
        
		// Debuggable builds get the DEVELOPMENT stage, which ErrorSender checks to skip uploading
		// crash reports.
		boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// This must run before the ACRA setup below, because the ErrorSender constructor pulls its
		// members from this injector.
		RoboGuice.setBaseApplicationInjector(
				this,
				isDebug ? Stage.DEVELOPMENT : Stage.PRODUCTION,
				RoboGuice.newDefaultRoboModule(this),
				moduleConfig());

		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new ErrorSender(this));
		
		AQUtility.setCacheDir(new File(FileHelper.getStorageDirectory(this), "images"));
	}
	
	public abstract ModuleConfig moduleConfig();
	
	public abstract UnreadNotificationCount getUnreadNotificationCount();
}
