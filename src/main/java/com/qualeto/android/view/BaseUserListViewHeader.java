/*
 * Builds the profile header above a user list: avatar, name, description, activity counts, linked
 * social-account icons and one action button. The constructor inflates the layout and looks up the
 * views. displayUserInfo fills them from a UserDetailInfo, and updateSkins restyles them when the
 * theme changes. The themeMode and following fields link these steps: themeMode decides which
 * follow-button image updateRelationButton picks, and following lets updateSkins redraw the button
 * for the relation it currently shows. Subclasses decide how the avatar is displayed.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

import java.net.URLEncoder;
import java.util.Map;

public abstract class BaseUserListViewHeader extends RelativeLayout implements ThemeChanger {

    /**
     * Set in the constructor and refreshed by updateSkins. updateRelationButton reads it to choose
     * the day or night image.
     */
    private ThemeMode themeMode;

    private ImageView avatar;

    private ImageButton button;
    // The relation last shown on the button; null while the button opens the settings.
    private Boolean following;

    /**
     * Protected so subclasses can set the count; outside code reaches it through
     * getFollowNotificationCountView.
     */
    protected TextView followNotificationCountView;

    private ImageView sina;
    private ImageView qq;
    private ImageView netease;
    private ImageView sohu;

    private TextView numLikes;
    private TextView numFollowings;
    private TextView numFans;
    private TextView numCommentLikesByOthers;
    private TextView screenName;
    private TextView description;

    private RelativeLayout userHeaderView;
    private RelativeLayout avatarLayout;

    public BaseUserListViewHeader(Context context, ThemeMode themeMode) {
        super(context);
        this.themeMode = themeMode;
        initView(context, themeMode);
    }

    private void initView(Context context, ThemeMode themeMode) {
        // The header fills the width and takes its content's height.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // The layout is inflated without a parent, so the params from its root XML are dropped and
        // lp applies instead.
        userHeaderView = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.user_header_view, null);
        userHeaderView.setBackgroundResource(themeMode == ThemeMode.DAY ? R.color.color_13: R.color.color_15);
        addView(userHeaderView, lp);

        // findViewById on this works only because userHeaderView has already been added as a
        // child.
        avatarLayout = (RelativeLayout) findViewById(R.id.avatar_layout);
        avatar = (ImageView) findViewById(R.id.avatar);
        numCommentLikesByOthers = (TextView) findViewById(R.id.num_comment_likes_by_others);

        screenName = (TextView) findViewById(R.id.screen_name);
        description = (TextView) findViewById(R.id.description);
        button = (ImageButton) findViewById(R.id.button);

        numLikes = (TextView) findViewById(R.id.num_likes);
        numFollowings = (TextView) findViewById(R.id.num_followings);
        numFans = (TextView) findViewById(R.id.num_fans);

        followNotificationCountView = (TextView) findViewById(R.id.follow_notification_count);

        sina = (ImageView) findViewById(R.id.sina);
        qq = (ImageView) findViewById(R.id.qq);
        netease = (ImageView) findViewById(R.id.netease);
        sohu = (ImageView) findViewById(R.id.sohu);
    }

    /**
     * Display用户信息
     */
    public void displayUserInfo(Context context, ImageLoader imageLoader,
                                UserDetailInfo userDetailInfo, boolean isLoginUser) {
        MobileUser user = userDetailInfo.getUser();

        // The loader shows the avatar first. The subclass hook then gets the same image name and
        // view to apply its own display.
        imageLoader.displayAvatar(user.getImageName(), avatar, true);

        displayAvatar(imageLoader, user.getImageName(), avatar);

        screenName.setText(user.getScreenName());
        // Only a null description falls back to the default text; an empty string is shown as it
        // is.
        description.setText((user.getDescription() == null) ? context
                .getString(R.string.default_description) : user
                .getDescription());

        MobileUserDetail userDetail = userDetailInfo.getUserDetail();
        numLikes.setText(String.valueOf(userDetail.getNumLikeActivities()));
        numFollowings.setText(String.valueOf(userDetail.getNumFollowings()));
        numFans.setText(String.valueOf(userDetail.getNumFans()));
        numCommentLikesByOthers.setText(String.valueOf(userDetail
                .getNumCommentLikesByOthers()));

        Map<MobileSocialConnectApp, String> appUserNames = userDetail
                .getAppUserNames();
        // Each icon is shown only when the user has a name for that app; otherwise it is hidden.
        displaySocialConnectAppLogo(appUserNames, qq, MobileSocialConnectApp.QQ);
        displaySocialConnectAppLogo(appUserNames, sina, MobileSocialConnectApp.SINA);
        displaySocialConnectAppLogo(appUserNames, netease, MobileSocialConnectApp.NETEASE);
        displaySocialConnectAppLogo(appUserNames, sohu, MobileSocialConnectApp.SOHU);

        // For the logged-in user the relation is never set, so following stays null and
        // updateSkins keeps the settings image on the button.
        if (!isLoginUser) {
            updateRelationButton(userDetailInfo.getFollowing());
        }
    }

    public void updateRelationButton(boolean following) {
        // true, 设为‘取消关注’
        // false, 设为‘Follow’
        this.following = following;
        // Only the unfollow image has day and night variants. With following true in night mode
        // the result is btn_follow_cancel_night, and with following false it is btn_follow in
        // either theme.
        int resourceId = following ? (themeMode == ThemeMode.DAY ? R.drawable.btn_follow_cancel : R.drawable.btn_follow_cancel_night)
                : R.drawable.btn_follow;
        button.setImageResource(resourceId);
    }

    protected abstract void displayAvatar(ImageLoader imageLoader, String imageName,
                                          ImageView avatar);

    private void displaySocialConnectAppLogo(Map<MobileSocialConnectApp, String> appUserNames,
                                             ImageView logo, MobileSocialConnectApp app) {
        if (appUserNames.containsKey(app)) {
            String link = app.getLink();
            if (app != MobileSocialConnectApp.QQ) {
                // Apps other than QQ get "n/" and the URL-encoded name appended, so the name "a b"
                // gives the app link plus "n/a+b". QQ appends the name as it is.
                link += "n/" + URLEncoder.encode(appUserNames.get(app));
            } else {
                link += appUserNames.get(app);
            }
            // The link is stored under user_info_tag so click handling can read it from the view.
            logo.setTag(R.id.user_info_tag, link);
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    public TextView getFollowNotificationCountView() {
        return followNotificationCountView;
    }

    @Override
    public void updateSkins(ThemeMode mode) {
        SkinUtil.updateViewBackgroundResource(userHeaderView,
                R.color.color_13, R.color.color_15, mode);
        SkinUtil.updateViewBackgroundResource(avatarLayout,
                R.drawable.avatar_large_bg, R.drawable.avatar_large_bg_night, mode);
        // Stored before the button is redrawn so updateRelationButton picks the image for the new
        // theme.
        themeMode = mode;
        // Another user's page shows the relation button, whose image follows the theme too.
        if (following == null) {
            SkinUtil.updateImageResource(button, R.drawable.user_setting_btn,
                    R.drawable.user_setting_btn_night, mode);
        } else {
            updateRelationButton(following);
        }
        SkinUtil.updateTextColor(screenName, R.color.color_14,
                R.color.color_4, mode);
        SkinUtil.updateTextColor(description, R.color.color_14,
                R.color.color_4, mode);
        // The three counter blocks share one pair of item backgrounds.
        SkinUtil.updateViewBackgroundResource(userHeaderView.findViewById(R.id.likes),
                R.drawable.user_item_btn, R.drawable.user_item_btn_night, mode);
        SkinUtil.updateViewBackgroundResource(userHeaderView.findViewById(R.id.followings),
                R.drawable.user_item_btn, R.drawable.user_item_btn_night, mode);
        SkinUtil.updateViewBackgroundResource(userHeaderView.findViewById(R.id.fans),
                R.drawable.user_item_btn, R.drawable.user_item_btn_night, mode);

        // The descriptions under the counters use their own day color and share color_4 at night
        // with the other texts.
        SkinUtil.updateTextColor((TextView) userHeaderView.findViewById(
                R.id.num_likes_desc), R.color.user_info_btn_desc,
                R.color.color_4, mode);
        SkinUtil.updateTextColor((TextView) userHeaderView.findViewById(
                R.id.num_followings_desc), R.color.user_info_btn_desc,
                R.color.color_4, mode);
        SkinUtil.updateTextColor((TextView) userHeaderView.findViewById(
                R.id.num_fans_desc), R.color.user_info_btn_desc,
                R.color.color_4, mode);

        SkinUtil.updateViewBackgroundResource(userHeaderView.findViewById(
                R.id.line), R.drawable.user_line_loop_bg,
                R.drawable.user_line_loop_bg_night, mode);
        // In day mode the comment-likes count reuses color_13, the same resource as the header
        // background.
        SkinUtil.updateTextColor(numCommentLikesByOthers, R.color.color_13,
                R.color.color_4, mode);
    }

}
