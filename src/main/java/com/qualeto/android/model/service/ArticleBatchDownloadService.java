package com.qualeto.android.model.service;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Caches the contents of articles a list is about to show, one background thread in batches, so
 * that opening them needs no request. Articles already cached are skipped, and nothing is fetched
 * while offline.
 */
public class ArticleBatchDownloadService {

	private static final Logger logger = new Logger(ArticleBatchDownloadService.class);
	/**
	 * Articles per request.
	 */
	private static final int BATCH_SIZE = 10;

	private NetworkHelper networkHelper;
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private DisplayMetrics displayMetrics;
	private Resources resources;
	private ExecutorService executor;

	public ArticleBatchDownloadService(NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper,
			JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, Resources resources) {
		this.networkHelper = networkHelper;
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.resources = resources;
		// One thread, which ends when idle.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		this.executor = executor;
	}

	public void preload(List<String> itemIds) {
		if (!networkHelper.isConnected()) {
			return;
		}
		final String articleFilename = resources.getString(R.string.path_article_filename);
		final List<String> missingItemIds = new ArrayList<String>();
		for (String itemId : itemIds) {
			if (!fileHelper.exists(FileHelper.filePath(articleFilename, itemId))) {
				missingItemIds.add(itemId);
			}
		}
		for (int i = 0; i < missingItemIds.size(); i += BATCH_SIZE) {
			final List<String> batch = new ArrayList<String>(missingItemIds.subList(i,
					Math.min(i + BATCH_SIZE, missingItemIds.size())));
			executor.execute(new Runnable() {
				@Override
				public void run() {
					BatchLoadArticlesTask task = new BatchLoadArticlesTask(httpHelper, fileHelper, jacksonMapper,
							displayMetrics, resources);
					task.setItemIds(batch);
					try {
						task.call();
					} catch (Exception e) {
						// A failed preload only means the article is fetched when opened.
						logger.w("Fail to preload articles: " + batch, e);
					}
				}
			});
		}
	}
}
