/*
 * Runs an offline download as a started and bound Android service. A list of process items arrives
 * through an intent or a client message, and one worker thread handles them head first. For each
 * item the worker fetches up to three pages of a reader module, saves them, loads article content
 * and submits image downloads to a priority executor. It reports each item's progress, scored from
 * 0 to 100, into a shared map and to the bound client's Messenger. The average of that map drives
 * a throttled foreground notification, which becomes a "finished" notification once complete.
 * Subclasses supply the request parameters, the page fetch, the save step and the paging key.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import roboguice.service.RoboService;

/**
 * Subclasses implement the four abstract hooks; everything else (threads, progress, notifications,
 * client messaging) lives here.
 */
public abstract class BaseOfflineDownloadService extends RoboService {
	private static final Logger logger = new Logger(BaseOfflineDownloadService.class);

	public static final String EXTRA_PROCESS_ITEMS = "processItems";
	public static final String EXTRA_IC_RES_ID = "icResId";
	public static final String EXTRA_TIMING_DOWNLOAD = "timingDownload";
	public static final String EXTRA_RESTART_SERVICE = "restartService";
	private static final String EXTRA_CANCEL_FINISHED_NOTIFICATION = "stopService";

	private Notification notification;
	/**
	 * The reply Messenger of the bound client; null when none is registered or after a send
	 * failed, and sendMsg then drops messages.
	 */
	private Messenger messenger;

	/**
	 * Pending items; index 0 is the one the worker is processing, and the worker removes it when
	 * done. setTags replaces the whole list on each new job.
	 */
	private List<ProcessItem> processItems;
	/**
	 * Per-item progress on a 0 to 100 scale; totalPercentage averages it, so items removed here
	 * stop counting toward the total.
	 */
	private Map<ProcessItem, Float> processItemToProgress;
	/** 因为取消订阅而从#processItems中移除的那些processItem */
	private List<ProcessItem> canceledProcessItems;
	/** 下载失败的那些processItem */
	private List<ProcessItem> unfinishedProcessItems;

	/**
	 * Time of the last notification refresh, used by updateNotification to limit updates to about
	 * one per second.
	 */
	private long lastUpdateNotificationTime;

	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	/**
	 * Null until the first start; the client handlers and onStartCommand use it to tell whether a
	 * job is running.
	 */
	private OfflineDownloadRunnable downloadRunnable;
	private Thread downloadThread;
	/**
	 * Volatile because startDownload sets it on the main thread and the worker thread reads it.
	 */
	private volatile boolean downloadImages;
	private BatchLoadArticlesTask batchLoadArticlesTask;

	private String articleImageIdsFilename;

	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private UserService userService;
	@Inject
	private Resources resources;
	@Inject
	private WifiManager wifiManager;
	@Inject
	private PowerManager powerManager;
	@Inject
	private NotificationManager notificationManager;
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;
	@Inject
	protected DisplayMetrics displayMetrics;
	@Inject
	protected FileHelper fileHelper;

