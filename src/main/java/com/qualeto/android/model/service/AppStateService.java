/*
 * Brings shared app state up to date: check() runs UserService's authentication check. When
 * HttpHelper has no extra headers yet, it fills them from the module configuration, using the
 * application's meta-data.
 */
package com.qualeto.android.model.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

@Singleton
public class AppStateService {

	private Application application;
	private UserService userService;
	private HttpHelper httpHelper;
	private ApplicationInfoService applicationInfoService;
	@Inject
	public AppStateService(Application application, UserService userService, HttpHelper httpHelper, ApplicationInfoService applicationInfoService) {
		this.application = application;
		this.userService = userService;
		this.httpHelper = httpHelper;
		this.applicationInfoService = applicationInfoService;
	}
	
	public void check() {
		userService.checkAuthentication();
		Map<String, String> extraHeaders = httpHelper.getExtraHeaders();
		if (extraHeaders == null || extraHeaders.isEmpty()) {
			// The cast needs the injected Application to be an AbsMainApplication. Headers that
			// are already set are left as they are.
			httpHelper.setExtraHeaders(((AbsMainApplication) application).moduleConfig().getHttpExtraHeaders(applicationInfoService.getMetaData()));
		}
	}

}
