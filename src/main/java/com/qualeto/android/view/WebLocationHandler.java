/*
 * Turns actions from an article page into activity starts, background tasks and image downloads.
 * The constructor keeps the page and injects the image download service through RoboGuice. Each
 * handler creates its link and image tasks the first time they are needed and then reuses them.
 * The stored activity and article feed every action. Actions that start activities run on the
 * stored activity, and loadImage ties the download to the page.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserListActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.task.LoadArticleImagesTask;
import com.qualeto.android.controller.task.ShowLinkContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import roboguice.RoboGuice;

/**
 * Handles link and image actions from an article page. setActivity and setArticleInfo must be
 * called before the actions; reset clears both, and the tasks made for the old activity.
 */
public class WebLocationHandler {
	private BaseArticleActivity activity;
	private ArticleInfo articleInfo;
	@Inject
	private ImageDownloadService imageDownloadService;
	private ArticlePage page;
	private ShowLinkContentTask showLinkContentTask;
	private LoadArticleImagesTask loadArticleImagesTask;

	public WebLocationHandler(Context context, ArticlePage page) {
		this.page = page;
		RoboGuice.injectMembers(context, this);
	}

	public void showImageInGallery(String imageId) {
		// The task is bound to the activity current at creation, and is reused until reset clears
		// it.
		if (loadArticleImagesTask == null) {
			loadArticleImagesTask = new LoadArticleImagesTask(activity);
		}
		loadArticleImagesTask.execute(articleInfo, imageId);
	}

	public void clickOnInternalLink(String uuid) {
		// Like the image task, it is created once per activity and cleared only by reset.
		if (showLinkContentTask == null) {
			showLinkContentTask = new ShowLinkContentTask(activity);
		}
		showLinkContentTask.execute(uuid);
	}

	public void clickOnExternalLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The intent is started only if an activity can handle it. Otherwise a toast reports that
		// no browser is installed.
		if (Utils.isIntentAvailable(activity, intent)) {
			activity.startActivity(intent);
		} else {
			ContextToast.show(activity, R.string.no_browser_installed, Toast.LENGTH_SHORT);
		}
	}
	
	public void clickOnSourceLink(String url){
		BaseWebViewActivity.startFrom(activity, url,
				activity.getString(R.string.source_link));
	}
	
	public void clickOnUsersLikeIt() {
		BaseUserListActivity.startFrom(activity, articleInfo.getItemId(),
				UserListIdType.ITEM_ID);
	}

	public void clickOnCollectionFolder(String folderName, String uuid) {
		Bundle bundle = new Bundle();
		bundle.putString("folderName", folderName);
		bundle.putString("sn", uuid);
		Utils.startActivity(activity, R.string.uri_collection_component, bundle);
	}

	public void clickOnSubscriptionPreview(String id, String name) {
		Bundle bundle = new Bundle();
		// The subscription is built from only the id and name, with its other two fields null and
		// the info flag false.
		MobileSubscriptionInfo mobileSubscriptionInfo = new MobileSubscriptionInfo(
				new MobileSubscription(id, name, null, null), false);
		bundle.putSerializable("mobileSubscriptionInfo",
				mobileSubscriptionInfo);
		Utils.startActivity(activity,
				R.string.uri_subscription_preview_component, bundle);
	}

	public void clickOnRelatedItem(String itemId) {
		// This local variable shadows the field, so the handler's current article is not changed.
		ArticleInfo articleInfo = new ArticleInfo(itemId, null);
		Intent intent = BaseArticleActivity.createDefaultIntent(activity,
				articleInfo);
		activity.startActivity(intent);
	}

	public void loadImage(String jid) {
		// The page is passed with the item id and image id, so the download is tied to the article
		// shown in it.
		imageDownloadService.submit(articleInfo.getItemId(), jid, page);
	}

	public void setActivity(BaseArticleActivity activity) {
		this.activity = activity;
	}

	public void setArticleInfo(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
	}

	/**
	 * Clearing the tasks makes the next action create new ones bound to the next activity.
	 */
	public void reset() {
		this.activity = null;
		this.articleInfo = null;
		this.showLinkContentTask = null;
		this.loadArticleImagesTask = null;
	}
}
