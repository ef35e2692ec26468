package com.qualeto.android.controller.task;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Fetches the contents of several articles in one request (batch/item/contents/v4) and caches,
 * per article, three files: the page HTML with its images sized for this screen and pointing at
 * the placeholder, the ids of its images, and its details (title, source, time, counts). Runs on
 * the caller's thread; call() returns the ids of the articles that were saved.
 */
public class BatchLoadArticlesTask implements Callable<List<String>> {
    private static final String CONTENTS = "contents";

    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private DisplayMetrics displayMetrics;
    private Resources resources;
    /**
     * Null or empty means call() returns an empty list without a request.
     */
    private List<String> itemIds;

    public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper,
            DisplayMetrics displayMetrics, Resources resources) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.displayMetrics = displayMetrics;
        this.resources = resources;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * Articles the server does not know are left out of the answer, and so out of the result.
     */
    @Override
    public List<String> call() throws Exception {
        List<String> savedItemIds = new ArrayList<String>();
        if (itemIds == null || itemIds.isEmpty()) {
            return savedItemIds;
        }
        Map<String, Object> httpParams = new HashMap<String, Object>();
        // The ids travel as one comma separated value.
        httpParams.put("ids", StringUtils.join(itemIds, ','));
        JsonNode root = httpHelper.get(Constants.URL_BATCH_LOAD_ARTICLE_CONTENT, httpParams, Arrays.asList(CONTENTS));
        // The saved ids follow the order of the server's answer, not the order of itemIds.
        for (JsonNode content : root.get(CONTENTS)) {
            savedItemIds.add(save(content));
        }
        return savedItemIds;
    }

    /**
     * The HTML is written last, so an article whose HTML file exists has its other two files too.
     */
    private String save(JsonNode content) throws Exception {
        // The files are named by the id in the answer.
        String itemId = content.get("id").getTextValue();
        // The image ids and the HTML are read before the fields are removed below, because info is
        // the same node as content.
        List<String> imageIds = jacksonMapper.fromJson(content, Constants.TYPE_REF_LIST_STRING, "imageIds");
        String html = Utils.convertImageSize(content.get("content").getTextValue(), displayMetrics);

        // What is left of the answer is the article's details.
        ObjectNode info = (ObjectNode) content;
        // The cast does not copy the node: from here on, content has no "content" or "imageIds".
        info.remove("content");
        info.remove("imageIds");

        // A missing list is written as an empty one, so readers of the file always find a list.
        fileHelper.write(imageIds == null ? new ArrayList<String>() : imageIds,
                FileHelper.filePath(resources.getString(R.string.path_article_image_ids_filename), itemId), false);
        fileHelper.write(info.toString(),
                FileHelper.filePath(resources.getString(R.string.path_article_info_filename), itemId), false);
        fileHelper.write(html, FileHelper.filePath(resources.getString(R.string.path_article_filename), itemId), false);
        return itemId;
    }
}
