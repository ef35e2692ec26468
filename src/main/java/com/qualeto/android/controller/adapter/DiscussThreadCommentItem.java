/*
 * Binds one discussion comment entry onto a recycled row view. The constructor looks up the child
 * views once and keeps two pixel widths, and display then fills those views for each entry the row
 * is reused for. display shows the author, text and image, picks the operation icon by comparing
 * the author with the logged-in user, and shows or hides the quoted reply block. It stores the
 * author's screen name, the entry itself and image ids as view tags.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileDiscussComment;
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;
import com.qualeto.model.domain.mobile.MobileImage;
import com.qualeto.model.domain.mobile.MobileUser;

import org.apache.commons.lang.StringUtils;

public class DiscussThreadCommentItem {

    private TextView comment;

    private SectionClickableTextView repliedContent;

    private LinearLayout repliedLayout;

    private TextView screenName;

    private TextView displayTime;

    private ImageView threadImage;

    private ImageView repliedImage;

    private ImageView avatar;

    private ImageView commentOperation;

    private String loginUserScreenName;

    private int imageLayoutWidth;

    private int repledImageLayoutWidth;

    /**
     * Must be given a view inflated from the comment row layout, since every lookup casts to a
     * fixed widget type. The two widths are used only to turn an image's aspect ratio into a row
     * height.
     */
    public DiscussThreadCommentItem(View convertView, String loginUserScreenName,
                                    int imageLayoutWidth,int repledImageLayoutWidth) {
        this.loginUserScreenName = loginUserScreenName;
        this.imageLayoutWidth = imageLayoutWidth;
        this.repledImageLayoutWidth = repledImageLayoutWidth;

        comment = (TextView) convertView.findViewById(R.id.comment_content);
        repliedContent = (SectionClickableTextView) convertView.findViewById(R.id.replied_content);
        repliedLayout = (LinearLayout)convertView.findViewById(R.id.replied_layout);
        screenName = (TextView) convertView.findViewById(R.id.screen_name);
        displayTime = (TextView) convertView.findViewById(R.id.display_time);
        threadImage = (ImageView) convertView.findViewById(R.id.image);
        repliedImage = (ImageView) convertView.findViewById(R.id.replied_image);
        avatar = (ImageView) convertView.findViewById(R.id.avatar);
        commentOperation = (ImageView) convertView.findViewById(R.id.comment_operation);
    }

    /**
     * The row is recycled, so each call must overwrite every view it touches. Otherwise text,
     * visibility or icons from the previous entry would stay on screen.
     */
    public void display(ImageLoader imageLoader, MobileDiscussCommentEntry discussCommentEntry,
                        ImageDisplayPolicy displayPolicy,int screenWidth) {
        MobileUser user = discussCommentEntry.getComment().getUser();
        imageLoader.displayRoundAvatarByName(user.getImageName(), avatar);
        String commentUserScreenName = user.getScreenName();
        screenName.setText(commentUserScreenName);
        screenName.setTag(commentUserScreenName);
        avatar.setTag(commentUserScreenName);

        String commentContent = discussCommentEntry.getComment().getContent();
        comment.setText(commentContent);
        // Hidden for both null and empty content, so a comment with only an image has no blank
        // text line.
        comment.setVisibility(StringUtils.isEmpty(commentContent) ? View.GONE : View.VISIBLE);

        MobileImage commentImage = discussCommentEntry.getComment().getImage();
        // A null URL is passed when the comment has no image. The URL asks for a width derived
        // from the screen width, not from the row width.
        displayPolicy.updateImage(
                imageLoader,
                threadImage,
                commentImage == null ? null : Utils.getMaxWidthImageUrl(commentImage.getId(),
                        Utils.getBigThumbnailWidth(screenWidth)));
        if (commentImage != null) {
            threadImage.setTag(commentImage.getId());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) threadImage
                    .getLayoutParams();
            // Height keeps the image's aspect ratio at the row width. Multiplying before the
            // integer division keeps precision: for a 600 px row and an 800x400 image, 600*400/800
            // = 300.
            lp.height = imageLayoutWidth *
                    commentImage.getHeight() / commentImage.getWidth();
        }
        // StringUtils.equals is null-safe. The delete icon is chosen only when the logged-in name
        // matches the author's name, or when both are null.
        commentOperation
                .setImageResource(StringUtils.equals(loginUserScreenName, commentUserScreenName) ?
                        R.drawable.ic_delete_discuss_comment :
                        R.drawable.ic_discuss_thread_comment);
        // The whole entry is kept on the icon so the entry is available from that view.
        commentOperation.setTag(discussCommentEntry);

        MobileDiscussComment replyComment = discussCommentEntry.getRepliedComment();
        if ( replyComment != null ) {
            repliedLayout.setVisibility(View.VISIBLE);
            // A deleted reply shows a fixed placeholder string and no image, even if the reply
            // still carries content.
            if ( replyComment.isDeleted() ) {
                repliedContent.setText(R.string.discuss_comment_deleted);
                repliedImage.setVisibility(View.GONE);

            } else {
                // Cleared first because the lines below append. Without this, text from earlier
                // bindings of this recycled row would pile up.
                repliedContent.setText("");
                // The replier's name is a clickable span whose intent opens the user component for
                // that screen name. The reply content is appended after it as plain text.
                repliedContent.append(replyComment.getUser().getScreenName()+" : ",
                        new SectionClickableTextView.SectionClickableSpan(
                                repliedContent.getContext(),
                                R.color.highlight_clickable,
                                Utils.createIntent(repliedContent.getContext(),R.string.uri_user_component,UserActivity.createBundle(replyComment.getUser().getScreenName()))));
                repliedContent.append(replyComment.getContent());

                MobileImage image = replyComment.getImage();

                displayPolicy.updateImage(imageLoader, repliedImage, image == null ? null : Utils.getMaxWidthImageUrl(image.getId(),Utils.getBigThumbnailWidth(screenWidth)));

                if ( image != null ) {
                    repliedImage.setTag(image.getId());
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) repliedImage.getLayoutParams();
                    // Same aspect-ratio sizing as the main image, but at the narrower reply width.
                    lp.height = repledImageLayoutWidth * image.getHeight() / image.getWidth();
                }

            }
        } else {
            repliedLayout.setVisibility(View.GONE);
        }

        // Uses the comment's creation time, not the reply's.
        displayTime.setText(Utils.calcDisplayTime(discussCommentEntry.getComment()
                .getCreationTime()));
    }
}
