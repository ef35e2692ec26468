/*
 * Downloads an update APK on a worker thread under an ongoing notification and reports back
 * through a Handler. On success it opens the installer, otherwise it shows the failure. A
 * downloaded APK is used only when its signing certificates match the installed app's. For a
 * must-update version a failure ends the process after a delay, logging out first when the caller
 * was not authenticated. Intent extras supply the version state, authenticated flag, icon, version
 * name and URL.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {
	private static final Logger logger = new Logger(AppDownloadService.class);
	private static final int DOWN_COMPLETE = 0;
	private static final int DOWN_EXCEPTION = 1;
	/**
	 * 3.5 s, the wait after the long error toast before the process ends.
	 */
	private static final long QUIT_DELAY_IN_MILLIS = 3500;

	@Inject
	private NotificationManager notificationManager;

	private Notification notification;
	@Inject
	private ImageLoader imageLoader;

	private File apkFile;

	private MobileVersionState versionState;

	@Inject
	private UserService userService;

	private boolean authenticated;

	/**
	 * Built with the service on the main thread, so results sent from the download thread are
	 * handled there; every message ends in stopSelf.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_COMPLETE:
				// 下载完成，启动安装
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent
						.setDataAndType(
								Uri.parse("file://"+apkFile.getPath()),
								"application/vnd.android.package-archive");
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				PendingIntent contentIntent = PendingIntent.getActivity(
						AppDownloadService.this, 0, installIntent, 0);

				// Takes the small icon from the progress notification and replaces it, under the
				// same id, with an auto-cancelled one that opens the installer.
				notification = new NotificationCompat.Builder(AppDownloadService.this).setSmallIcon(notification.icon)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.dialog_success_download))
						.setContentIntent(contentIntent).setAutoCancel(true).build();

				notificationManager
						.notify(R.id.notify_app_download, notification);
				break;
			case DOWN_EXCEPTION:
				// Drops the progress notification; the must-update branch then posts a new one
				// under the same id.
				notificationManager.cancel(R.id.notify_app_download);

				final String errMsg = getString(R.string.toast_download_error);
				if (versionState == MobileVersionState.MUST_UPDATE) {
					// 强制更新,退出帐号,清除缓存并退出应用
					// A Service has no window to show a Dialog in: the failure stays in the
					// notification bar, is toasted, and the app quits once the toast has shown.
					notificationManager.notify(R.id.notify_app_download, new NotificationCompat.Builder(AppDownloadService.this)
							.setSmallIcon(notification.icon).setContentTitle(getString(R.string.app_name)).setContentText(errMsg)
							.setTicker(errMsg).setContentIntent(PendingIntent.getActivity(AppDownloadService.this, 0, new Intent(), 0)).build());
					ContextToast.show(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
					// Posted to this handler, so it still runs after the stopSelf below; an
					// unauthenticated caller is logged out and cleaned before the process is
					// killed.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!authenticated) {
								userService.logoutAndClean();
							}
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					}, QUIT_DELAY_IN_MILLIS);
				} else {
					ContextToast.show(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
				}
				break;
			}
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		versionState = (MobileVersionState) intent
				.getSerializableExtra("versionState");
		// Defaults to false, in which case a must-update failure also logs out.
		authenticated = intent.getBooleanExtra("authenticated", false);
		
		int logoResId = intent.getIntExtra("logoResId", 0);
		String appDownloading = getString(R.string.app_downloading);
		String appName = getString(R.string.app_name);
		notification = new NotificationCompat.Builder(this).setSmallIcon(logoResId)
				.setTicker(appDownloading).setWhen(System.currentTimeMillis())
				.setContentTitle(appName).setContentText(appDownloading).setProgress(0, 0, true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0)).build();
		// Assigning replaces any flags the builder set, leaving only NO_CLEAR so the user cannot
		// dismiss it during the download.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notificationManager.notify(R.id.notify_app_download, notification);
		final String newestVersion = intent.getStringExtra("newestVersion");
		final String url = intent.getStringExtra("url");
		
		//耗时操作放后台
		new Thread(new Runnable() {
			@Override
			public void run() {
				String apkName = appName + "-" + newestVersion + ".apk";
				// Saved as temp/<app name>-<version>.apk under the app storage directory; e.g.
				// version 2.1 gives temp/<app name>-2.1.apk.
				apkFile = new File(FileHelper.getStorageDirectory(getApplicationContext()), "temp/" + apkName);

				try {
					// Any IOException, including a malformed or missing URL, ends in
					// DOWN_EXCEPTION.
					FileUtils.copyURLToFile(new URL(url), apkFile);
					if (hasSameSignature(apkFile)) {
						handler.sendEmptyMessage(DOWN_COMPLETE);
					} else {
						logger.w("Downloaded apk is not signed with the app certificate.");
						// A mismatched file is deleted so the installer is never offered it.
						FileUtils.deleteQuietly(apkFile);
						handler.sendEmptyMessage(DOWN_EXCEPTION);
					}
				} catch (IOException e) {
					logger.e(e);
					handler.sendEmptyMessage(DOWN_EXCEPTION);
				}
			}
		}).start();
		// If the process dies before stopSelf, the system restarts the service with the same
		// intent and the download starts over.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Compares certificates as sets, so order does not matter; an unreadable archive, no
	 * signatures on either side, or a missing own package all give false.
	 */
	private boolean hasSameSignature(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
