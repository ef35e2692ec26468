/*
 * Binds one discussion thread summary onto a recycled list row. The row shows the owner's avatar
 * and name, the title, the unread count, an image cropped to a fixed aspect ratio, the content
 * text, and a line with the comment count and time. The constructor fixes the image view's size
 * once per row. display fills the rest for each thread and keeps the thread info in the
 * container's tag. A small cached Spanned supplies the inline comment icon.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussThread;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;
import com.qualeto.model.domain.mobile.MobileImage;
import com.qualeto.model.domain.mobile.MobileUser;

import org.apache.commons.lang.StringUtils;

public class DiscussThreadItem {

    private Spanned iconSpanned;

    private TextView threadTitle;

    private TextView unreadNotificationCount;

    private TextView screenName;

    private TextView description;

    private TextView threadContent;

    private ImageView threadImage;

    private ImageView avatar;

    private RelativeLayout container;

    /**
     * The width and height are applied directly to the image view's layout params, so every thread
     * image in this row takes that box regardless of the source image.
     */
    public DiscussThreadItem(View convertView, int imageLayoutWidth, int imageLayoutHeight) {
        threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
        unreadNotificationCount = (TextView) convertView
                .findViewById(R.id.unread_notification_count);
        screenName = (TextView) convertView.findViewById(R.id.screen_name);
        description = (TextView) convertView.findViewById(R.id.description);
        threadContent = (TextView) convertView.findViewById(R.id.thread_content);
        threadImage = (ImageView) convertView.findViewById(R.id.thread_image);
        avatar = (ImageView) convertView.findViewById(R.id.avatar);
        container = (RelativeLayout) convertView.findViewById(R.id.container);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) threadImage
                .getLayoutParams();
        lp.width = imageLayoutWidth;
        lp.height = imageLayoutHeight;
    }

    /**
     * The result is cached on the first call. Later calls return that same icon whatever resId
     * they pass, so the cache assumes one icon per item.
     */
    private Spanned getIconSpanned(int resId) {
        if (iconSpanned == null) {
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String s) {
                    // The img src is the resource id written as a decimal string below, so parsing
                    // it yields the drawable id back.
                    int id = Integer.parseInt(s);
                    Drawable d = avatar.getResources().getDrawable(
                            id);
                    // Bounds must be set: an ImageSpan drawable with empty bounds takes no space
                    // and draws nothing.
                    d.setBounds(0, 0, d.getIntrinsicWidth(),
                            d.getIntrinsicHeight());
                    return d;
                }
            };
            iconSpanned = Html.fromHtml(
                    "<img src=\"" + resId + "\">",
                    imageGetter, null);
        }
        return iconSpanned;
    }

    public void display(ImageLoader imageLoader, MobileDiscussThreadInfo discussThreadInfo,
            ImageDisplayPolicy displayPolicy,int screenWidth) {
        MobileUser owner = discussThreadInfo.getThread().getUser();
        imageLoader.displayRoundAvatarByName(owner.getImageName(), avatar);
        screenName.setText(owner.getScreenName());

        MobileDiscussThread thread = discussThreadInfo.getThread();
        threadTitle.setText(thread.getTitle());

        // The unread count is a long and is cast to int for display.
        Utils.setViewNum(unreadNotificationCount, (int) discussThreadInfo.getNumUnreadComments());

        MobileImage mobileImage = thread.getImage();
        int imageWidth = Utils.getBigThumbnailWidth(screenWidth);
        // Thread images always use ImageDisplayPolicy.SHOW; the policy passed in is not used in
        // this method.
        ImageDisplayPolicy.SHOW.updateImage(
                imageLoader,
                threadImage,
                mobileImage == null ? null : Utils.getItemImageUrl(mobileImage.getId(),
                        ImageOperator.THUMBNAIL_CROP, null, imageWidth,
                        (int) (imageWidth / AppConstants.DISCUSS_THREAD_IMAGE_ASPECT_RATIO)));

        String content = thread.getContent();
        threadContent.setText(content);
        // Hidden for both null and empty content.
        threadContent.setVisibility(StringUtils.isEmpty(content) ? View.GONE : View.VISIBLE);

        long numComments = discussThreadInfo.getThread().getNumComments();

        // With comments, the line reads as the count, a space, the comment icon, two spaces and
        // then the time. With zero comments, only the time of the last comment is shown.
        if (numComments != 0) {
            description.setText(String.valueOf(numComments));
            description.append(" ");
            description.append(getIconSpanned(R.drawable.discuss_ic_comment));
            description.append("  ");
            description.append(Utils.calcDisplayTime(thread.getLastCommentTime()));
        } else {
            description.setText(Utils.calcDisplayTime(thread.getLastCommentTime()));
        }

        // The full thread info is kept on the container for whatever reads the clicked row.
        container.setTag(discussThreadInfo);
    }
}
