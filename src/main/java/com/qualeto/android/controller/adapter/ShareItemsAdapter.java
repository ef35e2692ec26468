/*
 * Feeds a list widget with share targets: each ShareItemResource becomes one row whose TextView
 * shows its title with its icon drawn above it, colored for night or day by the mode given to
 * setThemeMode. getView inflates share_item only when no recycled view is passed in, then binds it
 * through display, so every row is fully rebound each time.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.ThemeMode;

import java.util.List;

public class ShareItemsAdapter extends BaseAdapter {

	private LayoutInflater factory;
	private List<ShareItemResource> shareItems;
	private ThemeMode themeMode;
	
	public ShareItemsAdapter(Context context, List<ShareItemResource> shareItems) {
		factory = LayoutInflater.from(context);
		this.shareItems = shareItems;
	}
	
	@Override
	public int getCount() {
		return shareItems.size();
	}

	@Override
	public ShareItemResource getItem(int position) {
		return shareItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated root is cast straight to TextView below, so share_item must be a single
			// TextView.
			convertView = factory.inflate(R.layout.share_item, parent, false);
		}
		ShareItemResource shareItemRes = getItem(position);
		display((TextView) convertView, shareItemRes.getIconResId(), shareItemRes.getTitleResId());
		return convertView;
	}
	
	public void setThemeMode(ThemeMode themeMode) {
		this.themeMode = themeMode;
	}
	
	private void display(TextView textView, int iconResId, int textResId) {
		textView.setText(textResId);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        // The title resource id is stored as the tag, the only per-item value kept on the view.
        textView.setTag(textResId);
        Resources res = textView.getResources();
        // A null mode, the state before setThemeMode is called, takes the day branch.
        if (themeMode == ThemeMode.NIGHT) {
        	textView.setTextColor(res.getColor(R.color.color_12));
        	textView.setBackgroundResource(R.drawable.share_item_bg_night);
        } else {
        	textView.setTextColor(res.getColor(R.color.share_item_name));
        	textView.setBackgroundResource(R.drawable.share_item_bg);
        }
	}
}
