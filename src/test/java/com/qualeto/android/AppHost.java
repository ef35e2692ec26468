package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the part of Android's activity stack under Robolectric: starts the activities the app
 * asks for, finishes them and hands their results back to the caller.
 */
public class AppHost {
	/**
	 * stack and requestCodes run in parallel: index i of each describes the same activity, so
	 * every add and remove touches both.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();

	/** Starts the activity that the manifest names as the launcher. */
	public Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		// The first match is taken; with several launcher activities, whichever the package
		// manager lists first is started.
		main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
		return start(main, -1);
	}

	public Activity start(Intent intent, int requestCode) throws Exception {
		// Only explicit intents work: a null component throws here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// As with the real flag, an unfinished instance of the class lower in the stack is reused,
		// and everything above it is destroyed, with results handed down.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing()) {
					while (stack.size() > i + 1) {
						remove(stack.size() - 1);
					}
					stack.get(i).newIntent(intent);
					stack.get(i).resume();
					return top();
				}
			}
		}
		// FLAG_ACTIVITY_FORWARD_RESULT: the new activity answers the request its starter was given.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && !stack.isEmpty()) {
			// set returns the old value: the starter's request code moves to the new activity, and
			// the starter's own becomes -1, so it sends no result.
			requestCode = requestCodes.set(requestCodes.size() - 1, -1);
		}
		System.out.println("-> start " + type.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		// Runs before create, so getRunningTasks already shows the new activity while it is being
		// created.
		syncTasks();
		// As on a device, an activity that finishes in onCreate is never started or resumed.
		controller.create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Recreates the top activity, as a configuration change does (its state saved and restored). */
	public Activity recreate() {
		return stack.get(stack.size() - 1).recreate().get();
	}

	/** Presses back on the top activity: the key goes down and up through dispatchKeyEvent. */
	public void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Follows the screens, as settle does, until an unfinished activity of the type is on top. */
	public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		// A finishing activity on top does not count, since step is about to remove it.
		while (top() == null || top().getClass() != type || top().isFinishing()) {
			// An empty stack cannot change any more, so waiting longer is pointless.
			if (System.currentTimeMillis() > end || stack.isEmpty()) {
				throw new AssertionError("no " + type.getSimpleName() + " on top but " + top());
			}
			shadowOf(Looper.getMainLooper()).idle();
			step();
			Thread.sleep(10);
		}
		return type.cast(top());
	}

	/**
	 * Runs the main looper and follows started and finished activities until nothing changes for
	 * quietMillis, or until timeoutMillis have passed.
	 */
	public Activity settle(long quietMillis, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && !stack.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idle();
			// Any start or finish restarts the quiet period.
			if (step()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > quietMillis) {
				break;
			}
			Thread.sleep(20);
		}
		return top();
	}

	private boolean step() throws Exception {
		// Starts are handled before finishes, one change per call, so the callers check again
		// after each.
		ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
		if (next != null) {
			// An intent without a component, or naming a class outside the test classpath, is
			// dropped and counts as no change.
			if (next.intent.getComponent() != null && isOwnActivity(next.intent)) {
				start(next.intent, next.requestCode);
				return true;
			}
			return false;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	/** Destroys a finished activity; the top one hands its result to the one below. */
	private void remove(int index) {
		ActivityController<? extends Activity> finished = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		Activity activity = finished.get();
		System.out.println("<- finish " + activity.getClass().getSimpleName());
		// An activity removed by CLEAR_TOP is not yet finishing, so it is finished here first.
		if (!activity.isFinishing()) {
			activity.finish();
		}
		finished.pause().stop().destroy();
		syncTasks();
		// Only removing the top activity delivers a result and resumes the one below; removing a
		// lower one leaves the top running.
		if (index == stack.size() && !stack.isEmpty()) {
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(activity);
				if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
					// Robolectric finds a request by the intent the caller sent, which this one isn't.
					shadowOf(top()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
				} else {
					shadowOf(top()).receiveResult(finishedIntent(activity), shadow.getResultCode(), shadow.getResultIntent());
				}
			}
			stack.get(stack.size() - 1).resume();
		}
	}

	/** ActivityManager.getRunningTasks reports the app's one task, topped by the top activity. */
	private void syncTasks() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (!stack.isEmpty()) {
			task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), top().getClass());
			task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), stack.get(0).get().getClass());
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(stack.isEmpty() ? new ArrayList<ActivityManager.RunningTaskInfo>() : Collections.singletonList(task));
	}

	private static Intent finishedIntent(Activity activity) {
		return new Intent().setComponent(new ComponentName(activity, activity.getClass()));
	}

	private static boolean isOwnActivity(Intent intent) {
		try {
			Class.forName(intent.getComponent().getClassName());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The texts that the top activity shows, one per line, in layout order. */
	public String screenText() {
		StringBuilder out = new StringBuilder(textOf(top().getWindow().getDecorView()));
		// Only the latest dialog is read, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("[dialog]\n");
			collectText(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** The texts that the view and its shown descendants show, one per line. */
	public static String textOf(View view) {
		StringBuilder out = new StringBuilder();
		collectText(view, out);
		return out.toString();
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank views add no empty lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the top activity's window into a PNG file. */
	public File screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		// Before layout the decor is 0 by 0, and createBitmap rejects a 0 size, so 480 by 800 is
		// used instead.
		int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
