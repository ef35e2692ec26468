package com.qualeto.android.controller.task;

import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Opens an internal link of an article: the server turns the link's id into the linked page's
 * title and address (GET link/content), which the web-view screen then shows. One instance serves
 * every link of a page.
 */
public class ShowLinkContentTask extends ProgressAsyncTask<JsonNode> {
    private static final String TITLE = "title";
    private static final String URL = "url";

    @Inject
    private HttpHelper httpHelper;

    /**
     * Each execute() overwrites this, because one instance serves every link.
     */
    private String linkId;

    public ShowLinkContentTask(BaseArticleActivity activity) {
        // This message shows in the dialog while the link is resolved.
        super(activity, R.string.loading_link_content);
    }

    public void execute(String linkId) {
        this.linkId = linkId;
        execute();
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", linkId);
        // Both fields are required in the answer, because onSuccess reads them.
        return httpHelper.get("link/content", httpParams, Arrays.asList(TITLE, URL));
    }

    @Override
    protected void onSuccess(JsonNode linkContent) throws Exception {
        BaseWebViewActivity.startFrom(context, linkContent.get(URL).getTextValue(),
                linkContent.get(TITLE).getTextValue());
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // On failure only a toast is shown, and no screen is opened.
        contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
    }
}
