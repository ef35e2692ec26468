/*
 * Handles the like toggle on the article screen: the like control is animated during the request,
 * and on success the page and activity get the new like state with the like count moved up or down
 * by one. A hint toast appears only when liking. The context must be a BaseArticleActivity.
 */
package com.qualeto.android.controller.task;

import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.view.ArticlePage;

import org.apache.commons.lang.BooleanUtils;

public class LikeArticleTask extends BaseLikeItemTask {
    private ArticlePage page;

    public LikeArticleTask(BaseArticleActivity activity, ArticlePage page, ArticleInfo info) {
        super(activity, info);
        this.page = page;
    }

    @Override
    protected void onPreExecute() throws Exception {
        ((BaseArticleActivity) context).getLike().startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out));
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // info still holds the state from before the request, so the new state is its negation; an
        // article liked by 10 users that is unliked shows 9.
        boolean like = !info.isLikedByLoginUser();
        page.updateLikeState(like);
        ((BaseArticleActivity) context).updateArticleInfoAndDisplay(like, info.getNumUsersLikeIt()
                        + BooleanUtils.toInteger(like, 1, -1), info.getNumUsersCommentIt(),
                info.getNumWeiboCommentIt());

        if (like) {
            contextToast.show(R.string.like_article_hint, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        ((BaseArticleActivity) context).getLike().clearAnimation();
        // The superclass clears context and info, so the animation on the activity must be stopped
        // before super.onFinally.
        page = null;
        super.onFinally();
    }
}
