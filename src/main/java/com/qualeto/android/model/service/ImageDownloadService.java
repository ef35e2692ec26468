/*
 * Fetches article images in the background on a two-thread priority executor and hands each local
 * file path to the ArticlePage that asked for it. Each item id maps to a ProcessArticle holding
 * the page and its still-pending image ids. submit fills that set and queues one task per id; each
 * task removes its id when done, and the item is dropped once its set is empty. clean() empties
 * the queue and the pending sets, so unstarted work is dropped. The allowNetwork flag is shared by
 * all items and set by the most recent batch submit.
 */
package com.qualeto.android.model.service;

import android.content.Context;

import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ProcessArticle;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService {

	private static Logger logger = new Logger(ImageDownloadService.class);
	private Context context;
	private HttpHelper httpHelper;
	private Map<String, ProcessArticle> itemIdToProcessArticle;
	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	private boolean allowNetwork;

	public ImageDownloadService(Context context, HttpHelper httpHelper) {
		this.context = context;
		this.httpHelper = httpHelper;
		this.executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(2);
		this.itemIdToProcessArticle = new ConcurrentHashMap<String, ProcessArticle>(new WeakHashMap<String, ProcessArticle>());
	}

	/**
	 * Entries are removed only when no task is running; otherwise their emptied id sets stay so
	 * running tasks can still finish against them.
	 */
	public void clean() {
		executor.getQueue().clear();
		synchronized (itemIdToProcessArticle) {
			for (Map.Entry<String, ProcessArticle> e : itemIdToProcessArticle.entrySet()) {
				e.getValue().getImageIds().clear();
			}
		}
		if (executor.getActiveCount() == 0) {
			itemIdToProcessArticle.clear();
		}
	}

	public void submit(String itemId, String imageId, ArticlePage page) {
		synchronized (itemIdToProcessArticle) {
			ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
			// An entry whose ids clean() cleared is stale, so the page starts a new entry.
			if (processArticle != null && !processArticle.getImageIds().isEmpty()) {
				// Set semantics skip an id that is already pending, so a repeated request queues
				// nothing.
				boolean modified = processArticle.getImageIds().add(imageId);
				if (modified) {
					submit(itemId, Arrays.asList(imageId));
				}
			}
			else {
				submit(itemId, Arrays.asList(imageId), page, true);
			}
		}
	}

	public void submit(String itemId, List<String> imageIds, ArticlePage page, boolean allowNetwork) {
		this.allowNetwork = allowNetwork;
		// Any existing entry for the item is replaced; queued tasks look the entry up when they
		// run, so they report to the new page.
		itemIdToProcessArticle.put(itemId, new ProcessArticle(page, new HashSet<String>(imageIds)));
		submit(itemId, imageIds);
	}

	private void submit(String itemId, List<String> imageIds) {
		// Reserves a block of order numbers. For example, with index 5 and three ids, addAndGet
		// returns 8 and the tasks get orders 7, 6 and 5 in list order.
		int currentOrder = executor.getIndex().addAndGet(imageIds.size());
		for (String imageId : imageIds) {
			executor.execute(new ImageDownloadRunnable(itemId, imageId, --currentOrder));
		}
	}

	private class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {

		private String imageId;
		private String itemId;
		private int order;

		public ImageDownloadRunnable(String itemId, String imageId, int order) {
			this.itemId = itemId;
			this.imageId = imageId;
			this.order = order;
		}

		@Override
		public void run() {
			// A missing entry means clean() or completion removed the item, so the task does
			// nothing.
			ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
			if (processArticle == null) {
				logger.w("Process imageId: " + imageId + " for itemId: " + itemId + " is canceled.");
				return;
			}
			String imageUrl = Utils.getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, itemId, 0, 0);
			try {
				File image = FileHelper.getImageCacheFile(context, imageUrl);
				// A cached file is used without touching the network; with networking off, a
				// missing file is skipped and the page keeps its src.
				if (!image.exists()) {
					if (!allowNetwork) {
						return;
					}
					// No connect timeout, and a read timeout of 10000 ms.
					FileHelper.copyToFile(httpHelper.open(new URL(imageUrl)), image, 0, 10000);
				}
				processArticle.getPage().replaceImageSrc(imageId, image.getAbsolutePath());
			}
			catch (IOException e) {
				// On failure the image src is replaced with an empty string.
				processArticle.getPage().replaceImageSrc(imageId, "");
				logger.e("Fail to update article content when replacing image url: " + imageUrl + " for itemId: " + itemId, e);
			}
			finally {
				// Runs after success, failure or skip, so every task clears its own id and the
				// last one removes the item.
				synchronized (itemIdToProcessArticle) {
					if (!itemIdToProcessArticle.containsKey(itemId)) {
						logger.w("Process images for itemId: " + itemId + " is already finished.");
					}
					else {
						processArticle.getImageIds().remove(imageId);
						if (itemIdToProcessArticle.get(itemId).getImageIds().isEmpty()) {
							itemIdToProcessArticle.remove(itemId);
							logger.d("Removed itemId: " + itemId + " from itemIdToProcessArticle, current size: "
									+ itemIdToProcessArticle.size() + ". Relative title: " + processArticle.getPage().getTitle());
						}
					}
				}
			}
		}

		@Override
		public int compareTo(ImageDownloadRunnable another) {
			// A larger order ranks before a smaller one, so within a batch earlier ids come first,
			// and a newer batch ranks ahead of older ones.
			return another.order - order;
		}

		
	}

}
