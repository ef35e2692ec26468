/*
 * Shows comments as chat bubbles that alternate sides, with the avatar on the left at even
 * positions and on the right at odd ones. Each bind picks the bubble background from two facts:
 * whether ImageLoader reports day mode, and whether the comment's author equals the logged-in
 * user. It then fills name, time, content and like count through TextUtil and reapplies the skin.
 * Rows are recycled through a CommentDialogItemHolder stored as the view's tag.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;

import roboguice.RoboGuice;

public class CommentDialogAdapter extends ArrayAdapter<MobileCommentDetail> {

    /**
     * Compared with equals against each comment's author to choose the "mine" bubble drawables.
     */
    private MobileUser loginUser;
    private LayoutInflater mInflater;

    private ImageLoader imageLoader;
    /**
     * Pixel gap kept on the side opposite the avatar, read once from the
     * comment_dialog_item_end_margin dimension.
     */
    private int itemEndMargin;

    public CommentDialogAdapter(Context context, ArrayList<MobileCommentDetail> dialogs, MobileUser loginUser) {
        // Resource id 0 is passed because getView inflates dialog_list_item itself rather than
        // letting ArrayAdapter inflate a resource.
        super(context, 0, dialogs);

        mInflater = LayoutInflater.from(context);
        // The ImageLoader is taken from the RoboGuice injector for this context rather than passed
        // in by the caller.
        imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);

        itemEndMargin = context.getResources().getDimensionPixelOffset(R.dimen.comment_dialog_item_end_margin);

        this.loginUser = loginUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentDialogItemHolder vholder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_list_item, parent, false);
            vholder = new CommentDialogItemHolder(convertView);
            convertView.setTag(vholder);
        } else {
            vholder = (CommentDialogItemHolder) convertView.getTag();
        }

        MobileCommentDetail commentDetail = getItem(position);
        MobileUser user = commentDetail.getComment().getUser();
        String userScreenName = user.getScreenName();

        // Parity decides the side: position 4 takes the left branch, position 5 the right. Both
        // avatar layouts get an explicit visibility because a recycled view may last have been
        // bound at the opposite parity.
        if (position % 2 == 0) {
            vholder.avatarLayoutLeft.setVisibility(View.VISIBLE);
            vholder.avatarLayoutRight.setVisibility(View.GONE);
            vholder.avatarLayoutLeft.setTag(userScreenName);

            imageLoader.displayAvatar(commentDetail.getComment().getUser().getImageName(), vholder.avatarLeft);

            // Four left drawables cover day or night crossed with own or other comment. For
            // example, the logged-in user's comment at night uses dialog_mine_bg_left_night.
            if (imageLoader.isDayMode()) {
                vholder.contentContainer
                        .setBackgroundResource(commentDetail.getComment().getUser().equals(loginUser) ? R.drawable.dialog_mine_bg_left
                                : R.drawable.dialog_bg_left);
            } else {
                vholder.contentContainer
                        .setBackgroundResource(commentDetail.getComment().getUser().equals(loginUser) ? R.drawable.dialog_mine_bg_left_night
                                : R.drawable.dialog_bg_left_night);
            }

            // Margins are rewritten on every bind because recycled layout params may still carry
            // the other side's margin. A left-avatar row keeps itemEndMargin on its right edge.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vholder.contentContainer
                    .getLayoutParams();
            layoutParams.setMargins(0, 0, itemEndMargin, 0);

        } else {
            vholder.avatarLayoutRight.setVisibility(View.VISIBLE);
            vholder.avatarLayoutLeft.setVisibility(View.GONE);
            vholder.avatarLayoutRight.setTag(userScreenName);

            imageLoader.displayAvatar(commentDetail.getComment().getUser().getImageName(), vholder.avatarRight);

            if (imageLoader.isDayMode()) {
                vholder.contentContainer
                        .setBackgroundResource(commentDetail.getComment().getUser().equals(loginUser) ? R.drawable.dialog_mine_bg_right
                                : R.drawable.dialog_bg_right);
            } else {
                vholder.contentContainer
                        .setBackgroundResource(commentDetail.getComment().getUser().equals(loginUser) ? R.drawable.dialog_mine_bg_right_night
                                : R.drawable.dialog_bg_right_night);
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vholder.contentContainer
                    .getLayoutParams();
            // Mirror of the left case: the gap moves to the left edge when the avatar sits on the
            // right.
            layoutParams.setMargins(itemEndMargin, 0, 0, 0);
        }
        // A null screen name is shown as the anonymous_user string, while the tag keeps the raw
        // value, which may be null.
        vholder.screenName.setText(userScreenName == null ? getContext().getResources()
                .getString(R.string.anonymous_user) : userScreenName);
        vholder.screenName.setTag(userScreenName);
        vholder.createTime.setText(Utils.calcDisplayTime(commentDetail.getComment().getCommentTime()));
        TextUtil.setDialogCommentContent(vholder.comment, commentDetail.getComment().getContent());
        TextUtil.setNum(vholder.numLikes, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(),
                imageLoader.themeMode());

        // Attaches the whole MobileCommentDetail to the bubble so code reading this tag gets the
        // comment behind it.
        vholder.contentContainer.setTag(commentDetail);

        vholder.updateSkins(imageLoader.themeMode());

        return convertView;
    }

    /**
     * Caches the views of dialog_list_item. container is the row's root view itself, cast to
     * RelativeLayout, and updateResources pairs a day and a night resource for each skinned view.
     */
    private static final class CommentDialogItemHolder extends SkinViewHolder {
        FrameLayout avatarLayoutRight;
        FrameLayout avatarLayoutLeft;

        ImageView avatarLeft;
        ImageView avatarLeftBorder;
        ImageView avatarRight;
        ImageView avatarRightBorder;

        TextView screenName;
        TextView createTime;
        TextView numLikes;
        TextView comment;

        RelativeLayout container;
        RelativeLayout contentContainer;

        CommentDialogItemHolder(View view) {
            super(view);

            this.avatarLayoutRight = (FrameLayout) view.findViewById(R.id.avatar_layout_right);
            this.avatarRight = (ImageView) view.findViewById(R.id.avatar_right);
            this.avatarRightBorder = (ImageView) view.findViewById(R.id.avatar_border_right);

            this.avatarLayoutLeft = (FrameLayout) view.findViewById(R.id.avatar_layout_left);
            this.avatarLeft = (ImageView) view.findViewById(R.id.avatar_left);
            this.avatarLeftBorder = (ImageView) view.findViewById(R.id.avatar_border_left);

            this.screenName = (TextView) view.findViewById(R.id.screen_name);
            this.createTime = (TextView) view.findViewById(R.id.create_time);
            this.comment = (TextView) view.findViewById(R.id.comment);
            this.numLikes = (TextView) view.findViewById(R.id.num_likes);

            this.container = (RelativeLayout) view;
            this.contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
        }

        @Override
        protected void updateResources(ThemeMode themeMode) {
            SkinUtil.updateViewBackgroundResource(container, R.color.list_bg_color, R.color.color_6, themeMode);
            SkinUtil.updateViewBackgroundResource(avatarRightBorder, R.drawable.avatar_border,
                    R.drawable.avatar_border_night, themeMode);
            SkinUtil.updateViewBackgroundResource(avatarLeftBorder, R.drawable.avatar_border,
                    R.drawable.avatar_border_night, themeMode);
            SkinUtil.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(comment, R.color.color_14, R.color.color_4, themeMode);
            SkinUtil.updateTextColor(createTime, R.color.color_10, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(numLikes, R.color.color_8, R.color.color_9, themeMode);
        }
    }
}
