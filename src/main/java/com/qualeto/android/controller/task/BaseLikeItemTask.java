/*
 * Toggles the "LIKED" action on an article's item: it posts to "delete" when the login user
 * already likes it and to "record" otherwise. Subclasses react in onSuccess. onFinally drops
 * context and info, so subclasses must use them before calling super.onFinally.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class BaseLikeItemTask extends QualetoAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;

    protected ArticleInfo info;

    public BaseLikeItemTask(Activity activity, ArticleInfo info) {
        super(activity);
        this.info = info;
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", info.getItemId());
        httpParams.put("action", "LIKED");
        // The endpoint is picked from the like state held before the request.
        httpHelper.post(info.isLikedByLoginUser() ? "delete" : "record", httpParams);
        return null;
    }

    @Override
    protected void processOwnException(final Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_like_article_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // Dropping these references lets the activity and article data be freed once the task
        // ends.
        context = null;
        info = null;
    }
}
