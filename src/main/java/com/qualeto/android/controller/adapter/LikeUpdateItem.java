/*
 * Row holder for an update whose type is a like on an item. It extends UpdateItem, which its
 * constructor calls first with the row view. displaySpecific fills the item card: title,
 * thumbnail, source site, time, and like and comment counts. updateResources switches this card's
 * colours and backgrounds between the day and night variants of ThemeMode. The R used here is the
 * commons module's resource class.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class LikeUpdateItem extends UpdateItem {
    private RelativeLayout itemInfo;
    private TextView title;
    private ImageView contentThumbnail;
    private TextView webSiteName;
    private TextView creationTime;
    private TextView itemNumLikes;
    private TextView numComments;

    public LikeUpdateItem(View view) {
        super(view);

        itemInfo = (RelativeLayout) view.findViewById(R.id.item_info);
        this.title = (TextView) view.findViewById(R.id.title);
        this.contentThumbnail = (ImageView) view.findViewById(R.id.content_thumbnail);
        this.webSiteName = (TextView) view.findViewById(R.id.web_site_name);
        this.creationTime = (TextView) view.findViewById(R.id.creation_time);
        this.itemNumLikes = (TextView) view.findViewById(R.id.item_num_likes);
        this.numComments = (TextView) view.findViewById(R.id.num_comments);

        // Sets the string resource id that describes this update type.
        setTypeDescId(R.string.update_item_like_desc);
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry updateEntry,ImageLoader imageLoader,
                                   ImageDisplayPolicy policy,boolean hideSourceSite,boolean hideDisplayTime) {
        MobileItem item = updateEntry.getItem();
        // The row position is stored as a tag on both the card and the title, so the position is
        // available from either view.
        itemInfo.setTag(position);

        title.setText(item.getMetadata());
        title.setTag(position);

        // The policy decides how the item's thumbnail URL is shown in the thumbnail view.
        policy.updateImage(imageLoader,contentThumbnail, item.getThumbnailUrl());

        // The time is always set, but hidden when the caller asks for it.
        Utils.setViewText(creationTime, Utils.calcDisplayTime(item.getCreationTime()),
                hideDisplayTime ? View.GONE : View.VISIBLE);

        // The cast requires every entry routed to this holder to be a MobileItemLikeUpdateEntry.
        // Any other type throws ClassCastException.
        MobileItemEntry itemEntry = ((MobileItemLikeUpdateEntry) updateEntry).getItemEntry();
        Utils.setViewText(webSiteName, itemEntry.getWebsiteName(), !hideSourceSite ? View.VISIBLE : View.GONE);
        // The like count also receives whether the logged-in user liked the item, along with the
        // current theme mode.
        TextUtil.setNum(itemNumLikes, itemEntry.getNumUsersLikeIt(), itemEntry.isLikedByLoginUser(),imageLoader.themeMode());
        // The comment count is the sum of user comments and Weibo comments. For example, 3 and 2
        // show 5. No liked flag applies, so null is passed.
        TextUtil.setNum(numComments,
                itemEntry.getNumUsersCommentIt() + itemEntry.getNumWeiboCommentIt(), null,imageLoader.themeMode());
    }

    @Override
    public void updateResources(ThemeMode themeMode) {
        // The superclass call styles the shared parts of the row, and this method then styles only
        // the item card.
        super.updateResources(themeMode);
        SkinUtil.updateViewBackgroundResource(itemInfo, R.drawable.update_item_title_bg,R.drawable.update_item_title_bg_night,themeMode);
        SkinUtil.updateTextColor(title, R.color.color_14,R.color.color_4,themeMode);
        SkinUtil.updateTextColor(webSiteName, R.color.color_8,R.color.color_9,themeMode);
        SkinUtil.updateTextColor(creationTime, R.color.color_8,R.color.color_9,themeMode);
        SkinUtil.updateTextColor(itemNumLikes,R.color.color_8,R.color.color_9,themeMode);
        SkinUtil.updateTextColor(numComments,R.color.color_8,R.color.color_9,themeMode);
        // numComments gets a background drawable as well as a text colour, and both must switch
        // with the theme.
        SkinUtil.updateViewBackgroundResource(numComments,R.drawable.ic_comment,R.drawable.ic_comment_night,themeMode);
    }
}