	/**
	 * Creates the shared collections as concurrent or synchronized ones, because the worker
	 * thread, the image executor and the main-thread handler all touch them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		logger.i("Start OfflineDownloadService");

		userService.updateAuthentication();
		articleImageIdsFilename = getString(R.string.path_article_image_ids_filename);

		batchLoadArticlesTask = new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper, displayMetrics, resources);

		processItemToProgress = new ConcurrentHashMap<ProcessItem, Float>();
		canceledProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());
		unfinishedProcessItems = Collections.synchronizedList(new ArrayList<ProcessItem>());

		notification = new Notification();
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_offline_download);
		Intent notifyIntent = Utils.createIntent(this, R.string.uri_offline_download_component, null);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The ongoing notification reopens the offline download screen, reusing an existing
		// instance instead of stacking a new one.
		notification.contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(4);
	}

	/**
	 * Handles a start from the outside world; it always returns the superclass result, so
	 * returning early on bad input does not change the restart policy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This is the delete intent of the finished notification: with no bound client the
			// service has nothing left to do and stops.
			if (intent.getBooleanExtra(EXTRA_CANCEL_FINISHED_NOTIFICATION, false) && messenger == null) {
				stopService();
			} else {
				cancelNotifications();

				// A new job starts only when the current one has not reached completion or the
				// caller forces a restart.
				if (!Utils.isComplete(totalPercentage()) || intent.getBooleanExtra(EXTRA_RESTART_SERVICE, false)) {
					Bundle bundle = intent.getExtras();
					// Missing items are reported as a custom error report with some context, and
					// nothing is started.
					if (bundle == null || bundle.getParcelableArrayList(EXTRA_PROCESS_ITEMS) == null) {
						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap.put("bundle is null : ", bundle == null);
						dataMap.put("processItems is null :", (processItems == null));
						dataMap.put("Intent : ", intent);
						new SendCustomReportTask().execute(dataMap, new NullPointerException("BaseOfflineDownloadService.NullPointerException"), Thread
								.currentThread());
						return super.onStartCommand(intent, flags, startId);
					}
					// A running job is never replaced; the new intent's items are then ignored.
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						setTags(bundle);
						startDownload(bundle);
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each bind returns a Messenger whose handler runs on the main thread and serves the client
	 * protocol below.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Messenger messenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int msgId = msg.what;
				if (msgId == R.id.offline_download_msg_register_client) {
					BaseOfflineDownloadService.this.messenger = msg.replyTo;
					// The snapshot copies the three lists so the client gets a consistent state
					// even while the worker keeps changing them.
					if (downloadRunnable != null) {
						Message syncMsg = Message.obtain(null, R.id.offline_download_msg_sync);
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItems));
						bundle.putParcelableArrayList("canceledProcessItems", new ArrayList<ProcessItem>(canceledProcessItems));
						bundle.putParcelableArrayList("unfinishedProcessItems", new ArrayList<ProcessItem>(unfinishedProcessItems));
						bundle.putFloat("total", totalPercentage());
						syncMsg.setData(bundle);
						sendMsg(syncMsg);
					}
				} else if (msgId == R.id.offline_download_msg_unregister_client) {
					BaseOfflineDownloadService.this.messenger = null;
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						stopService();
					}
				} else if (msgId == R.id.offline_download_msg_cancel_subscription) {
					Bundle bundle = msg.getData();
					bundle.setClassLoader(getClassLoader());
					ProcessItem processItem = (ProcessItem) bundle.getParcelable("processItem");
					// Before the first start or once every item is done, nothing is left to cancel.
					if (processItems == null || processItems.isEmpty()) {
						return;
					}
					// The head is read before removal so the handler can tell whether the canceled
					// item is the one in progress.
					ProcessItem firstProcessItem = processItems.get(0);
					processItems.remove(processItem);
					// Canceling the item being downloaded stops its thread and restarts on the
					// remaining list; the message bundle is reused as start parameters, with the
					// ticker hidden.
					if (firstProcessItem.equals(processItem)) {
						stopDownload();
						bundle.putBoolean("hideTicker", true);
						startDownload(bundle);
					}
					// Dropping its progress entry removes the item from the average, so the total
					// can jump up; for example items at 50 and 20 average 35, and canceling the
					// second leaves 50.
					processItemToProgress.remove(processItem);
					canceledProcessItems.add(processItem);

					Message updateProgessMsg = Message.obtain(null, R.id.offline_download_msg_update_progress);
					Bundle progressBundle = new Bundle();
					progressBundle.putFloat("total", totalPercentage());
					updateProgessMsg.setData(progressBundle);
					sendMsg(updateProgessMsg);

					updateNotification();
				} else if (msgId == R.id.offline_download_msg_stop_downloading) {
					stopDownload();
					stopForeground(true);
				} else if (msgId == R.id.offline_download_msg_start_to_download) {
					Bundle bundle = msg.getData();
					bundle.setClassLoader(getClassLoader());
					// As with onStartCommand, a job that is still running is not replaced.
					if (downloadRunnable == null || !downloadRunnable.isProcessing()) {
						setTags(bundle);
						startDownload(bundle);
					}
				} else {
					super.handleMessage(msg);
				}
			}
		});

		return messenger.getBinder();
	}

	/**
	 * Stops the worker first so no new image tasks are submitted while the executor shuts down.
	 */
	@Override
	public void onDestroy() {
		stopDownload();
		if (!executor.isTerminated()) {
			stopService();
		}
		super.onDestroy();
	}

