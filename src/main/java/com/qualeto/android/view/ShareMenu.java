/*
 * Shows a popup menu of share targets taken from the share_to_app array. show(ArticleInfo) stores
 * the article before opening the menu, and the clicked position picks a target. Positions 0 and 1
 * open the share activity for SINA or QQ. Position 2 reads the saved article file and sends its
 * text through a send intent.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseShareActivity;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.io.IOException;

public class ShareMenu extends ListPopupMenu<String> {
	private Context context;
	private FileHelper fileHelper;

	private ArticleInfo articleInfo;

	public ShareMenu(Context context, FileHelper fileHelper) {
		// The menu always uses the day theme.
		super(context, ThemeMode.DAY);
		this.context = context;
		this.fileHelper = fileHelper;
	}

	@Override
	protected PopupMenuAdapter<String> createAdapter(Context context) {
		return new ListPopupMenuAdapter(context, R.array.share_to_app);
	}

	@Override
	protected void onMenuItemClicked(View view, int position) {
		// Positions must follow the order of R.array.share_to_app, and any other position does
		// nothing.
		switch (position) {
		case 0:			
			// The context must be an Activity or this cast throws ClassCastException.
			BaseShareActivity.startFrom((Activity) context,
					MobileSocialConnectApp.SINA, articleInfo.getItemId());
			break;
		case 1:
			BaseShareActivity.startFrom((Activity) context,
					MobileSocialConnectApp.QQ, articleInfo.getItemId());
			break;
		case 2:
			String content;
			try {
				content = fileHelper.readAsString(FileHelper.filePath(
						context.getString(R.string.path_article_filename),
						articleInfo.getItemId()), false);

			} catch (IOException e) {
				// If the saved article cannot be read, a toast is shown and nothing is sent.
				ContextToast.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
				break;
			}
			Utils.startActionSend(getContext(), articleInfo.getItemId(),
					articleInfo.getTitle(), Utils.createShareContent(280,
							content, articleInfo));
			break;
		}
	}

	/**
	 * The article must be set before any click, because onMenuItemClicked reads the stored
	 * articleInfo.
	 */
	public void show(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
		show();
	}
}
