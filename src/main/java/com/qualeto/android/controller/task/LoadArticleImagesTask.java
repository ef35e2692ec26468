/*
 * Opens the gallery in three steps: execute records the article and the tapped image, call builds
 * two parallel lists of image ids and descriptions, and onSuccess turns them into gallery extras
 * and starts the gallery screen. Online, the lists come from the server; offline, they come from
 * the article's cached id file. An empty result or a thrown exception ends in a load-error toast,
 * so the gallery never opens without images.
 */
package com.qualeto.android.controller.task;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Opens the gallery of an article's images at the tapped one. The images and their descriptions
 * come from GET item/images; offline, the image ids cached with the article serve, without
 * descriptions. One instance serves every image of a page.
 */
public class LoadArticleImagesTask extends ProgressAsyncTask<LoadArticleImagesTask.Images> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private DisplayMetrics displayMetrics;

    /**
     * Overwritten by each execute call, so the next tap replaces the previous article and image.
     */
    private ArticleInfo articleInfo;
    private String imageId;

    public LoadArticleImagesTask(BaseArticleActivity activity) {
        super(activity, R.string.loading_images);
    }

    public void execute(ArticleInfo articleInfo, String imageId) {
        this.articleInfo = articleInfo;
        this.imageId = imageId;
        execute();
    }

    @Override
    public Images call() throws Exception {
        Images images = new Images();
        // Online, the server list is used even when a cached id file exists, because only the
        // server also supplies descriptions.
        if (networkHelper.isConnected()) {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("id", articleInfo.getItemId());
            JsonNode root = httpHelper.get("item/images", httpParams, Arrays.asList("images"));
            for (JsonNode image : root.get("images")) {
                images.imageIds.add(image.get("id").getTextValue());
                // path() yields a missing node rather than null, so an image without a description
                // reads as null here and is stored as "", keeping both lists the same length.
                String description = image.path("description").getTextValue();
                images.descriptions.add(description == null ? "" : description);
            }
        } else {
            // Offline, the ids cached with the article are read instead; this fails if the article
            // was never cached, and processOwnException then shows the toast.
            images.imageIds.addAll(fileHelper.read(FileHelper.filePath(
                    context.getString(R.string.path_article_image_ids_filename), articleInfo.getItemId()),
                    Constants.TYPE_REF_LIST_STRING));
            // Adds one blank description per cached id, so 3 ids give 3 blank descriptions.
            for (int i = 0; i < images.imageIds.size(); i++) {
                images.descriptions.add("");
            }
        }
        return images;
    }

    @Override
    protected void onSuccess(Images images) throws Exception {
        if (images.imageIds.isEmpty()) {
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", articleInfo.getTitle());
        // The gallery image URLs are sized to the screen's pixel width.
        bundle.putStringArrayList("imageUrls", new ArrayList<String>(Utils.createGalleryImageUrls(images.imageIds,
                articleInfo.getItemId(), displayMetrics.widthPixels)));
        bundle.putStringArrayList("descriptions", images.descriptions);
        // An image the list does not know opens the gallery at its start.
        bundle.putInt("index", Math.max(0, images.imageIds.indexOf(imageId)));
        Utils.startActivity(context, R.string.uri_gallery_component, bundle);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }

    /**
     * The article's image ids with their descriptions, in the same order.
     */
    static class Images {
        private List<String> imageIds = new ArrayList<String>();
        /**
         * Declared as an ArrayList because Bundle.putStringArrayList takes only that type.
         */
        private ArrayList<String> descriptions = new ArrayList<String>();
    }
}