	/**
	 * Clears the two one-shot notifications, the Wi-Fi skip notice and the finished notice, so
	 * they do not linger next to a new run.
	 */
	private void cancelNotifications() {
		notificationManager.cancel(R.id.timing_offline_download_skipped);
		notificationManager.cancel(R.id.notify_offline_download_finished);
	}

	/**
	 * 首先停止自身，再去取消其余的Notifications
	 */
	private void stopService() {
		stopSelf();
		cancelNotifications();
		stopForeground(true);
		Utils.shutdownGracefully(executor, getClass().getSimpleName());
		logger.i("Stop OfflineDownloadService");
	}

	/**
	 * Resets all per-job state from the start bundle; it must run before startDownload, which
	 * reads processItems.
	 */
	private void setTags(Bundle bundle) {
		// Every item starts at 0 in the progress map, so the total reflects all items from the
		// first update.
		processItems = Collections.synchronizedList(bundle.getParcelableArrayList(EXTRA_PROCESS_ITEMS));
		processItemToProgress.clear();
		for (ProcessItem processItem : processItems) {
			processItemToProgress.put(processItem, 0f);
		}
		canceledProcessItems.clear();
		unfinishedProcessItems.clear();
		lastUpdateNotificationTime = System.currentTimeMillis();
	}

	/**
	 * Clears the flag before interrupting, so the loops, the image tasks and the progress calls
	 * that check isProcessing all wind down.
	 */
	private void stopDownload() {
		if (downloadRunnable != null && downloadRunnable.isProcessing()) {
			downloadRunnable.setProcessing(false);
			downloadThread.interrupt();
		}
	}

	/**
	 * Does nothing for an empty list; otherwise prepares the notification and starts a fresh
	 * worker thread.
	 */
	private void startDownload(Bundle bundle) {
		if (!processItems.isEmpty()) {
			// An icon id of 0 (absent from the bundle) keeps the previous icon.
			int icResId = bundle.getInt(EXTRA_IC_RES_ID);
			if (icResId != 0) {
				notification.icon = icResId;
				notification.contentView.setImageViewResource(R.id.status_icon, icResId);
			}

			// A timed download without Wi-Fi is skipped. The user is told by a notification, and
			// the service stops without starting a thread, unless a bound client keeps it alive.
			if (bundle.getBoolean(EXTRA_TIMING_DOWNLOAD)) {
				if (!networkHelper.isWifiConnected()) {
					String message = getString(R.string.timing_offline_download_skipped);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(icResId)
							.setContentTitle(getString(R.string.app_name)).setContentText(message).setTicker(message)
							.setContentIntent(notification.contentIntent).setAutoCancel(true);
					notificationManager.notify(R.id.timing_offline_download_skipped, builder.build());

					if (messenger == null) {
						stopService();
					}
					return;
				} else {
					sendMsg(Message.obtain(null, R.id.offline_download_msg_start_timing_download));
				}
			}

			// The mode is stored as JSON text; only DOWNLOAD_ALL enables the image steps, and an
			// unreadable value falls back to downloading images.
			String mode = PreferencesHelper.getMultiProcessPreferences(getApplicationContext()).getString("offline_download_mode",
					OfflineDownloadMode.DOWNLOAD_ALL.name());
			try {
				downloadImages = OfflineDownloadMode.DOWNLOAD_ALL == jacksonMapper.fromJson(mode, OfflineDownloadMode.class);
			} catch (JacksonMapper.JacksonException e) {
				logger.w("Fall back to set downloadImages as true.", e);
				downloadImages = true;
			}

			// The ticker and the clearing of old notices are skipped when restarting after a
			// cancel.
			if (!bundle.getBoolean("hideTicker")) {
				notification.tickerText = getText(R.string.offline_download_begin);
				cancelNotifications();
			}

			updateNotification();

			downloadRunnable = new OfflineDownloadRunnable();
			downloadThread = new Thread(downloadRunnable);
			downloadThread.start();
		}
	}

