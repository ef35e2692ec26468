/*
 * Guice module that wires the app's services around a Context. configure binds fixed instances,
 * including a JacksonMapper that can read ProcessItem map keys. The @Provides methods build
 * singletons whose dependencies Guice resolves from those bindings and from each other. HttpHelper
 * is created once, with extra headers naming the app channel and installed version, and is then
 * shared by every provider that asks for it.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdKeyDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;

public class ModuleConfig extends AbstractModule {
	/**
	 * Turns a map key string back into a ProcessItem. It takes the text between the first '[' and
	 * the first ']', splits that on commas, and keeps the value after '=' in each of the first two
	 * parts. For "Item[a=5,b=7]" it returns ProcessItem("5","7"), and a first value of "null"
	 * becomes a null channel id. A key without ']', with a part lacking '=', or with fewer than
	 * two parts throws.
	 */
	private static final StdKeyDeserializer PROCESS_ITEM_DESERIALIZER = new StdKeyDeserializer(ProcessItem.class) {
		@Override
		protected Object _parse(String key, DeserializationContext ctxt) throws Exception {
			String[] paris = key.substring(key.indexOf("[") + 1, key.indexOf("]")).split(",");
			String channelIdStr = paris[0].split("=")[1];
			if ("null".equals(channelIdStr)) {
				channelIdStr = null;
			}
			return new ProcessItem(channelIdStr, paris[1].split("=")[1]);
		}
	};
	
	protected final Context context; 
	
	public ModuleConfig(Context context) {
		this.context = context;
	}
	
	@Override
	protected void configure() {
		// Because the bound instance overrides createModule, the single mapper the injector hands
		// out can read maps keyed by ProcessItem.
		bind(JacksonMapper.class).toInstance(new JacksonMapper(false) {
			@Override
			protected SimpleModule createModule() {
				SimpleModule module = super.createModule();
				module.addKeyDeserializer(ProcessItem.class, PROCESS_ITEM_DESERIALIZER);
				return module;
			}
		});
		bind(AQuery.class).toInstance(new AQuery(context));
		bind(ApplicationInfoService.class).toInstance(new ApplicationInfoService(context));
	}
	
	@Provides
	@Singleton
	ArticlePageFactory articlePageFactory(ActivityService activityService) {
	    return new ArticlePageFactory(activityService);
	}

    @Provides
    @Singleton
    AuthenticateTask authenticateTask(HttpHelper httpHelper, UserService userService) {
        return new AuthenticateTask(httpHelper, userService);
    }
	
	@Provides
	@Singleton
	DisplayMetrics displayMetrics(WindowManager windowManager) {
    	DisplayMetrics dm = new DisplayMetrics();
    	windowManager.getDefaultDisplay().getMetrics(dm);
    	return dm;
	}
	
	@Provides
	@Singleton
	RecordArticleViewTask recordArticleViewTask(HttpHelper httpHelper) {
	    return new RecordArticleViewTask(context, httpHelper);
	}
	
	@Provides
	@Singleton
	ImageDownloadService imageDownloadService(HttpHelper httpHelper) {
	    return new ImageDownloadService(context, httpHelper);
	}
	
	@Provides
	@Singleton
	LoadUserDetailInfoTask loadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
	        JacksonMapper jacksonMapper, UserService userService) {
	    return new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
	}
	
	@Provides
	@Singleton
	ArticleBatchDownloadService articleBatchDownloadService
	(NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
	    return new ArticleBatchDownloadService(networkHelper, httpHelper, fileHelper, jacksonMapper, displayMetrics,
	            resources);
	}
	
	@Provides
    @Singleton
    HttpHelper httpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper,
            ApplicationInfoService applicationInfoService) {
        HttpHelper httpHelper = new HttpHelper(jacksonMapper, networkHelper);
        // The headers are computed once here, so every request made through the shared helper
        // carries the same values.
        httpHelper.setExtraHeaders(getHttpExtraHeaders(applicationInfoService.getMetaData()));
        return httpHelper;
    }
	
	public Map<String, String> getHttpExtraHeaders(Bundle metaData) {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		
		// The manifest meta-data must hold this channel key; if the entry is missing, toString
		// throws.
		extraHeaders.put("X-App-Store", metaData.get("UMENG_CHANNEL").toString());
		try {
			extraHeaders.put("X-Mobile-App-Version", 
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Only the app's own package is looked up here, and the checked exception is rethrown
			// unchecked so the provider signature stays free of it.
			throw new RuntimeException(e);
		}
		
		return extraHeaders;
	}
}
