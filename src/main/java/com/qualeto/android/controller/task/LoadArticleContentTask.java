package com.qualeto.android.controller.task;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Loads one article into its page: the HTML, image ids and details come from the files that
 * BatchLoadArticlesTask caches, fetched first when they are missing (or, for an article known only
 * by its id, whenever the device is online). The page then gets the content and details as the
 * JavaScript literals article.html expects, and the images are handed to ImageDownloadService. A
 * failure shows the page's error. The screen that shows the page gets the counts through
 * updateAritcleInfo.
 */
public class LoadArticleContentTask extends QualetoAsyncTask<LoadArticleContentTask.ArticleContent> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private ImageDownloadService imageDownloadService;
    @Inject
    private ApplicationInfoService applicationInfoService;

    private ArticlePage page;
    /**
     * Null until execute(ArticleInfo), so updateAritcleInfo called earlier only remembers the
     * screen.
     */
    private ArticleInfo articleInfo;
    /**
     * Null until updateAritcleInfo; onSuccess then updates the screen only when one is set.
     */
    private BaseArticleActivity activity;

    public LoadArticleContentTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
        // The page shows the failure itself.
        setBackgroudWork(true);
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    /**
     * The screen that shows the page. It gets the counts known now, and again once fresh details
     * have loaded.
     */
    public void updateAritcleInfo(BaseArticleActivity activity) {
        this.activity = activity;
        if (articleInfo != null) {
            updateActivity();
        }
    }

    @Override
    public ArticleContent call() throws Exception {
        String itemId = articleInfo.getItemId();
        String articlePath = FileHelper.filePath(context.getString(R.string.path_article_filename), itemId);
        boolean fetched = false;
        // With a cached file and no connection, an article known only by id is read from its
        // files, and its title comes from the cached details.
        if (!fileHelper.exists(articlePath) || (articleInfo.getTitle() == null && networkHelper.isConnected())) {
            BatchLoadArticlesTask batchLoadArticlesTask = new BatchLoadArticlesTask(httpHelper, fileHelper,
                    jacksonMapper, displayMetrics, context.getResources());
            batchLoadArticlesTask.setItemIds(Collections.singletonList(itemId));
            // The batch task returns only the ids it saved. An article the server does not know
            // raises FileNotFoundException, which reaches onException and the page's error.
            if (!batchLoadArticlesTask.call().contains(itemId)) {
                throw new FileNotFoundException("No content for itemId: " + itemId);
            }
            // This tells onSuccess that the cached details were just written, so their counts are
            // fresh.
            fetched = true;
        }
        ArticleContent articleContent = new ArticleContent();
        articleContent.fetched = fetched;
        // The HTML is written last by the batch task, so if it exists, the image ids and details
        // files exist too.
        articleContent.html = fileHelper.readAsString(articlePath, false);
        articleContent.imageIds = fileHelper.read(FileHelper.filePath(
                context.getString(R.string.path_article_image_ids_filename), itemId), Constants.TYPE_REF_LIST_STRING);
        articleContent.details = fileHelper.read(FileHelper.filePath(
                context.getString(R.string.path_article_info_filename), itemId), JsonNode.class);
        return articleContent;
    }

    @Override
    protected void onSuccess(ArticleContent articleContent) throws Exception {
        final String itemId = articleInfo.getItemId();
        // The page may have been destroyed or given another article meanwhile.
        if (page.isDestroyed() || !itemId.equals(page.getItemId())) {
            return;
        }
        JsonNode details = articleContent.details;
        // This must be read before setTitle below, or the count refresh would miss articles known
        // by id.
        boolean knownById = articleInfo.getTitle() == null;
        if (knownById) {
            articleInfo.setTitle(details.path("title").getTextValue());
        }
        // Cached counts are only as fresh as the list that opened the article.
        if (articleContent.fetched || knownById) {
            articleInfo.setLikedByLoginUser(details.path("likedByLoginUser").getBooleanValue());
            // The like count adds named and anonymous likes, for example 3 + 2 = 5. A missing
            // field reads as 0, and a missing flag reads as false.
            articleInfo.setNumUsersLikeIt(details.path("numUsersLikeIt").getLongValue()
                    + details.path("numUsersWithoutNameLikeIt").getLongValue());
            articleInfo.setNumUsersCommentIt(details.path("numUsersCommentIt").getLongValue());
            articleInfo.setNumWeiboCommentIt(details.path("numWeiboCommentIt").getLongValue());
            // With no screen yet, updateAritcleInfo passes the counts on when it is called.
            if (activity != null) {
                updateActivity();
            }
        }

        page.setContent(itemId, toJsLiteral(createContentInfo(articleContent)));
        page.setArticleInfo(itemId, toJsLiteral(createArticleInfo(details)));

        final List<String> imageIds = articleContent.imageIds;
        if (!imageIds.isEmpty()) {
            // Read once here and captured by the job, which runs later.
            final boolean autoLoad = Utils.shouldAutoLoadImage(prefHelper, networkHelper);
            // Queued behind setContent, so the images exist in the page when their files arrive.
            page.addJob(new ArticlePage.AfterLoadedJob(itemId) {
                @Override
                protected void work() {
                    // Runs once the page has loaded the content.
                    imageDownloadService.submit(itemId, imageIds, page, autoLoad);
                }
            });
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // The page shows its error only while it still exists.
        super.onException(e);
        if (!page.isDestroyed()) {
            page.showError();
        }
    }

    private void updateActivity() {
        activity.updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(), articleInfo.getNumUsersLikeIt(),
                articleInfo.getNumUsersCommentIt(), articleInfo.getNumWeiboCommentIt());
    }

    /**
     * The argument of the page's setContent: the HTML, its image ids, whether images load by
     * themselves, and the reader's text size and theme.
     */
    private Map<String, Object> createContentInfo(ArticleContent articleContent) {
        Map<String, Object> contentInfo = new LinkedHashMap<String, Object>();
        contentInfo.put("content", articleContent.html);
        contentInfo.put("imageIds", articleContent.imageIds);
        contentInfo.put("autoLoadImage", Utils.shouldAutoLoadImage(prefHelper, networkHelper));
        // The text size is stored as a Float, so the integer default is widened to match.
        contentInfo.put("fontSize", prefHelper.get(Float.class, R.id.article_text_size,
                (float) context.getResources().getInteger(R.integer.default_text_size)));
        // The anonymous subclass keeps the generic type for the preference read. An unset theme
        // counts as DAY.
        contentInfo.put("night", prefHelper.get(new TypeReference<ThemeMode>() {
        }, Constants.CURRENT_SKIN, ThemeMode.DAY) == ThemeMode.NIGHT);
        return contentInfo;
    }

    /**
     * The argument of the page's setArticleInfo: title, source, time, counts and related articles.
     * The source and time stay out when the app hides them.
     */
    private Map<String, Object> createArticleInfo(JsonNode details) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("title", articleInfo.getTitle());
        // The source is hidden when either the article or the app's meta-data asks for it. A
        // missing meta-data key reads as false.
        boolean hideSourceSite = articleInfo.isHideSourceSite()
                || applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_SOURCE_SITE");
        boolean hideDisplayTime = articleInfo.isHideDisplayTime()
                || applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_DISPLAY_TIME");
        if (!hideSourceSite) {
            info.put("source", details.path("websiteName").getTextValue());
            info.put("sourceUrl", details.path("sourceUrl").getTextValue());
        }
        // A missing or non-numeric displayTime leaves the key out, rather than showing a time of
        // 0.
        if (!hideDisplayTime && details.path("displayTime").isNumber()) {
            info.put("displayTime", Utils.calcDisplayTime(new Date(details.path("displayTime").getLongValue())));
        }
        // Called after onSuccess has refreshed articleInfo, so the page shows the same counts as
        // the screen.
        info.put("numUsersLikeIt", articleInfo.getNumUsersLikeIt());
        info.put("likedByLoginUser", articleInfo.isLikedByLoginUser());
        info.put("numComments", articleInfo.getNumComments());
        List<Map<String, String>> relatedItems = new ArrayList<Map<String, String>>();
        // A missing "relatedItems" iterates as empty and gives an empty list.
        for (JsonNode relatedItem : details.path("relatedItems")) {
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("id", relatedItem.path("id").getTextValue());
            item.put("title", relatedItem.path("title").getTextValue());
            relatedItems.add(item);
        }
        info.put("relatedItems", relatedItems);
        return info;
    }

    /**
     * JSON is a JavaScript expression, once the characters that a javascript: URL or a script
     * string would misread are escaped.
     */
    private String toJsLiteral(Object value) throws JacksonMapper.JacksonException {
        return jacksonMapper.toJson(value).replace("%", "\\u0025").replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * What call() read for the page.
     */
    static class ArticleContent {
        /**
         * True only when this run of call() downloaded the article.
         */
        private boolean fetched;
        private String html;
        private List<String> imageIds;
        private JsonNode details;
    }
}