	/**
	 * Called from the worker, the image threads and the main thread; it always refreshes at 0
	 * percent and on completion, otherwise only after at least 1000 ms since the last refresh.
	 */
	private void updateNotification() {
		final float total = totalPercentage();
		int percentage = Utils.getPercentage(total);
		long now = System.currentTimeMillis();
		if (percentage == 0 || Utils.isComplete(total) || (now - lastUpdateNotificationTime) >= 1000) {
			lastUpdateNotificationTime = now;
			// On completion the foreground notification is dropped and replaced by a dismissible
			// one whose delete intent comes back to onStartCommand with the cancel extra.
			if (Utils.isComplete(total)) {
				stopForeground(true);
				CharSequence finishedMsg = getText(R.string.offline_download_finished);
				Intent clickIntent = Utils.createIntent(this, R.string.uri_offline_download_component, null);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Intent deleteIntent = new Intent(this, getClass());
				deleteIntent.putExtra(EXTRA_CANCEL_FINISHED_NOTIFICATION, true);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(notification.icon)
						.setContentTitle(getString(R.string.app_name)).setContentText(finishedMsg).setTicker(finishedMsg)
						.setContentIntent(PendingIntent.getActivity(this, 0, clickIntent, 0))
						.setDeleteIntent(PendingIntent.getService(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				notificationManager.notify(R.id.notify_offline_download_finished, builder.build());
			} else {
				notification.contentView.setProgressBar(R.id.status_progress, 100, percentage, false);
				notification.contentView.setTextViewText(R.id.status_text, getString(R.string.offline_downloading, percentage));
				startForeground(R.id.notify_offline_download, notification);
			}
		}
	}

	/**
	 * Subclasses may override the thumbnail URL used for each article's lead image.
	 */
	protected String getItemImageUrl(String imageId, String itemId) {
		return Utils.getItemImageUrl(imageId, ImageOperator.THUMBNAIL_ITEM, itemId, 0, 0);
	}

	/**
	 * Average of the per-item values; for example items at 50 and 100 give 150 / (2 * 100) * 100 =
	 * 75. An empty map gives 0.
	 */
	private float totalPercentage() {
		float total = 0;
		if (processItemToProgress.size() != 0) {
			for (Map.Entry<ProcessItem, Float> e : processItemToProgress.entrySet()) {
				total += e.getValue();
			}
			total = (total / (processItemToProgress.size() * 100)) * 100;
		}
		return total;
	}

	/**
	 * A failed send treats the client as gone, so later messages are dropped until a new client
	 * registers.
	 */
	private void sendMsg(Message msg) {
		if (messenger != null) {
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				logger.w(e);
				messenger = null;
			}
		}
	}

	/**
	 * Builds the mutable parameter map for the first page of an item; the worker later adds the
	 * paging key to it.
	 */
	protected abstract Map<String, Object> createReqParams(ProcessItem processItem);

	/**
	 * Fetches one page for the item; a null result ends paging without counting as an I/O failure.
	 */
	protected abstract MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem processItem) throws IOException;

	/**
	 * Persists the merged pages of an item; an IOException marks the item unfinished.
	 */
	protected abstract void save(MobileReaderModule readerModule, ProcessItem processItem) throws IOException;

	/**
	 * The parameter key under which the worker stores each page's next page mark for the following
	 * request.
	 */
	protected abstract String nextPageMarkParam(ProcessItem processItem);

