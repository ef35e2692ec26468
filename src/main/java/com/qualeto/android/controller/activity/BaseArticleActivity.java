/*
 * An abstract screen that shows one article inside an ArticlePage view, with a bottom menu for
 * going back, commenting, liking, sharing and more options. onCreate takes the article from the
 * extras bundle and finishes at once if there is none. Otherwise it wires the views, records the
 * view or queues the item id when offline, and installs two gesture detectors that
 * dispatchTouchEvent feeds with every touch. The bottom menu's visibility lives in its tag, which
 * showMenu, hideMenu and the menu key read and flip. Leaving through back sets the result, stores
 * queued view records in a file, then finishes.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ShareItemsAdapter;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.controller.detector.BarsDisplayListener;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LikeArticleTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.FadeDialog;
import com.qualeto.android.view.PageWebView;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseArticleActivity extends TrackedRoboActivity {
    private static final Logger logger = new Logger(BaseArticleActivity.class);
    /**
     * Added to the result intent's flags by back, only when the article content has loaded.
     */
    public static final int FLAG_READ_ARTICLE = 1;
    private static final String EXTRA_ARTICLE_INFO = "articleInfo";
    private static final String EXTRA_INDEX = "index";
    private RelativeLayout container;
    private LinearLayout bottomMenu;
    private ImageView back;
    private TextView comment;
    private TextView like;
    private ImageView share;
    private ImageView more;
    private Animation slideFromBottom;
    private Animation slideOutToBottom;
    /**
     * Read from the extras in onCreate and written back in onSaveInstanceState, so it survives
     * recreation of the activity.
     */
    protected int index;
    @Inject
    protected ActivityService activityService;
    @Inject
    protected UserService userService;
    @Inject
    private ContextToast contextToast;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ArticlePageFactory articlePageFactory;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ImageDownloadService imageDownloadService;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private ApplicationInfoService applicationInfoService;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    protected ArticleInfo articleInfo;
    protected ArticlePage articlePage;
    /**
     * Item ids whose view could not be recorded because there was no network; saveViewRecords
     * merges them into a file when the user leaves through back.
     */
    private Set<String> missedRecordItemIds;
    @Inject
    private RecordArticleViewTask recordArticleViewTask;
    private GestureDetector barsDisplayDetector;
    private GestureDetector activitySwitchDetector;
    private ArticleMoreDialog moreDialog;
    private FadeDialog shareDialog;
    /**
     * Created lazily by getResultIntent, so a subclass can add extras to the same intent that back
     * later passes to setResult.
     */
    protected Intent resultIntent;
    /**
     * Filled from application metadata when the share dialog is first built; clickOnShareItem
     * reads it, and it is only reached from that dialog.
     */
    protected String weixinAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        Bundle extras = getExtras(savedInstanceState);
        if (extras != null) {
            // With no extras, index keeps its default of 0.
            index = extras.getInt(EXTRA_INDEX);
        }
        articleInfo = getArticleInfo(extras);
        // When there is no article, every view field stays null; onDestroy checks articleInfo
        // before touching container for this reason.
        if (articleInfo == null) {
            finish();
        } else {
            // Registration is undone in onDestroy under the same articleInfo check, so add and
            // remove stay paired.
            activityService.add(this, false);
            container = (RelativeLayout) findViewById(R.id.container);
            bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu_layout);
            back = (ImageView) findViewById(R.id.back);
            comment = (TextView) findViewById(R.id.comment);
            like = (TextView) findViewById(R.id.like);
            share = (ImageView) findViewById(R.id.share);
            more = (ImageView) findViewById(R.id.more);
            slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
            slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
            articlePage = articlePageFactory.get();
            // A page from the factory that already has an item id is reused as it is; only a fresh
            // page is loaded with this article.
            if (articlePage.getItemId() == null) {
                articlePage.load(articleInfo);
            }
            articlePage.setActivity(this);
            // The page goes in at index 0, behind any children from the layout; onDestroy removes
            // the view at index 0, so this position must not change.
            container.addView(articlePage, 0, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Scrolling the web view to its end brings the bottom menu back.
            articlePage.getWebView().setReachBottomListener(new PageWebView.OnReachBottomListener() {
                @Override
                public void onReach() {
                    showMenu();
                }
            });
            missedRecordItemIds = new HashSet<String>();
            // Online, the view is recorded right away; offline, the id is kept for saveViewRecords
            // to persist.
            if (networkHelper.isConnected()) {
                recordArticleViewTask.execute(articleInfo.getItemId());
            } else {
                missedRecordItemIds.add(articleInfo.getItemId());
            }
            // The menu's tag holds its current visibility
            bottomMenu.setTag(View.VISIBLE);
            // Decides when the page counts as scrolled to its end and maps the listener's show and
            // hide calls onto the bottom menu.
            barsDisplayDetector = new GestureDetector(getApplicationContext(), new BarsDisplayListener(
                    getApplicationContext()) {
                @Override
                public boolean isViewReachBoundary() {
                    WebView webView = articlePage.getWebView();
                    // Content height is in CSS pixels, so the screen-pixel sum is divided by
                    // density; for scrollY 1500, bottom 900 and density 2, the sum is 2400, giving
                    // 1200, so content 1200 high counts as reaching the end.
                    return webView.getContentHeight() <= ((webView.getScrollY() + webView.getBottom()) / displayMetrics.density);
                }

                @Override
                public void showBars() {
                    showMenu();
                }

                @Override
                public void hideBars() {
                    hideMenu();
                }
            });
            // A left fling opens the comments and a right fling acts like the back button;
            // returning true marks the fling handled.
            activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(
                    getApplicationContext()) {
                @Override
                protected boolean onFlingLeft() {
                    comment(null);
                    return true;
                }

                @Override
                protected boolean onFlingRight() {
                    back(null);
                    return true;
                }

            });
        }
    }

    protected ArticleInfo getArticleInfo(Bundle extras) {
        // Null extras give null, which makes onCreate finish the activity.
        return extras != null ? (ArticleInfo) extras.getParcelable(EXTRA_ARTICLE_INFO) : null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys onCreate reads, so a recreated activity reopens the same
        // article and index.
        outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        outState.putInt(EXTRA_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        barsDisplayDetector = null;
        if (articleInfo != null) {
            // The article page was added at index 0 in onCreate; the factory is reset after the
            // page is removed.
            container.removeViewAt(0);
            articlePageFactory.reset();
            activityService.remove(this);
        }
        // Counts by runtime class, so image download cleanup runs only when no other activity of
        // this class is still registered.
        if (activityService.getCount(getClass()) == 0) {
            imageDownloadService.clean();
        }
        super.onDestroy();
    }

    protected Intent getResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    /**
     * Sets the result and stores queued view records before finishing; the hardware back key and a
     * right fling also come here.
     */
    public void back(View view) {
        Intent intent = getResultIntent();
        // The item id and FLAG_READ_ARTICLE are only reported when the content has loaded;
        // otherwise the result carries no read marker.
        if (articlePage.isContentLoaded()) {
            intent.putExtra("itemId", articleInfo.getItemId());
            intent.addFlags(FLAG_READ_ARTICLE);
        }
        setResult(RESULT_OK, intent);
        saveViewRecords();
        finish();
    }

    /**
     * Passes the item id and both comment counts to the comment screen, which is started for a
     * result with its own request code.
     */
    public void comment(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("itemId", articleInfo.getItemId());
        bundle.putLong("numUsersCommentIt", articleInfo.getNumUsersCommentIt());
        bundle.putLong("numWeiboCommentIt", articleInfo.getNumWeiboCommentIt());
        Utils.startActivityForResult(this, R.string.uri_comment_fragment_component, bundle,
                R.id.request_code_comment_fragment_activity);
    }

    public void like(View view) {
        // The first-like hint applies only to a logged-in user who has not yet liked the article;
        // in every other case LikeArticleTask runs directly.
        if (userService.isLoggedIn() && !articleInfo.isLikedByLoginUser()) {
            loadUserDetailInfoTask.execute(this, false, new LoadUserDetailInfoTask.LoadCallback() {
                @Override
                protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                    // If the user has not seen the first-like prompt, the like waits for the first
                    // button of the hint dialog, which also records the prompt so it is not shown
                    // again.
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_ITEM_LIKE)) {
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_like_article) {
                            @Override
                            public void onClickButton1() {
                                new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                                new AddPromptTask(context).execute(MobilePrompt.FIRST_ITEM_LIKE);
                            }
                        }.show();
                    } else {
                        new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                    }
                }
            });
        } else {
            new LikeArticleTask(this, articlePage, articleInfo).execute();
        }
    }

    /**
     * Puts the article under the same key that getArticleInfo reads, so an activity started with
     * this intent finds it in onCreate.
     */
    public static Intent createDefaultIntent(Context context, ArticleInfo articleInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BaseArticleActivity.EXTRA_ARTICLE_INFO, articleInfo);
        return Utils.createIntent(context, R.string.uri_article_component, bundle);
    }

    public void share(View v) {
        // Sharing needs the saved article text, so it is refused until the content has loaded.
        if (!articlePage.isContentLoaded()) {
            contextToast.show(R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
        } else {
            // The dialog is built once and reused; weixinAppId is read at the same moment, before
            // any share item can be clicked.
            if (shareDialog == null) {
                weixinAppId = applicationInfoService.getMetaData().getString("WEIXIN_APP_ID");
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                ImageView icon = (ImageView) v.findViewById(R.id.share);
                // The dialog is anchored at the horizontal centre of the share icon; an icon at x
                // 600 and 80 wide gives 640.
                shareDialog = new FadeDialog(this, location[0] + icon.getWidth() / 2, v.getHeight()) {
                    private ShareItemsAdapter shareItemsAdapter;

                    @Override
                    protected View getView() {
                        GridView shareView = new GridView(BaseArticleActivity.this);
                        int padding = BaseArticleActivity.this.getResources().getDimensionPixelOffset(
                                R.dimen.share_grid_view_padding);
                        shareView.setPadding(0, padding, 0, padding);
                        // Items the subclass omits are already removed, so the grid shows only the
                        // remaining ones.
                        List<ShareItemResource> shareItems = getShareItems();
                        shareItemsAdapter = new ShareItemsAdapter(BaseArticleActivity.this, shareItems);
                        shareView.setAdapter(shareItemsAdapter);
                        shareItemsAdapter.setThemeMode(imageLoader.themeMode());
                        // Each of the four columns takes a quarter of the dialog width; for 1080
                        // pixels and a ratio of 0.8 that is 864, so 216 per column.
                        int containerWidth = (int) (displayMetrics.widthPixels * Constants.DIALOG_WIDTH_RATIO);
                        shareView.setColumnWidth(containerWidth / 4);
                        shareView.setNumColumns(4);
                        shareView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        return shareView;
                    }

                    // Re-skins the share icons when the dialog's theme changes.
                    @Override
                    protected void updateResources(ThemeMode themeMode) {
                        super.updateResources(themeMode);
                        shareItemsAdapter.setThemeMode(themeMode);
                        shareItemsAdapter.notifyDataSetChanged();
                    }
                };
            }
            shareDialog.show(imageLoader.themeMode());
        }
    }

    public void more(View view) {
        if (!articlePage.isContentLoaded()) {
            contextToast.show(R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
        } else {
            // Built once and reused, anchored at the icon's horizontal centre, with the distance
            // from the icon's top to the screen's bottom; for height 1920 and an icon top at 1800
            // that is 120.
            if (moreDialog == null) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                ImageView icon = (ImageView) view.findViewById(R.id.more);
                moreDialog = new ArticleMoreDialog(this, location[0] + icon.getWidth() / 2, displayMetrics.heightPixels
                        - location[1], displayMetrics.widthPixels, prefHelper) {
                    @Override
                    public void updateView(ThemeMode themeMode) {
                        // Theme changes are skipped once the page has been destroyed; otherwise
                        // the web view and this screen's bars switch together.
                        if (!articlePage.isDestroyed()) {
                            articlePage.updateWebViewSkin(themeMode);
                            BaseArticleActivity.this.updateSkins(themeMode);
                        }
                    }

                    @Override
                    protected void updateTextSize(float textSize) {
                        articlePage.updateFontSize(textSize);
                    }
                };
            }
            // Opens with the skin stored under Constants.CURRENT_SKIN, with ThemeMode.DAY passed
            // as the fallback.
            moreDialog.show(prefHelper.get(new TypeReference<ThemeMode>() {
            }, Constants.CURRENT_SKIN, ThemeMode.DAY));
        }
    }

    public void clickOnShareItem(View view) {
        // The tag is compared with string resource ids of the share items, the same ids
        // getShareItems takes from the name array.
        int tag = (Integer) view.getTag();
        // The two Weibo targets need only the item id; every other target first needs the saved
        // article text.
        if (tag == R.string.sina_weibo) {
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.SINA, articleInfo.getItemId());
        } else if (tag == R.string.qq_weibo) {
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.QQ, articleInfo.getItemId());
        } else {
            String articleSource = null;
            try {
                articleSource = fileHelper.readAsString(FileHelper.filePath(getString(R.string.path_article_filename),
                        articleInfo.getItemId()), false);
            } catch (IOException e) {
                // On a read failure the method returns early, so the share dialog stays open.
                contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
                return;
            }
            if (tag == R.string.share_sms) {
                // Each channel passes its own first argument to Utils.createShareContent along
                // with the article text and info.
                String text = Utils.createShareContent(134, articleSource, articleInfo);
                Uri uri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", text);
                // Without an app that handles the SMS intent, a toast is shown instead of starting
                // an activity.
                if (Utils.isIntentAvailable(this, intent)) {
                    startActivity(intent);
                } else {
                    contextToast.show(getString(R.string.no_app_found, "短信"),Toast.LENGTH_SHORT);
                }
            } else if (tag == R.string.share_email) {
                String text = Utils.createShareContent(300, articleSource, articleInfo);
                Uri uri = Uri.parse("mailto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, articleInfo.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Same check for email; the subject is the article title.
                if (Utils.isIntentAvailable(this, intent)) {
                    startActivity(intent);
                } else {
                    contextToast.show(getString(R.string.no_app_found, "邮件"),Toast.LENGTH_SHORT);
                }
            } else if (tag == R.string.share_more) {
                String text = Utils.createShareContent(280, articleSource, articleInfo);
                Utils.startActionSend(this, articleInfo.getItemId(), articleInfo.getTitle(), text);
            } else {
                // The first stored image id becomes the caption; an empty list leaves it null.
                String imageCaption = null;
                try {
                    List<String> imageIds = fileHelper.read(FileHelper.filePath(
                            getString(R.string.path_article_image_ids_filename), articleInfo.getItemId()),
                            Constants.TYPE_REF_LIST_STRING);
                    imageCaption = imageIds.isEmpty() ? null : imageIds.get(0);
                } catch (JacksonMapper.JacksonException e) {
                    contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
                    return;
                }
                if (tag == R.string.share_weixin) {
                    // The second argument picks the Weixin target: the chat for the chat share tag
                    // and the timeline for the moments share tag.
                    Utils.shareToWeixin(this, SendMessageToWX.Req.WXSceneSession, weixinAppId, articleInfo, articleSource, imageCaption);
                } else if (tag == R.string.share_pengyouquan) {
                    Utils.shareToWeixin(this, SendMessageToWX.Req.WXSceneTimeline, weixinAppId, articleInfo, articleSource, imageCaption);
                }
            }
        }
        // Reached after every branch except the early returns on read errors.
        shareDialog.dismiss();
    }

    /**
     * Returns true to drop the share item whose icon resource is given, letting subclasses hide
     * targets.
     */
    protected abstract boolean shouldOmitShareItem(int iconRes);

    /**
     * Builds the share items from two parallel resource arrays, pairing icon and name by index.
     */
    private List<ShareItemResource> getShareItems() {
        Resources resources = getResources();
        TypedArray icons = resources.obtainTypedArray(R.array.share_items_icon);
        TypedArray names = resources.obtainTypedArray(R.array.share_items_name);
        // The loop length comes from the name array, so the icon array must have at least as many
        // entries.
        int size = names.length();
        List<ShareItemResource> shareItems = new ArrayList<ShareItemResource>(size);
        for (int i = 0; i < size; i++) {
            int iconRes = icons.getResourceId(i, 0);
            if (!shouldOmitShareItem(iconRes)) {
                shareItems.add(new ShareItemResource(iconRes, names.getResourceId(i, 0)));
            }
        }
        // Both TypedArrays are recycled after the loop and are not read again.
        icons.recycle();
        names.recycle();
        return shareItems;
    }

    /**
     * The tag check keeps an already visible menu from replaying the slide-in animation; hideMenu
     * does the same for hiding.
     */
    private void showMenu() {
        if (View.INVISIBLE == (Integer) bottomMenu.getTag()) {
            bottomMenu.setTag(View.VISIBLE);
            Utils.startAnimation(bottomMenu, slideFromBottom, View.VISIBLE);
        }
    }

    private void hideMenu() {
        if (View.VISIBLE == (Integer) bottomMenu.getTag()) {
            bottomMenu.setTag(View.INVISIBLE);
            Utils.startAnimation(bottomMenu, slideOutToBottom, View.INVISIBLE);
        }
    }

    public TextView getLike() {
        return like;
    }

    /**
     * Both detectors see each touch before normal dispatch; their results are ignored, so the
     * views still get every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        barsDisplayDetector.onTouchEvent(ev);
        activitySwitchDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Copies new like and comment numbers into articleInfo and refreshes the like and comment
     * views with the current theme.
     */
    public void updateArticleInfoAndDisplay(boolean likedByLoginUser, long numUsersLikeIt, long numUsersCommentIt,
            long numWeiboCommentIt) {
        articleInfo.setLikedByLoginUser(likedByLoginUser);
        articleInfo.setNumUsersLikeIt(numUsersLikeIt);
        articleInfo.setNumUsersCommentIt(numUsersCommentIt);
        articleInfo.setNumWeiboCommentIt(numWeiboCommentIt);
        if (articleInfo.isLikedByLoginUser()) {
            SkinUtil.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night,
                    imageLoader.themeMode());
        } else {
            SkinUtil.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night,
                    imageLoader.themeMode());
        }
        // A like count of zero shows an empty label instead of 0.
        like.setText(articleInfo.getNumUsersLikeIt() == 0 ? "" : String.valueOf(articleInfo.getNumUsersLikeIt()));
        // The comment label shows getNumComments from ArticleInfo, not one of the two counts set
        // above.
        comment.setText(String.valueOf(articleInfo.getNumComments()));
    }

    /**
     * Switches every bar icon and background between its day and night resource; the like icon
     * follows the liked state, as in updateArticleInfoAndDisplay.
     */
    @Override
    public void updateSkins(ThemeMode themeMode) {
        SkinUtil.updateViewBackgroundColor(container, R.color.list_bg_color, R.color.color_6, themeMode);
        SkinUtil.updateViewBackgroundResource(bottomMenu, R.drawable.article_bottom_menu_bg,
                R.drawable.article_bottom_menu_bg_night, themeMode);
        SkinUtil.updateImageResource(back, R.drawable.bottombar_back, R.drawable.bottombar_back_night, themeMode);
        SkinUtil.updateViewBackgroundResource(comment, R.drawable.article_comment, R.drawable.article_comment_night,
                themeMode);
        SkinUtil.updateImageResource(share, R.drawable.article_share_button, R.drawable.article_share_button_night,
                themeMode);
        SkinUtil.updateImageResource(more, R.drawable.article_more, R.drawable.article_more_night, themeMode);
        if (articleInfo.isLikedByLoginUser()) {
            SkinUtil.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night,
                    themeMode);
        } else {
            SkinUtil.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night,
                    themeMode);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // The menu key is consumed on both down and up, but the menu toggles only on up, so one
        // press toggles it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (View.VISIBLE == (Integer) bottomMenu.getTag()) {
                    hideMenu();
                } else {
                    showMenu();
                }
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Merges the ids already in the file into the set, so each id is stored once, then writes the
     * whole set back; a set {a} and a file holding [b, a] are written as a and b.
     */
    private void saveViewRecords() {
        if (!missedRecordItemIds.isEmpty()) {
            try {
                final String missedRecordItemsFilename = getString(R.string.path_missed_record_items_filename);
                List<String> existingItemIds = fileHelper.read(missedRecordItemsFilename,
                        new TypeReference<ArrayList<String>>() {
                        });
                missedRecordItemIds.addAll(existingItemIds);
                fileHelper.write(missedRecordItemIds, missedRecordItemsFilename);
            } catch (IOException e) {
                // On an I/O failure the error is only logged and the queued ids of this screen are
                // lost.
                logger.e(e);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // The back key goes through back so the result and view records are saved; returning true
        // stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

}
