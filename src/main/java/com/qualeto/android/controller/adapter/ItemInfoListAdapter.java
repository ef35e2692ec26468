package com.qualeto.android.controller.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.LinkedHashSet;

/**
 * Rows of a channel's article list, one ArticleItem per entry of the reader module. Entries whose
 * item id is among the read ids are shown greyed.
 */
public class ItemInfoListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private MobileReaderModule readerModule;
	private LinkedHashSet<String> readItemIds;
	private ImageDisplayPolicy imageDisplayPolicy;
	private boolean hideSourceSite;
	private boolean hideDisplayTime;

	public ItemInfoListAdapter(Activity activity, ImageLoader imageLoader) {
		this.inflater = LayoutInflater.from(activity);
		this.imageLoader = imageLoader;
		// Empty defaults let the list be counted and drawn before any data arrives.
		this.readerModule = new MobileReaderModule();
		this.readItemIds = new LinkedHashSet<String>();
		this.imageDisplayPolicy = ImageDisplayPolicy.SHOW;
	}

	@Override
	public int getCount() {
		return readerModule.getItemEntries().size();
	}

	@Override
	public MobileReaderItemEntry getItem(int position) {
		return readerModule.getItemEntries().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleItem articleItem;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.article_item, parent, false);
			articleItem = new ArticleItem(convertView);
			convertView.setTag(articleItem);
		} else {
			// Recycled rows reuse the ArticleItem kept in the tag.
			articleItem = (ArticleItem) convertView.getTag();
		}
		MobileReaderItemEntry entry = getItem(position);
		articleItem.display(imageLoader, entry, position, imageDisplayPolicy, hideSourceSite, hideDisplayTime,
				readItemIds.contains(entry.getItem().getId()));
		return convertView;
	}

	/**
	 * The module whose entries are listed. Its entry list is the adapter's data itself, so whoever
	 * changes it must notify the adapter afterwards.
	 */
	public MobileReaderModule getReaderModule() {
		return readerModule;
	}

	/**
	 * Replaces the listed module; the caller notifies the list once it is done with the module.
	 */
	public void setReaderModule(MobileReaderModule readerModule) {
		// Null becomes an empty module, so getCount never meets a null module; unlike
		// setReadItemIds, nothing is notified here.
		this.readerModule = readerModule == null ? new MobileReaderModule() : readerModule;
	}

	/**
	 * The channel's set of read ids; it is kept, not copied, so ids added here are saved with it.
	 */
	public void setReadItemIds(LinkedHashSet<String> readItemIds) {
		// Notifies at once, so read marks change without a data reload.
		this.readItemIds = readItemIds == null ? new LinkedHashSet<String>() : readItemIds;
		notifyDataSetChanged();
	}

	public void addReadItemId(String itemId) {
		// add returns false for a known id, so null and duplicate ids cause no redraw.
		if (itemId != null && readItemIds.add(itemId)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * These setters don't notify; the value shows on the next redraw.
	 */
	public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
		this.imageDisplayPolicy = imageDisplayPolicy;
	}

	public void setHideSourceSite(boolean hideSourceSite) {
		this.hideSourceSite = hideSourceSite;
	}

	public void setHideDisplayTime(boolean hideDisplayTime) {
		this.hideDisplayTime = hideDisplayTime;
	}
}
