/*
 * Shows an item's comments in two swipeable tabs, one for Weibo comments and one for the site's
 * own comments, and hands the updated totals back to the screen that opened it. onCreate reads the
 * item id and both starting counts from the launch or saved extras, builds the tab strip and page
 * adapter, and picks the opening tab. Each page's fragment owns a LoadCommentsTask. Sorting,
 * deleting, liking and posting all go through that task's total and the page's list adapter, then
 * push the new count into commentTabAdapter and refresh the indicator. The back key and a right
 * fling both end in clickOnBack, which sets the result and finishes.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.adapter.CommentPopupMenuAdapter;
import com.qualeto.android.controller.adapter.CommentTabAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 评论Activity
 */
@ContentView(R.layout.activity_comment_fragment)
public class CommentFragmentActivity extends TrackedRoboFragmentActivity {

    /**
     * Holds two pages, addressed by CommentListType ordinals throughout. Index 0 also decides
     * whether dispatchTouchEvent feeds the swipe-back detector.
     */
    @InjectView(R.id.viewpager)
    private ViewPager viewPager;

    @InjectView(R.id.indicator)
    private TabPageIndicator indicator;

    @Inject
    private UserService userService;

    @InjectView(R.id.sort_by)
    private ImageView sortBy;

    @InjectView(R.id.triangle)
    private ImageView triangle;

    /**
     * Created on the first site-comment click and reused after that. It is cleared in onDestroy.
     */
    private CommentHandler commentHandler;
    private CommentFragmentAdapter commentFragmentAdapter;
    private CommentTabAdapter commentTabAdapter;

    /**
     * Built lazily by clickOnSort and reused for every later tap.
     */
    private PopupWindow commentSortPopup;

    private String itemId;

    /**
     * Starting totals from the extras. clickOnBack overwrites them with loaded totals before
     * returning them.
     */
    private long numUsersCommentIt;
    private long numWeiboCommentIt;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private GestureDetector activitySwitchDetector;

    @Inject
    private ActivityService activityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared service; onDestroy removes it again.
        activityService.add(this, false);

        // The counts are cast from Serializable to Long and unboxed, so a missing count key throws
        // NullPointerException here. startFrom and onSaveInstanceState both store the counts under
        // these keys.
        final Bundle extras = Utils.getExtras(savedInstanceState, this);
        //noinspection ConstantConditions
        itemId = extras.getString("itemId");
        //noinspection ConstantConditions
        numUsersCommentIt = (Long) extras.getSerializable("numUsersCommentIt");
        //noinspection ConstantConditions
        numWeiboCommentIt = (Long) extras.getSerializable("numWeiboCommentIt");

