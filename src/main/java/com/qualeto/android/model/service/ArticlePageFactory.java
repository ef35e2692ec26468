package com.qualeto.android.model.service;

import android.app.Activity;
import android.view.LayoutInflater;

import com.qualeto.android.commons.R;
import com.qualeto.android.view.ArticlePage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one article page inflated ahead, so a tapped article can start loading before its screen
 * opens. The ready page is handed out until a screen shows it; an article opened from inside
 * another (a related article) then gets a fresh page. Pages are inflated on the UI thread with the
 * root activity, and destroyed once no screen shows them any more.
 */
public class ArticlePageFactory {

	private ActivityService activityService;
	/**
	 * The page get() hands out: fresh, or loaded for a screen that is about to show it.
	 */
	private ArticlePage readyPage;
	/**
	 * Pages that screens show, kept until reset() finds them removed from their screen.
	 */
	private final List<ArticlePage> usedPages = new ArrayList<ArticlePage>();

	public ArticlePageFactory(ActivityService activityService) {
		this.activityService = activityService;
	}

	/**
	 * Inflates the ready page now, if there is none, so the first article opens without waiting.
	 */
	public void prepare() {
		final Activity activity = activityService.getRootActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (readyPage == null) {
						readyPage = inflate(activity);
					}
				}
			});
		}
	}

	/**
	 * Must be called on the UI thread. The same page comes back until a screen adds it to its
	 * views.
	 */
	public ArticlePage get() {
		if (readyPage != null && readyPage.getParent() != null) {
			usedPages.add(readyPage);
			readyPage = null;
		}
		if (readyPage == null) {
			readyPage = inflate(activityService.getRootActivity());
		}
		return readyPage;
	}

	/**
	 * Called when an article screen has removed its page: destroys the pages no screen shows, and
	 * drops a ready page that was already loaded, so the next article starts on a fresh one.
	 */
	public void reset() {
		for (Iterator<ArticlePage> iter = usedPages.iterator(); iter.hasNext();) {
			ArticlePage page = iter.next();
			if (page.getParent() == null) {
				page.destroy();
				iter.remove();
			}
		}
		if (readyPage != null && readyPage.getParent() == null && readyPage.getItemId() != null) {
			readyPage.destroy();
			readyPage = null;
		}
	}

	/**
	 * Destroys every page, when the app's main screen goes away.
	 */
	public void destroy() {
		for (ArticlePage page : usedPages) {
			if (!page.isDestroyed()) {
				page.destroy();
			}
		}
		usedPages.clear();
		if (readyPage != null) {
			readyPage.destroy();
			readyPage = null;
		}
	}

	private ArticlePage inflate(Activity activity) {
		return (ArticlePage) LayoutInflater.from(activity).inflate(R.layout.article_page, null);
	}
}
