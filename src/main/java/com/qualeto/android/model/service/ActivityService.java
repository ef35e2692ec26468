/*
 * Keeps a registry of live activities grouped by class: one map for ordinary activities and a
 * second for temporary ones added with removeAfterProcessed. It also tracks a root activity, which
 * is the main activity by class name or else the first ordinary activity registered while none
 * were. clearActivityStack and removeTemporaryActivities call finish() without emptying the maps;
 * entries leave the maps only through remove. processAfterLogin uses these either to restart on
 * the main screen or to close the temporary screens.
 */
package com.qualeto.android.model.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class ActivityService {

	private static final String MAIN_ACTIVITY_CLASS_NAME = "com.qualeto.android.controller.activity.MainActivity";
	private Map<Class<? extends Activity>, List<Activity>> activities = new HashMap<Class<? extends Activity>, List<Activity>>();
	private Map<Class<? extends Activity>, List<Activity>> temporaryActivities = new HashMap<Class<? extends Activity>, List<Activity>>();
	private Activity rootActivity;

	public void add(Activity activity, boolean removeAfterProcessed) {
		// && binds tighter than ||, so the main activity always becomes root, while any other
		// activity does so only when it is ordinary and the ordinary map is still empty.
		if (activity.getComponentName().getClassName().equals(MAIN_ACTIVITY_CLASS_NAME) || !removeAfterProcessed && activities.isEmpty()) {
			this.rootActivity = activity;
		}
		addActivity(removeAfterProcessed ? temporaryActivities : activities, activity);
	}

	private void addActivity(Map<Class<? extends Activity>, List<Activity>> activityContainer, Activity activity) {
		List<Activity> as = activityContainer.get(activity.getClass());
		if (as == null) {
			as = new ArrayList<Activity>();
			activityContainer.put(activity.getClass(), as);
		}
		as.add(activity);
	}

	public Map<Class<? extends Activity>, List<Activity>> getActivities() {
		return activities;
	}

	public Activity getRootActivity() {
		if (this.rootActivity != null) {
			return this.rootActivity;
		}
		// The break exits only the inner loop, so a later class with a non-null activity
		// overwrites the pick; the result depends on HashMap iteration order.
		for (Map.Entry<Class<? extends Activity>, List<Activity>> e : activities.entrySet()) {
			for (Activity activity : e.getValue()) {
				if (activity != null) {
					this.rootActivity = activity;
					break;
				}
			}
		}
		return this.rootActivity;
	}
	
	public Activity getMainActivity() {
		if (this.rootActivity != null && MAIN_ACTIVITY_CLASS_NAME.equals(this.rootActivity.getComponentName().getClassName())) {
			return this.rootActivity;
		}
		return null;
	}

	public <T extends Activity> int getCount(Class<T> clazz) {
		// Counts only ordinary activities; temporary ones are not included.
		List<Activity> as = activities.get(clazz);
		return as == null ? 0 : as.size();
	}

	public boolean remove(Activity activity) {
		if (activity.equals(this.rootActivity)) {
			this.rootActivity = null;
		}
		boolean result = false;
		List<Activity> as = activities.get(activity.getClass());
		if (!Utils.isEmpty(as)) {
			result = as.remove(activity);
		}
		// Temporary activities are searched only when the ordinary map held no match.
		if (!result) {
			as = temporaryActivities.get(activity.getClass());
			if (!Utils.isEmpty(as)) {
				result = as.remove(activity);
			}
		}
		return result;
	}

	public void clearActivityStack() {
		this.rootActivity = null;
		removeActivities(temporaryActivities);
		removeActivities(activities);
	}

	private void removeActivities(Map<Class<? extends Activity>, List<Activity>> activities) {
		for (Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activities.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Class<? extends Activity>, List<Activity>> e = iter.next();
			for (Activity a : e.getValue()) {
				a.finish();
			}
		}
	}

	public void removeTemporaryActivities() {
		removeActivities(temporaryActivities);
	}

	/**
	 * Leaving the current screen finishes every registered activity and opens the main component
	 * with skipCover set; staying finishes only the temporary ones.
	 */
	public void processAfterLogin(Context context, boolean remainInCurrentActivity) {
		if (!remainInCurrentActivity) {
			clearActivityStack();
			Bundle bundle = new Bundle();
			bundle.putBoolean("skipCover", true);
			Utils.startActivity(context, R.string.uri_main_component, bundle);
		}
		else {
			removeTemporaryActivities();
		}
	}
}