	/**
	 * The single worker that drains processItems on its own thread; processing is its stop flag
	 * and also governs the wake and Wi-Fi locks.
	 */
	private class OfflineDownloadRunnable implements Runnable {
		private volatile boolean processing;
		private int lastItemProgress;
		private float curItemProgress;
		private PowerManager.WakeLock wakeLock;
		private WifiManager.WifiLock wifiLock;
		private List<Future<?>> imageDownloadFutures = new ArrayList<Future<?>>();

		OfflineDownloadRunnable() {
		}

		/**
		 * Processes the head item in stages of 9, 16, 8 and 67 points, then handles the next item
		 * by calling itself on the same thread.
		 */
		private void work() {
			// The head is read, not removed; the finally block removes it only if the worker is
			// still processing.
			final ProcessItem processItem = processItems.get(0);
			try {
				lastItemProgress = -1;
				curItemProgress = 0;
				sendProgress(processItem, curItemProgress);
				// 9%
				int loadReaderModuleProgress = 9;
				// 16%
				int loadReaderItemImagesProgress = 16;
				// 8%
				int loadReaderItemContentProgress = 8;
				// 67%
				int loadReaderItemContentImagesProgress = 67;
				int remainDownloadPage = 3;
				// Integer division gives 3 points per page, so three fetched pages add 9 in total.
				int singlePageProgress = loadReaderModuleProgress / remainDownloadPage;
				boolean loadReaderModuleSuccess = false;
				MobileReaderModule readerModule = new MobileReaderModule();
				Map<String, Object> httpParams = createReqParams(processItem);
				// Each pass fetches one page; the loop continues only while pages remain, the
				// module reports a next page and no page was missing.
				while (isProcessing()) {
					// A missing page stops paging and the pages loaded so far are processed
					boolean pageModuleMissing = false;
					try {
						MobileReaderModule pageModule = httpGet(httpParams, processItem);
						if (pageModule == null) {
							logger.w("Download ReaderModule fail. Probably user has logout.");
							pageModuleMissing = true;
						} else {
							readerModule.append(pageModule);
							// The next request asks for the page after the one just appended.
							httpParams.put(nextPageMarkParam(processItem), pageModule.getNextPageMark());
							loadReaderModuleSuccess = true;
						}
					} catch (IOException e) {
						logger.e("Fail to load reader module for channelId: " + processItem.getChannelId(), e);
					} finally {
						// A page counts as used and earns its 3 points whether it loaded or threw.
						remainDownloadPage = remainDownloadPage - 1;
						sendProgress(processItem, singlePageProgress);
					}

					if (!pageModuleMissing && remainDownloadPage > 0 && readerModule.hasNext()) {
						continue;
					}

					// With no entries the item ends here: if any page loaded it adds the other
					// three stage budgets (91 points), otherwise it is marked unfinished.
					if (readerModule.getItemEntries().isEmpty()) {
						if (loadReaderModuleSuccess) {
							sendProgress(processItem, loadReaderModuleProgress + loadReaderItemImagesProgress + loadReaderItemContentProgress
									+ loadReaderItemContentImagesProgress);
						} else {
							sendUnfinished(processItem);
						}
						return;
					} else {
						// The budget of unused pages is credited now; with two pages fetched and
						// no next page, 1 * 3 = 3 is added, making 9.
						sendProgress(processItem, remainDownloadPage * singlePageProgress);
					}

					try {
						save(readerModule, processItem);
					} catch (IOException e) {
						logger.e("Fail to save reader module for channelId: " + processItem.getChannelId(), e);
						sendUnfinished(processItem);
						return;
					}

					final float articleProgress;
					if (downloadImages) {
						// The 16 points are split evenly across entries; with 8 entries each lead
						// image or imageless entry is worth 2.
						articleProgress = (1.0f * loadReaderItemImagesProgress) / readerModule.getItemEntries().size();
						for (int i = 0; i < readerModule.getItemEntries().size(); i++) {
							final MobileReaderItemEntry readerItemEntry = readerModule.getItemEntries().get(i);
							List<String> imageIds = readerItemEntry.getObBigImageIds();
							if (imageIds.isEmpty()) {
								sendProgress(processItem, articleProgress);
							} else {
								if (!isProcessing()) {
									return;
								}
								final String imageId = imageIds.get(0);
								// Only the first big image id of an entry is downloaded; its
								// points are credited in finally, so a failed download still
								// counts.
								final ImageDownloadRunnable downloadAction = new ImageDownloadRunnable(imageDownloadFutures.size()) {
									@Override
									public void run() {
										if (!isProcessing()) {
											return;
										}
										try {
											downloadImage(getItemImageUrl(imageId, readerItemEntry.getItem().getId()));
										} catch (IOException e) {
											logger.e("Fail to download item image: " + imageId + " for itemId: " + readerItemEntry.getItem().getId(), e);
										} finally {
											sendProgress(processItem, articleProgress);
										}
									}
								};
								// The task's order is its index among this item's futures, used
								// for priority in the executor.
								imageDownloadFutures.add(executor.submit(downloadAction));
							}
						}
					} else {
						sendProgress(processItem, loadReaderItemImagesProgress);
					}

					List<String> itemIds = Utils.transformList(readerModule.getItemEntries(),
							new Utils.Transformer<MobileReaderItemEntry, String>() {
								@Override
								public String transform(MobileReaderItemEntry itemEntry) {
									return itemEntry.getItem().getId();
								}
							});
					try {
						batchLoadArticlesTask.setItemIds(itemIds);
						batchLoadArticlesTask.call();
					} catch (Exception e) {
						logger.e("Fail to load article content for itemIds: " + itemIds, e);
						sendUnfinished(processItem);
						return;
					}

					// Without images, the content step and the whole content-image budget are
					// credited at once, making up the 75 points left.
					if (!downloadImages) {
						sendProgress(processItem, loadReaderItemContentProgress + loadReaderItemContentImagesProgress);
						return;
					}

					sendProgress(processItem, loadReaderItemContentProgress);
					// The 67 points are split per article; with 10 articles each is worth 6.7, and
					// an article with 2 images credits 3.35 per image.
					float downloadArticleImageProgress = loadReaderItemContentImagesProgress * 1.0f / itemIds.size();
					for (final String itemId : itemIds) {
						if (!isProcessing()) {
							return;
						}

						List<String> imageIds;
						try {
							// Reads the image ids saved for the article by the batch load; an
							// unreadable file still credits the article's share.
							imageIds = fileHelper.read(FileHelper.filePath(articleImageIdsFilename, itemId), Constants.TYPE_REF_LIST_STRING);
						} catch (JacksonMapper.JacksonException e) {
							logger.e("Fail to get imageIds for itemId: " + itemId, e);
							sendProgress(processItem, downloadArticleImageProgress);
							continue;
						}
						if (imageIds.isEmpty()) {
							sendProgress(processItem, downloadArticleImageProgress);
							continue;
						}

						float singleImageProgress = downloadArticleImageProgress / imageIds.size();
						for (final String imageId : imageIds) {
							if (!isProcessing()) {
								return;
							}

							ImageDownloadRunnable downloadImageRunnable = new ImageDownloadRunnable(imageDownloadFutures.size()) {
								@Override
								public void run() {
									try {
										if (!isProcessing()) {
											return;
										}
										String imageUrl = Utils.getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, itemId, 0, 0);
										downloadImage(imageUrl);
									} catch (IOException e) {
										logger.e("Fail to download content image: " + imageId + " for itemId: " + itemId, e);
									} finally {
										sendProgress(processItem, singleImageProgress);
									}
								}
							};
							imageDownloadFutures.add(executor.submit(downloadImageRunnable));
						}
					}
					// One pass of the outer loop does all the work after paging; it exits here
					// after submitting every image task.
					break;
				}
			} finally {
				try {
					// Runs after every path, including early returns, and waits for all submitted
					// image tasks so this item's progress settles before the next item starts.
					for (int i = 0; i < imageDownloadFutures.size(); i++) {
						Future<?> future = imageDownloadFutures.get(i);
						try {
							future.get();
						} catch (InterruptedException e) {
							logger.e("Interrupted while waiting for image download tasks completed.", e);
						} catch (ExecutionException e) {
							logger.e("Errro while waiting for image download tasks completed.", e);
						}
					}
				} finally {
					imageDownloadFutures.clear();
				}

				// A finished or failed item is removed while processing continues; after a stop,
				// the list keeps the head.
				if (isProcessing()) {
					processItems.remove(0);

					if (processItems.size() > 0) {
						// Recursion keeps the same thread and locks; each remaining item adds a
						// stack frame.
						work();
					} else {
						setProcessing(false);
					}
				} else {
					logger.i("Stopped one of offline download threads.");
					return;
				}
			}
		}

