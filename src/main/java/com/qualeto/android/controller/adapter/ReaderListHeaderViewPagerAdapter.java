/*
 * Feeds a header ViewPager one ImageView page per reader entry. It loads the entry's first big
 * image when the user's preference and the network allow, and shows a placeholder otherwise. Each
 * page forwards its clicks to the pager, and every page uses the same indicator icon.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.IconPagerAdapter;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.ArrayList;
import java.util.List;

public class ReaderListHeaderViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private PreferencesHelper prefHelper;
	private NetworkHelper networkHelper;
	private List<MobileReaderItemEntry> itemEntries;

	public ReaderListHeaderViewPagerAdapter(Context context, ImageLoader imageLoader,
			PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.prefHelper = prefHelper;
		this.networkHelper = networkHelper;
		itemEntries = new ArrayList<MobileReaderItemEntry>();
	}

	public MobileReaderItemEntry getItemEntry(int position) {
		return itemEntries.get(position);
	}

	/**
	 * Neither addItem nor clear notifies, so callers must call notifyDataSetChanged afterwards for
	 * the pager to pick up the new count.
	 */
	public void addItem(MobileReaderItemEntry info) {
		this.itemEntries.add(info);
	}

	@Override
	public int getCount() {
		return itemEntries.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so comparing the view with that
		// key is enough.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView image = (ImageView) View.inflate(context, R.layout.reader_list_header_image, null);
		// An entry must have at least one big image id, since the first one is used to build the
		// URL.
		if (Utils.shouldAutoLoadImage(prefHelper, networkHelper)) {
			String url = Utils
					.getItemImageUrl(getItemEntry(position).getObBigImageIds().get(0),
							ImageOperator.THUMBNAIL_MAX_WIDTH, getItemEntry(position).getItem().getId(),
							320, 0);
			imageLoader.displayImage(url, image, null, R.drawable.default_item_picture);
		} else {
			image.setImageResource(R.drawable.default_item_picture);
		}
		container.addView(image);
		// The pager itself never sees a tap (its pages take the touch), so a page passes it on to
		// the pager's OnClickListener.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.performClick();
			}
		});
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added for this page.
		container.removeView((ImageView) object);
	}

	public void clear() {
		itemEntries.clear();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
		// so a cleared and refilled list shows fresh pages.
		return POSITION_NONE;
	}

	/**
	 * Returns the live list, so changes made through it need the same notifyDataSetChanged call as
	 * addItem.
	 */
	public List<MobileReaderItemEntry> getItemInfos() {
		return itemEntries;
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.ic_circle_indicator;
	}

}