        // The tab counts are passed with the Weibo count first and the site count second.
        commentTabAdapter = new CommentTabAdapter(this, new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.comment_tab_width),
                getResources().getDimensionPixelSize(R.dimen.comment_tab_view_content_height)),
                Arrays.asList(numWeiboCommentIt, numUsersCommentIt),
                imageLoader);
        indicator.setTabAdapter(commentTabAdapter);

        commentFragmentAdapter = new CommentFragmentAdapter(getSupportFragmentManager(),
                viewPager.getId(), itemId);
        viewPager.setAdapter(commentFragmentAdapter);
        // The pager must already have its adapter here, because the indicator builds its tabs from
        // that adapter.
        indicator.setViewPager(viewPager);

        // Opens on the site tab only when there are no Weibo comments but some site comments. For
        // example, Weibo 0 and site 3 picks the site tab, while 0 and 0, or 2 and 0, picks the
        // Weibo tab.
        viewPager.setCurrentItem(numWeiboCommentIt == 0
                && numUsersCommentIt != 0 ? CommentListType.QUALETO.ordinal() : CommentListType.WEIBO
                .ordinal());

        //noinspection deprecation
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // DO NOTHING
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the sort icon in step with the selected page's own order. TIME_DESC shows
                // the time icon, and any other order shows the hot icon.
                CommentListFragment frag = commentFragmentAdapter.getItem(position);
                LoadCommentsTask<?, ?> task = frag.getLoadCommentsTask();
                sortBy.setImageResource(task.getOrd() == Order.TIME_DESC ? R.drawable.ic_sort_by_time
                        : R.drawable.ic_sort_by_hot);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // DO NOTHING
            }
        });

        // A right fling acts like pressing back. dispatchTouchEvent feeds this detector only on
        // the first page.
        activitySwitchDetector = new GestureDetector(getApplicationContext(),
                new ActivitySwitchListener(getApplicationContext()) {
                    @Override
                    protected boolean onFlingRight() {
                        clickOnBack(null);
                        return true;
                    }

                });

    }

    public void clickOnSort(View view) {
        // Created once with fixed dimensions. Later taps only show it again.
        if (commentSortPopup == null) {
            View menuLayout = getLayoutInflater().inflate(R.layout.sort_popup, null);
            commentSortPopup = new PopupWindow(menuLayout, getResources().getDimensionPixelSize(
                    R.dimen.sort_popup_width), getResources().getDimensionPixelSize(
                    R.dimen.sort_popup_height));
            commentSortPopup.setFocusable(true);
            commentSortPopup.setOutsideTouchable(true);
            // The background drawable lets this focusable, outside-touchable popup be closed by
            // touching outside it. Its dismiss listener then turns the triangle back down.
            commentSortPopup.setBackgroundDrawable(new BitmapDrawable());
            commentSortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    triangle.setImageResource(R.drawable.triangle_down);
                }
            });
        }
        // Right-aligns the popup under the triangle, shifted 2 px to the right and raised by a
        // third of the top bar height. For example, a 30 px triangle and a 200 px popup give an x
        // offset of -168.
        commentSortPopup.showAsDropDown(triangle,
                triangle.getWidth() - commentSortPopup.getWidth() + 2, -getResources()
                .getDimensionPixelSize(R.dimen.top_bar_height) / 3);
        triangle.setImageResource(R.drawable.triangle_up);
    }

    public void selectSort(View view) {
        // The popup closes after POPUP_WINDOW_DELAY_DISMISS_IN_MS, while the reload below starts
        // at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                commentSortPopup.dismiss();
            }
        }, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
        // The tapped row's tag must be the name of an Order constant, or valueOf throws
        // IllegalArgumentException.
        Order ord = Order.valueOf((String) view.getTag());
        sortBy.setImageResource(ord.getImageResId());
        // Only the visible page is re-sorted. The other page keeps its own order, which
        // onPageSelected shows when that page is picked.
        LoadCommentsTask<?, ?> loadCommentsTask = commentFragmentAdapter.getItem(
                viewPager.getCurrentItem()).getLoadCommentsTask();
        loadCommentsTask.execute(ord);
    }

    public void clickOnComment(View view) {
        // Weibo comments get a two-item menu built here; site comments go through CommentHandler.
        if (viewPager.getCurrentItem() == CommentListType.WEIBO.ordinal()) {
            final MobileSinaComment detail = (MobileSinaComment) view.getTag();
            final List<Integer> menuResIds = new ArrayList<Integer>();
            menuResIds.add(R.string.menu_item_name_repost);
            menuResIds.add(R.string.menu_item_name_cancel);
            ListPopupMenu<Integer> menuListDialog = new ListPopupMenu<Integer>(this, null) {
                @Override
                protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                    return new CommentPopupMenuAdapter(context, menuResIds, null);
                }

                @Override
                protected void onMenuItemClicked(View view, int id) {
                    // Only repost acts here. It opens the composer prefilled with the quoted
                    // comment's screen name, content and Weibo name.
                    if (getTagContent(view).equals(R.string.menu_item_name_repost)) {
                        CommentActivity.startFrom(CommentFragmentActivity.this, itemId,
                                detail.getQualetoScreenName(), detail.getContent(),
                                detail.getWeiboName());
                    }
                }
            };
            menuListDialog.show();
        } else {
            // The handler and its callbacks are built once. The callbacks always act on the site
            // page, whatever page was current when the handler was made.
            if (commentHandler == null) {
                commentHandler = new CommentHandler(this, userService, loadUserDetailInfoTask,
                        new BaseCommentHandler.CommentOperationCallback() {

                            @Override
                            public void onCommentDeleted(String commentId) {
                                // Removes the comment from the site list, then lowers the task
                                // total by one.
                                CommentListFragment frag = commentFragmentAdapter
                                        .getItem(CommentListType.QUALETO.ordinal());
                                ((SiteCommentListAdapter) frag.getCommentListAdapter())
                                        .removeComment(commentId);
                                // The decrement goes through the task so that its total, the tab
                                // label and the empty hint all agree. When the total reaches 0,
                                // the hint is shown.
                                frag.getLoadCommentsTask().updateTotalBy(-1);
                                commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag
                                        .getLoadCommentsTask().getTotal());
                                indicator.notifyDataSetChanged();
                                if (frag.getLoadCommentsTask().getTotal() == 0) {
                                    frag.getNoCommentHint().setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onCommentLiked(MobileCommentDetail detail) {
                                // Toggles the like and moves the count by one in the same
                                // direction. For example, not liked with 5 likes becomes liked
                                // with 6, and liked with 6 returns to 5.
                                detail.setLikedByLogin(!detail.isLikedByLogin());
                                long likeCount = detail.getLikeCount();
                                detail.setLikeCount(likeCount
                                        + BooleanUtils.toInteger(detail.isLikedByLogin(), 1, -1));

                                // Only redraws the site list. The comment object was changed in
                                // place above.
                                commentFragmentAdapter.getItem(CommentListType.QUALETO.ordinal())
                                        .getCommentListAdapter().notifyDataSetChanged();
                            }
                        });
            }

            commentHandler.clickOnComment(view);
        }

    }

    public void clickOnUser(View view) {
        String screenName = (String) view.getTag();
        // A view with no screen-name tag does nothing.
        if (screenName != null) {
            UserActivity.startFrom(this, screenName);
        }
    }

    /**
     * 发表评论
     */
    public void comment(View view) {
        // Opens the composer with only the item id, unlike a repost, which also passes the quoted
        // comment.
        CommentActivity.startFrom(this, itemId);
    }

    /**
     * Returns the latest totals to the caller. While a task has not loaded, the count passed in is
     * kept; a loaded total, zero included, is returned.
     */
    public void clickOnBack(View view) {
        Intent intent = new Intent(this, ArticleActivity.class);
        LoadCommentsTask<?, ?> loadWeiboCommentTask = commentFragmentAdapter.getItem(
                CommentListType.WEIBO.ordinal()).getLoadCommentsTask();
        numWeiboCommentIt = loadWeiboCommentTask != null && loadWeiboCommentTask.isLoaded() ? loadWeiboCommentTask
                .getTotal() : numWeiboCommentIt;
        intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);
        LoadCommentsTask<?, ?> loadSiteCommentTask = commentFragmentAdapter.getItem(
                CommentListType.QUALETO.ordinal()).getLoadCommentsTask();
        numUsersCommentIt = loadSiteCommentTask != null && loadSiteCommentTask.isLoaded() ? loadSiteCommentTask
                .getTotal() : numUsersCommentIt;
        intent.putExtra("numUsersCommentIt", numUsersCommentIt);
        // The intent carries both totals under the same keys that startFrom used to send them in.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of back calls clickOnBack; the event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            clickOnBack(null);
        }

        return super.dispatchKeyEvent(event);
    }

    public static final void startFrom(Context context, String itemId, long numUsersCommentIt,
                                       long numWeiboCommentIt) {
        // context must be an Activity, or the cast below fails. The counts go in as long extras,
        // which onCreate reads back as Serializable Long values.
        Intent intent = new Intent(context, CommentFragmentActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("numUsersCommentIt", numUsersCommentIt);
        intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);
        ((Activity) context).startActivityForResult(intent,
                R.id.request_code_comment_fragment_activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate reads, so a recreated activity restores the item and
        // both counts.
        outState.putString("itemId", itemId);
        outState.putSerializable("numUsersCommentIt", numUsersCommentIt);
        outState.putSerializable("numWeiboCommentIt", numWeiboCommentIt);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 27 marks a newly posted comment; it is shown at the top of the site tab
        // before the server reloads, a reply keeping the id of the comment it answers.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 27) {
            // Switches to the site tab before inserting the new comment.
            viewPager.setCurrentItem(CommentListType.QUALETO.ordinal());
            CommentListFragment frag = commentFragmentAdapter.getItem(CommentListType.QUALETO
                    .ordinal());
            SiteCommentListAdapter commentListAdapter = (SiteCommentListAdapter) frag
                    .getCommentListAdapter();
            // The fragment's list adapter may not exist yet. In that case nothing is added and the
            // counts stay as they were.
            if (commentListAdapter != null) {
                frag.getNoCommentHint().setVisibility(View.GONE);
                // Builds the new comment from the result extras and the logged-in user, stamped
                // with the current time, with zero likes and not liked.
                commentListAdapter.addFirstComment(new MobileCommentDetail(new MobileComment(data
                        .getStringExtra("commentId"),
                        userService.getLoginUserInfo().getUser(),
                        null,
                        data.getStringExtra("comment"),
                        Utils.now(), data.getStringExtra("rcid")), 0, false));
                // Scrolls to the top, then raises the total by one and relabels the tab.
                frag.getListView().setSelection(0);
                frag.getLoadCommentsTask().updateTotalBy(1);
                commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag
                        .getLoadCommentsTask().getTotal());
                indicator.notifyDataSetChanged();
            }
        }
    }

    /**
     * On the first page the swipe detector sees every touch first, and an event it consumes goes
     * no further. On other pages, touches pass straight to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //noinspection ConstantConditions
        return viewPager.getCurrentItem() == 0 ? (activitySwitchDetector.onTouchEvent(ev) ? true
                : super.dispatchTouchEvent(ev)) : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the references held for the handler, the page adapter and the popup.
        commentHandler = null;
        commentFragmentAdapter = null;
        commentSortPopup = null;
        activityService.remove(this);
    }
}