		@Override
		public void run() {
			setProcessing(true);
			work();
		}

		/**
		 * Ignored after a stop; otherwise the item leaves the average and is reported with the new
		 * total.
		 */
		private void sendUnfinished(ProcessItem processItem) {
			if (!isProcessing()) {
				return;
			}
			processItemToProgress.remove(processItem);
			unfinishedProcessItems.add(processItem);
			Message msg = Message.obtain(null, R.id.offline_download_msg_unfinished);
			Bundle bundle = new Bundle();
			bundle.putParcelable("processItem", processItem);
			bundle.putFloat("total", totalPercentage());
			msg.setData(bundle);
			sendMsg(msg);
			updateNotification();
		}

		/**
		 * Synchronized because the worker and several image threads add to the same running sum.
		 */
		private synchronized void sendProgress(ProcessItem processItem, float progress) {
			// The increment is added even after a stop, but nothing is published then.
			curItemProgress = curItemProgress + progress;
			if (!isProcessing()) {
				return;
			}
			if (!Utils.isComplete(curItemProgress)) {
				// Publishes only when the value has grown by at least 0.99 since the last rounded
				// report, or on completion; the first call passes because lastItemProgress starts
				// at -1, and 0 - (-1) = 1.
				if (curItemProgress - lastItemProgress < 0.99) {
					return;
				}
			}

			// Rounding the baseline means, for example, a report at 3.4 sets it to 3, so the next
			// one needs about 3.99.
			lastItemProgress = Math.round(curItemProgress);
			processItemToProgress.put(processItem, curItemProgress);
			Message msg = Message.obtain(null, R.id.offline_download_msg_update_progress);
			Bundle bundle = new Bundle();
			bundle.putParcelable("processItem", processItem);
			bundle.putFloat("progress", curItemProgress);
			bundle.putFloat("total", totalPercentage());
			msg.setData(bundle);
			sendMsg(msg);
			updateNotification();
		}

		public boolean isProcessing() {
			return processing;
		}

		/**
		 * Locks are taken only when starting while on Wi-Fi; stopping releases whichever lock is
		 * still held.
		 */
		public void setProcessing(boolean processing) {
			this.processing = processing;
			if (processing && networkHelper.isWifiConnected()) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUOnly");
				wakeLock.acquire();
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
				wifiLock.acquire();
			} else {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	/**
	 * A task carrying a creation index, so the priority executor can order pending image
	 * downloads.
	 */
	private abstract class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
		private int order;

		public ImageDownloadRunnable(int order) {
			this.order = order;
		}

		/**
		 * Uses the image cache file for the URL and downloads only if that file does not exist
		 * yet, so repeated runs reuse cached images.
		 */
		protected void downloadImage(String url) throws IOException {
			File image = FileHelper.getImageCacheFile(getApplicationContext(), url);
			if (!image.exists()) {
				FileHelper.copyToFile(httpHelper.open(new URL(url)), image, 0, 10000);
			}
		}

		@Override
		public int compareTo(ImageDownloadRunnable another) {
			return (order - another.order);
		}
	}
}
