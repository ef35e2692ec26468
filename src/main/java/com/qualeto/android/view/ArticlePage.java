package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.task.LoadArticleContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout {

    private static final Logger logger = new Logger(ArticlePage.class);

    private RelativeLayout message;
    private LinearLayout progressBar;
    private TextView error;

    private PageWebView webView;

    private WebLocationHandler webLocationHandler;

    private LoadArticleContentTask loadTask;

    private Handler handler;

    /**
     * Null both before the first load() and after destroy(); isDestroyed() and the job filters
     * rely on this.
     */
    private String itemId;
    private String title;

    /**
     * Each JavaScript method has one reused job object. A later call overwrites the item id and
     * parameter of an earlier call that is still waiting in the queue.
     */
    private JsJob setContentJob;
    private JsJob setArticleInfoJob;
    private JsJob updateCommentsCountJob;

    /**
     * Once true, addJob stops queueing and posts each job straight to the handler.
     */
    private volatile boolean loadFinished;
    private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;

    public ArticlePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        message = (RelativeLayout) findViewById(R.id.message);
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        error = (TextView) findViewById(R.id.error);

        webView = (PageWebView) findViewById(R.id.web_view);

        // 禁用Cookie
        CookieManager.getInstance().setAcceptCookie(false);

        webView.getSettings().setJavaScriptEnabled(true);
        // 提高渲染优先级
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 不使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webLocationHandler = new WebLocationHandler(getContext(), this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ArticlePage.this.loadFinished = true;
                AfterLoadedJob job;
                // Drains the queue in order. Jobs for another item are dropped, and so are all
                // jobs once the page is destroyed, because equals(null) is false.
                while ((job = waitingJobs.poll()) != null) {
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // substringAfter returns an empty string when the marker is absent, so ordinary
                // URLs go to the default handling.
                String encoded = StringUtils.substringAfter(url, "qualeto://hybrid?info=");
                if (encoded.length() == 0) {
                    handled = super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        String decoded = URLDecoder.decode(encoded, "UTF-8");
                        JSONObject info = new JSONObject(decoded);
                        String action = info.getString("action");
                        JSONObject args = info.getJSONObject("args");
                        if ("setContentFinish".equals(action)) {
                            // The page has rendered the content. Scrolling to the top and hiding
                            // the message overlay is what makes isContentLoaded() return true.
                            webView.scrollTo(0, 0);
                            message.setVisibility(GONE);
                        } else if ("showImageInGallery".equals(action)) {
                            webLocationHandler.showImageInGallery(args.getString("imageId"));
                        } else if ("clickOnInternalLink".equals(action)) {
                            webLocationHandler.clickOnInternalLink(args.getString("url"));
                        } else if ("clickOnExternalLink".equals(action)) {
                            webLocationHandler.clickOnExternalLink(args.getString("url"));
                        } else if ("clickOnSourceLink".equals(action)) {
                            webLocationHandler.clickOnSourceLink(args.getString("url"));
                        } else if ("loadImage".equals(action)) {
                            webLocationHandler.loadImage(args.getString("imageId"));
                        } else if ("clickOnUsersLikeIt".equals(action)) {
                            webLocationHandler.clickOnUsersLikeIt();
                        } else if ("clickOnCollectionFolder".equals(action)) {
                            webLocationHandler.clickOnCollectionFolder(
                                    args.getString("folderName"), args.optString("screenName", null));
                        } else if ("clickOnSubscriptionPreview".equals(action)) {
                            webLocationHandler.clickOnSubscriptionPreview(
                                    args.getString("id"), args.getString("name"));
                        } else if ("clickOnRelatedItem".equals(action)) {
                            webLocationHandler.clickOnRelatedItem(args.getString("id"));
                        } else {
                            // An unknown action, malformed JSON or a missing required argument all
                            // end in an unchecked exception thrown from this WebView callback.
                            throw new IllegalArgumentException("Can not handle action: " + action);
                        }
                        // Returning true stops the WebView from actually navigating to the hybrid
                        // URL.
                        handled = true;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }

                return handled;
            }
        });

        waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();
        // Created on the inflating thread, so posted work runs on that thread's looper.
        handler = new Handler();

        setContentJob = new JsJob("setContent");
        setArticleInfoJob = new JsJob("setArticleInfo");
        updateCommentsCountJob = new JsJob("updateCommentsCount");

        // Loading the page starts here; onPageFinished later sets loadFinished and releases the
        // queued jobs.
        webView.loadUrl("file:///android_asset/article.html");
        webView.setBackgroundColor(getResources().getColor(R.color.light_blue));
        loadTask = new LoadArticleContentTask(getContext(), this);
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public PageWebView getWebView() {
        return webView;
    }

    /**
     * The message overlay stays shown until the page reports setContentFinish. showError() swaps
     * the progress bar for the error text but leaves the overlay visible.
     */
    public boolean isContentLoaded() {
        return !message.isShown();
    }

    /**
     * The page receives contentInfo unchanged as the argument of setContent, so it must already be
     * a valid JavaScript expression.
     */
    public void setContent(String itemId, String contentInfo) {
        setContentJob.setItemId(itemId);
        setContentJob.setParam(contentInfo);
        addJob(setContentJob);
    }

    public void setArticleInfo(String itemId, String articleInfo) {
        setArticleInfoJob.setItemId(itemId);
        setArticleInfoJob.setParam(articleInfo);
        addJob(setArticleInfoJob);
    }

    public void updateCommentsCount(String itemId, String commentCount) {
        updateCommentsCountJob.setItemId(itemId);
        updateCommentsCountJob.setParam(commentCount);
        addJob(updateCommentsCountJob);
    }

    public void replaceImageSrc(final String imageId, final String localImageName) {
        // Posted to the handler so it can be called from any thread; it skips the loadFinished
        // wait that jobs go through.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The capacity is only a sizing hint, and the builder grows as needed. For
                // example, ids "a1" and "x.jpg" produce javascript:replaceImageSrc('a1', 'x.jpg').
                StringBuilder sb = new StringBuilder(
                        18 + imageId.length() + 6 + localImageName.length() + 2);
                sb.append("javascript:").append("replaceImageSrc").append("(");
                sb.append('\'').append(imageId).append("', ");
                sb.append('\'').append(localImageName).append('\'');
                sb.append(')');
                executeJs(sb.toString());
            }
        });
    }

    public void updateWebViewSkin(ThemeMode themeMode) {
        StringBuilder sb = new StringBuilder(33);
        // Night mode produces javascript:updateSkins(true); any other mode produces
        // updateSkins(false).
        sb.append("javascript:updateSkins(").append(themeMode == ThemeMode.NIGHT).append(")");
        executeJs(sb.toString());
    }

    public void updateFontSize(float fontSize) {
        // Java formats the float, so 18.7 becomes javascript:setFontSize(18.7).
        executeJs("javascript:setFontSize(" + fontSize + ")");
    }

    public void updateLikeState(boolean isLiked) {
        executeJs("javascript:updateLikeState(" + isLiked + ")");
    }

    private void executeJs(String js) {
        // Direct calls go through this check. Queued jobs are filtered by their item id instead.
        if (isDestroyed()) {
            logger.w("Can not execute javascript on a destroied ArticlePage.");
        } else {
            webView.loadUrl(js);
        }
    }

    public void showError() {
        progressBar.setVisibility(GONE);
        error.setVisibility(VISIBLE);
    }

    public void load(ArticleInfo articleInfo) {
        // itemId is set before the task runs, so jobs the task adds for this article pass the id
        // check.
        itemId = articleInfo.getItemId();
        title = articleInfo.getTitle();
        webLocationHandler.setArticleInfo(articleInfo);
        loadTask.execute(articleInfo);
    }

    public void setActivity(BaseArticleActivity activity) {
        webLocationHandler.setActivity(activity);
        loadTask.updateAritcleInfo(activity);
    }

    /**
     * Before the page has loaded, jobs wait in the queue. After it has loaded, they are posted to
     * the handler, and the item id is checked again when they run, so a destroy or an article
     * switch in between drops them.
     */
    public void addJob(final AfterLoadedJob job) {
        if (loadFinished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }
                }
            });
        } else {
            waitingJobs.add(job);
        }
    }

    public void destroy() {
        // 设置为null, 标记页面已销毁
        itemId = null;

        webLocationHandler.reset();
        webView.setReachBottomListener(null);

        try {
            // This task's cancel may throw UnsupportedOperationException, which is ignored so the
            // teardown can continue.
            loadTask.cancel(true);
        } catch (UnsupportedOperationException e) {
            // ignore
        }

        // The WebView is removed from the layout before it is destroyed.
        removeView(webView);
        webView.destroy();
    }

    public boolean isDestroyed() {
        return itemId == null;
    }

    /**
     * Base for work that must wait until the page has loaded. The item id binds each job to one
     * article. The private no-argument constructor serves the nested JsJob, which sets its id
     * later through setItemId.
     */
    public static abstract class AfterLoadedJob {
        private String itemId;

        private AfterLoadedJob() {
        }

        public AfterLoadedJob(String itemId) {
            this.itemId = itemId;
        }

        protected void setItemId(String itemId) {
            this.itemId = itemId;
        }

        protected abstract void work();
    }

    private class JsJob extends AfterLoadedJob {

        private String methodName;
        private String param;

        private JsJob(String methodName) {
            this.methodName = methodName;
        }

        @Override
        protected void work() {
            // The parameter goes in raw. For example, setContent with {"a":1} becomes
            // javascript:setContent({"a":1}).
            StringBuilder sb = new StringBuilder(12 + methodName.length() + 1 + param.length() + 1);
            sb.append("javascript:").append(methodName).append("(").append(param).append(")");
            // This runs only after the caller's item-id check has passed, so it loads the URL
            // straight into the WebView.
            webView.loadUrl(sb.toString());
        }

        public void setParam(String param) {
            this.param = param;
        }
    }
}
