/*
 * Holds the views of one article row and fills them from a reader entry: title, source site, time,
 * like and comment counts, a thumbnail and an optional recommendation reason. display stores the
 * read flag as a tag on the row view and ends by calling updateSkins. updateSkins reapplies the
 * theme and reads that tag to choose read or unread text colours. updateResources sets the themed
 * backgrounds and recolours the text by read state as well.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

public class ArticleItem extends SkinViewHolder {
	private TextView title;
	private TextView webSiteName;
	private TextView displayTime;
	private TextView itemNumLikes;
	private TextView numComments;
	private ImageView contentThumbnail;

	private ArticleItemReason articleItemReason;
	private LinearLayout contentLayout;
	
	public ArticleItem(View convertView) {
		super(convertView);
		title = (TextView) convertView.findViewById(R.id.title);
		webSiteName = (TextView) convertView.findViewById(R.id.web_site_name);
		displayTime = (TextView) convertView.findViewById(R.id.display_time);
		itemNumLikes = (TextView) convertView.findViewById(R.id.item_num_likes);
		numComments = (TextView) convertView.findViewById(R.id.num_comments);
		contentThumbnail = (ImageView) convertView
				.findViewById(R.id.content_thumbnail);
		contentLayout = (LinearLayout)convertView.findViewById(R.id.content_layout);
	}
	
	public void display(ImageLoader imageLoader, MobileReaderItemEntry entry,
			int position, ImageDisplayPolicy imageDisplayPolicy,
			boolean hideSourceSite, boolean hideDisplayTime, boolean isRead) {
		// Stored as a tag so updateReadStatus can read it later; it must be set before any skin
		// update runs, because that code unboxes the tag.
		convertView.setTag(R.id.reader_item_read_tag,Boolean.valueOf(isRead));
		MobileItem item = entry.getItem();
		title.setText(item.getMetadata());

		Utils.setViewText(webSiteName, entry.getWebsiteName(),
				hideSourceSite ? View.GONE : View.VISIBLE);
		Utils.setViewText(displayTime,
				Utils.calcDisplayTime(entry.getDisplayTime()),
				hideDisplayTime ? View.GONE : View.VISIBLE);

		// Named and anonymous likes are summed, so 3 named plus 2 anonymous shows 5. The comment
		// count likewise adds app comments and Weibo comments.
		Utils.setViewNum(itemNumLikes, entry.getNumUsersLikeIt()
				+ entry.getNumUsersWithoutNameLikeIt());
		Utils.setViewNum(numComments, entry.getNumUsersCommentIt()
				+ entry.getNumWeiboCommentIt());

		displayImage(imageLoader, entry, imageDisplayPolicy);
		
		// The reason view is inflated on the first entry that has a reason, and the same holder is
		// reused after that. A later entry without a reason passes null, which hides it.
		if (entry.getReason() != null && articleItemReason == null) {
			articleItemReason = new ArticleItemReason(contentLayout);
		}
		if (articleItemReason != null) {
			articleItemReason.display(imageLoader, entry.getReason());
		}
		
		// The row position is kept on the content layout's tag so code reading that view can map
		// it back to its entry.
		contentLayout.setTag(Integer.valueOf(position));
		
		updateSkins(imageLoader.themeMode());
	}
	
	protected void displayImage(ImageLoader imageLoader, MobileReaderItemEntry entry,
			ImageDisplayPolicy imageDisplayPolicy) {
		String imageId = null;
		// Only the first big image id is used, turned into a thumbnail URL; with no ids the policy
		// receives null.
		if (!entry.getObBigImageIds().isEmpty()) {
			imageId = Utils.getItemImageUrl(entry.getObBigImageIds().get(0),
					ImageOperator.THUMBNAIL_ITEM, entry.getItem().getId(),0,0);
		}
		imageDisplayPolicy.updateImage(imageLoader,contentThumbnail, imageId);	
	}

	public ImageView getContentThumbnail() {
		return contentThumbnail;
	}	
	
	@Override
	public void updateSkins(ThemeMode themeMode) {
		// The read colours change with every display, not only with the theme.
		super.updateSkins(themeMode);
		updateReadStatus(themeMode);
	}

	private void updateReadStatus(ThemeMode themeMode) {
		// Read rows use the shared read colours in both themes. Unread rows use one colour pair
		// for the title and another for the site, time and counters.
		boolean isRead = (Boolean)convertView.getTag(R.id.reader_item_read_tag);
		SkinUtil.updateTextColor(title,isRead?R.color.reader_item_content_read:R.color.color_7,isRead?R.color.reader_item_content_read_night:R.color.color_4,themeMode);
		SkinUtil.updateTextColor(webSiteName,isRead?R.color.reader_item_content_read:R.color.color_8,isRead?R.color.reader_item_content_read_night:R.color.color_9,themeMode);
		SkinUtil.updateTextColor(displayTime,isRead?R.color.reader_item_content_read:R.color.color_8,isRead?R.color.reader_item_content_read_night:R.color.color_9,themeMode);
		SkinUtil.updateTextColor(itemNumLikes,isRead?R.color.reader_item_content_read:R.color.color_8,isRead?R.color.reader_item_content_read_night:R.color.color_9,themeMode);
		SkinUtil.updateTextColor(numComments,isRead?R.color.reader_item_content_read:R.color.color_8,isRead?R.color.reader_item_content_read_night:R.color.color_9,themeMode);
	}

	@Override
	protected void updateResources(ThemeMode themeMode) {
		SkinUtil.updateViewBackgroundResource(contentLayout,R.drawable.round_corner_item_single_bg,R.drawable.round_corner_item_single_bg_night,themeMode);
		SkinUtil.updateViewBackgroundResource(itemNumLikes,R.drawable.ic_unliked,R.drawable.ic_unliked_night,themeMode);
		SkinUtil.updateViewBackgroundResource(numComments,R.drawable.ic_comment,R.drawable.ic_comment_night,themeMode);
		updateReadStatus(themeMode);
	}
}
