/*
 * Builds the header shown above a discussion thread's comments. The constructor inflates a layout
 * and caches its child views, display fills them from a MobileDiscussThread, and updateHeaderView
 * shows or hides the empty-comments notice and collapses or restores the whole header. display
 * must come after construction, and its image sizing uses the screenWidth given to the
 * constructor.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.domain.mobile.MobileImage;

import org.apache.commons.lang.StringUtils;

public class DuscussThreadCommentHeader extends RelativeLayout {
	
	/**
	 * Last image URL computed by display; it keeps its old value when a thread has no image.
	 */
	private String imageUrl;
	
	private RelativeLayout threadDetailHeader;
	private TextView threadTitle;
	private TextView ownerScreenName;
	private TextView displayTime;
	private TextView content;
	private ImageView avatar;
	private ImageView discussImage;
	private TextView discussCommentEmpty;
	/**
	 * The same params object the inflated header was added with, so updateHeaderView can change
	 * its height in place.
	 */
	private LayoutParams lp;
	
    private int screenWidth;
    
	public DuscussThreadCommentHeader(Context context,int screenWidth) {
		super(context);
		this.screenWidth = screenWidth;
		threadDetailHeader = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.discuss_thread_comment_header, null);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		this.addView(threadDetailHeader,lp);
		threadTitle = (TextView)threadDetailHeader.findViewById(R.id.thread_title);
		ownerScreenName = (TextView)threadDetailHeader.findViewById(R.id.owner_screen_name);
		displayTime = (TextView)threadDetailHeader.findViewById(R.id.display_time);
		content = (TextView)threadDetailHeader.findViewById(R.id.content);
		avatar = (ImageView)threadDetailHeader.findViewById(R.id.owner_avatar);
		discussImage = (ImageView)threadDetailHeader.findViewById(R.id.image);
        discussCommentEmpty = (TextView)threadDetailHeader.findViewById(R.id.discuss_comment_empty);
	}

	public void display(MobileDiscussThread discussThread,
			ImageLoader imageLoader,ImageDisplayPolicy imageDisplayPolicy) {
		threadTitle.setText(discussThread.getTitle());
		String screenName = discussThread.getUser().getScreenName();
		ownerScreenName.setText(screenName);
		ownerScreenName.setTag(screenName);
		avatar.setTag(screenName);
		displayTime.setText(Utils.calcDisplayTime(discussThread.getCreationTime()));
		String threadContent = discussThread.getContent();
		// StringUtils.isEmpty is true for both null and an empty string, so either one hides the
		// content view entirely.
		Utils.setViewText(content, threadContent, StringUtils.isEmpty(threadContent) ? View.GONE : View.VISIBLE);
		imageLoader.displayRoundAvatarByName(discussThread.getUser().getImageName(),avatar);
		MobileImage image = discussThread.getImage();
        if (image != null) {
        	String imageId = image.getId();
        	imageUrl = Utils.getMaxWidthImageUrl(imageId,screenWidth);
        	// scale the image height to the available width, keeping its aspect ratio
        	discussImage.getLayoutParams().height = image.getHeight()* (screenWidth - discussImage.getResources().getDimensionPixelSize(R.dimen.discuss_thread_comment_header_margin)*2) /image.getWidth();
        	imageDisplayPolicy.updateImage(imageLoader,discussImage,imageUrl);
        	discussImage.setTag(imageId);
        }
		
	}

	public void updateHeaderView(boolean headerVisible,boolean discussCommentEmtyVisible) {
		discussCommentEmpty.setVisibility(discussCommentEmtyVisible? View.VISIBLE : View.GONE);
		// A height of 0 collapses the header but leaves it attached, and WRAP_CONTENT restores its
		// natural size. requestLayout is needed because lp is changed in place rather than set
		// again.
		lp.height = headerVisible? LayoutParams.WRAP_CONTENT : 0;
		this.requestLayout();
		
	}
	
}
