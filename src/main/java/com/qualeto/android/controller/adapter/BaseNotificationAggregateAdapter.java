/*
 * Renders a list of notification aggregates as rows. Each row reuses one inflated
 * notification_aggregate layout, and the row's tag holds its NotificationAggregateView holder.
 * getView picks one of two panels per row. An update aggregate shows a title above a vertical
 * stack of freshly inflated NotificationUpdateItem views: one for item likes and one per comment
 * group. Any other aggregate shows a single text line that lists its followers. Screen names are
 * appended as clickable spans that open a user screen, and the ImageLoader's theme mode sets
 * colors and backgrounds both when items are built and at the end of each getView.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class BaseNotificationAggregateAdapter extends BaseAdapter {
    private static final Logger logger = new Logger(BaseNotificationAggregateAdapter.class);

    /**
     * Used only to inflate the per-update item views; row layouts are inflated through
     * View.inflate with the context.
     */
    private LayoutInflater inflater;
    /**
     * Replaced as a whole by setNotificationAggregates; the list passed in is held by reference.
     */
    private List<MobileNotificationAggregate> notificationAggregates;
    private ImageLoader imageLoader;
    protected Context context;

    public BaseNotificationAggregateAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.notificationAggregates = new ArrayList<MobileNotificationAggregate>();
    }

    @Override
    public int getCount() {
        return notificationAggregates.size();
    }

    @Override
    public MobileNotificationAggregate getItem(int position) {
        return notificationAggregates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or replaced.
        return position;
    }

    /**
     * Swaps the backing list and notifies, so the list view binds its visible rows again through
     * getView.
     */
    public void setNotificationAggregates(List<MobileNotificationAggregate> notificationAggregates) {
        this.notificationAggregates = notificationAggregates;
        notifyDataSetChanged();
    }

    public List<MobileNotificationAggregate> getNotificationAggregates() {
        return notificationAggregates;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NotificationAggregateView notificationAggregateView;
        // A new row inflates the layout and builds its holder through the overridable factory. The
        // holder is stored as the tag so that recycled rows skip the view lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.notification_aggregate, null);
            convertView.setOnClickListener(null);
            notificationAggregateView = createNotificationAggregateView(convertView);
            convertView.setTag(notificationAggregateView);
        } else {
            // A recycled row may have been hidden by the unknown-type branch below, and it still
            // holds the update item views of its previous position, so both are reset before
            // binding.
            convertView.setVisibility(View.VISIBLE);
            notificationAggregateView = (NotificationAggregateView)convertView.getTag();
            notificationAggregateView.updates.removeAllViews();
        }
        MobileNotificationAggregate aggregate = getItem(position);
        if (aggregate instanceof MobileUpdateNotificationAggregate) {
            MobileUpdateNotificationAggregate articleAggregate = (MobileUpdateNotificationAggregate)aggregate;
            notificationAggregateView.updateNotificationAggregateContainer.setVisibility(View.VISIBLE);
            notificationAggregateView.notificationAggregateContainer.setVisibility(View.GONE);

            // The title text is color_1 in day mode and color_4 otherwise.
            notificationAggregateView.title.setTextColor(context.getResources().getColor(
                    imageLoader.isDayMode() ? R.color.color_1 : R.color.color_4));
            notificationAggregateView.title.setText(articleAggregate.getItem().getMetadata());
            // The item object is stored on the title view so that code holding the view can
            // recover which item the row is about.
            notificationAggregateView.title.setTag(articleAggregate.getItem());

            // Likes on the item itself collapse into one update item, placed first in the stack.
            if (articleAggregate.getItemLikeNotifications().size() > 0) {
                notificationAggregateView.displayLikeItem(createNotificationItem(inflater, imageLoader.themeMode()), articleAggregate);
            }

            // Each comment group adds its own update item below the like item, in list order.
            if (articleAggregate.getCommentNotificationGroups().size() > 0) {
                for (MobileCommentNotificationGroup commentNotificationGroup : articleAggregate.getCommentNotificationGroups()) {
                    notificationAggregateView.displayUpdateItem(createNotificationItem(inflater, imageLoader.themeMode()), commentNotificationGroup);
                }
            }
        } else if (aggregate instanceof MobileNotificationAggregate) {
            // The panels are swapped: the follow line is shown and the update panel is hidden.
            notificationAggregateView.updateNotificationAggregateContainer.setVisibility(View.GONE);
            notificationAggregateView.notificationAggregateContainer.setVisibility(View.VISIBLE);

            // Only the first notification's type is checked. An aggregate is assumed to hold
            // notifications of a single type and never to be empty, since get(0) throws on an
            // empty list. A non-follow aggregate leaves the container empty, as on a new row.
            if (aggregate.getNotifications().get(0).getType() == MobileNotification.MobileNotificationType.FOLLOW) {
                notificationAggregateView.displayFollow(aggregate.getNotifications());
            } else {
                notificationAggregateView.notificationAggregateContainer.setText("");
            }
        } else {
            logger.w("Skip an unknown type of MobileNotificationAggregate: " + aggregate.getClass());
            convertView.setVisibility(View.GONE);
        }

        // Runs after binding, so the row's skin matches the current theme whichever branch ran.
        notificationAggregateView.updateSkins(imageLoader.themeMode());
        return convertView;
    }

    /**
     * Overridable factory so that subclasses can bind rows with a NotificationAggregateView
     * subclass.
     */
    protected NotificationAggregateView createNotificationAggregateView(View convertView) {
        return new NotificationAggregateView(convertView);
    }

    /**
     * Holds the views of one row and the methods that fill them; as an inner class it uses the
     * adapter's context and imageLoader.
     */
    protected class NotificationAggregateView extends SkinViewHolder {
        private LinearLayout updateNotificationAggregateContainer;
        private TextView title;
        private ImageView footer;
        private LinearLayout updates;
        private SectionClickableTextView notificationAggregateContainer;

        NotificationAggregateView(View view) {
            super(view);
            updateNotificationAggregateContainer = (LinearLayout)view.findViewById(R.id.update_notification_aggregate_container);
            title = (TextView) view.findViewById(R.id.title);
            footer = (ImageView) view.findViewById(R.id.footer);
            updates = (LinearLayout) view.findViewById(R.id.updates);

            notificationAggregateContainer = (SectionClickableTextView)view.findViewById(R.id.notifiaction_aggregate_container);
        }

        /**
         * Hides the creation time and the like count, which the item-like entry has no single
         * comment to supply.
         */
        protected void omitViews(NotificationUpdateItem updateItem) {
            updateItem.creationTime.setVisibility(View.GONE);
            updateItem.commentLikes.setVisibility(View.GONE);
        }

        /**
         * Builds a line of the form "A、B" followed by the liked-this-article text from the event
         * users of the item-like notifications, then adds the item to the stack.
         */
        public void displayLikeItem(NotificationUpdateItem updateItem, MobileUpdateNotificationAggregate articleAggregate) {
            appendScreenNames(updateItem.content, articleAggregate.getItemLikeNotifications());
            updateItem.content.append(" " + context.getString(R.string.users_liked_this_article));
            omitViews(updateItem);
            updateItem.commentLikeUsers.setVisibility(View.GONE);
            updates.addView(updateItem.itemView);
        }

        /**
         * Rebuilds the trimmed comment text and turns each match of the at-screen-name pattern
         * into a highlighted, clickable "@" span. prevEnd marks where the last match ended, so the
         * text between matches is copied plain. For example, a match spanning characters 4 to 9
         * appends characters 0 to 4, then the span for group 1, and sets prevEnd to 9.
         */
        public void displayUpdateItem(NotificationUpdateItem updateItem, MobileCommentNotificationGroup commentNotificationGroup) {
            MobileCommentDetail commentDetail = commentNotificationGroup.getDetail();
            MobileComment comment = commentDetail.getComment();
            String pureContent = comment.getContent().trim();
            int prevEnd = 0;
            Matcher screenNameMatcher = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(pureContent);
            while (screenNameMatcher.find()) {
                updateItem.content.append(pureContent.substring(prevEnd, screenNameMatcher.start()));
                appendUserSpan(updateItem.content, screenNameMatcher.group(1), R.color.highlight_at_user, true);
                prevEnd = screenNameMatcher.end();
            }
            // Appends the remainder after the last match, or the whole text when nothing matched.
            updateItem.content.append(pureContent.substring(prevEnd));

            updateItem.creationTime.setText(Utils.calcDisplayTime(comment.getCommentTime()));
            displayLikedNum(updateItem.commentLikes, commentDetail.getLikeCount(), commentDetail.isLikedByLogin(), imageLoader.themeMode());
            List<MobileUser> likedUsers = commentNotificationGroup.getLikedUsers();
            // With no liked users the like-users line is hidden; otherwise it lists them.
            if (likedUsers.isEmpty()) {
                updateItem.commentLikeUsers.setVisibility(View.GONE);
            } else {
                displayCommentLikeUsers(likedUsers, updateItem.commentLikeUsers);
            }

            // The comment detail is attached to the content, the whole item and the like count, so
            // any of the three can identify the comment.
            updateItem.content.setTag(commentDetail);
            updateItem.itemView.setTag(commentDetail);
            updateItem.commentLikes.setTag(commentDetail);
            updates.addView(updateItem.itemView);
        }

        /**
         * Clears the line first because a recycled row keeps the text of its previous follow
         * aggregate. The time shown is that of the last notification in the list, so the list must
         * not be empty.
         */
        public void displayFollow(List<MobileNotification> notifications) {
            notificationAggregateContainer.setText("");
            appendScreenNames(notificationAggregateContainer, notifications);
            notificationAggregateContainer.append(" " + context.getString(R.string.users_follow_me, Utils.calcDisplayTime(notifications.get(notifications.size()-1).getTime())));
        }

        protected void displayLikedNum(TextView view, long num, Boolean likedByLoginUser, ThemeMode themeMode) {
            TextUtil.setNum(view, num, likedByLoginUser, themeMode);
        }

        /**
         * Writes a header with the number of likers, then appends their names as clickable spans.
         */
        protected void displayCommentLikeUsers(List<MobileUser> likedUsers, SectionClickableTextView textView) {
            textView.append(context.getString(R.string.users_liked_this_comment, likedUsers.size()));
            appendScreenNames(likedUsers, textView);
        }

        @Override
        protected void updateResources(ThemeMode themeMode) {
            SkinUtil.updateViewBackgroundResource(title, R.drawable.notification_title_bg, R.drawable.notification_title_bg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(footer, R.drawable.notification_update_footer, R.drawable.notification_update_footer_night, themeMode);
        }

        /**
         * Maps each notification to its event user, then delegates to the overload that takes a
         * list of users.
         */
        private void appendScreenNames(SectionClickableTextView textView, List<? extends MobileNotification> notifications) {
            List<MobileUser> users = new ArrayList<MobileUser>(notifications.size());
            for (MobileNotification n: notifications) {
                users.add(n.getEventUser());
            }
            appendScreenNames(users, textView);
        }

        /**
         * Puts "、" only between entries, so users A, B and C produce "A、B、C"; an empty list
         * appends nothing.
         */
        protected void appendScreenNames(List<MobileUser> users, SectionClickableTextView textView) {
            for (int i = 0, size = users.size(); i < size; i++) {
                appendUserSpan(textView, users.get(i).getScreenName(), R.color.highlight_clickable, false);
                if (i < users.size() - 1) {
                    textView.append("、");
                }
            }
        }

        /**
         * Each span carries an intent for the user component, built from BaseUserActivity's bundle
         * for the screen name. atPrefix adds "@" only to the displayed text, not to the name put
         * in the bundle.
         */
        protected void appendUserSpan(SectionClickableTextView view, String screenName, int colorResId, boolean atPrefix) {
            view.append((atPrefix?"@":"") + screenName, new SectionClickableTextView.SectionClickableSpan(context, colorResId,
                    Utils.createIntent(context, R.string.uri_user_component, BaseUserActivity.createBundle(screenName))));
        }
    }

    /**
     * Overridable factory for update items; a new item is inflated for every update each time a
     * row is bound.
     */
    protected NotificationUpdateItem createNotificationItem(LayoutInflater inflater, ThemeMode themeMode) {
        return new NotificationUpdateItem(inflater, themeMode);
    }

    /**
     * One entry of the update stack. It is never recycled, so its text views start empty and
     * append can be used on them directly.
     */
    protected class NotificationUpdateItem {
        protected View itemView;

        protected SectionClickableTextView content;
        private TextView commentLikes;
        private SectionClickableTextView commentLikeUsers;
        protected TextView creationTime;

        NotificationUpdateItem(LayoutInflater inflater, ThemeMode themeMode) {
            // Inflated without a parent; the view is attached later by LinearLayout.addView in the
            // row holder.
            itemView = inflater.inflate(R.layout.notification_update_item, null);
            content = (SectionClickableTextView) itemView.findViewById(R.id.comment_content);
            creationTime = (TextView) itemView.findViewById(R.id.creation_time);
            commentLikes = (TextView) itemView.findViewById(R.id.comment_likes);
            commentLikeUsers = (SectionClickableTextView) itemView.findViewById(R.id.comment_like_users);
            // Theme colors and backgrounds are set once here, when the item is built, from the
            // mode passed in.
            updateResources(themeMode);
        }

        protected void updateResources(ThemeMode themeMode) {
            SkinUtil.updateViewBackgroundResource(itemView, R.drawable.notification_update_bg, R.drawable.notification_update_bg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(commentLikeUsers, R.drawable.notification_update_comment_like_users_bg, R.drawable.notification_update_comment_like_users_bg_night, themeMode);
            SkinUtil.updateTextColor(content, R.color.color_7, R.color.color_4, themeMode);
            SkinUtil.updateTextColor(creationTime, R.color.color_8, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(commentLikeUsers, R.color.color_8, R.color.color_9, themeMode);
            SkinUtil.updateTextColor(commentLikes, R.color.color_8, R.color.color_9, themeMode);
        }
    }
}
