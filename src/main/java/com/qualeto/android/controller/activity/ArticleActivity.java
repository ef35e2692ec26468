package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Constants;

import org.apache.commons.lang.StringUtils;

/**
 * The article screen. It offers WeChat sharing only when the app has a WeChat id, and takes the
 * comment counts back from the comment screen into its bar and page.
 */
public class ArticleActivity extends BaseArticleActivity {

    @Override
    protected boolean shouldOmitShareItem(int iconRes) {
        // Both WeChat targets need the app id; without one they are left out of the share menu.
        return (iconRes == R.drawable.ic_share_weixin || iconRes == R.drawable.ic_share_pengyouquan)
                && StringUtils.isEmpty(weixinAppId);
    }

    /**
     * The comment screen returns the latest totals of site and Weibo comments; the like state and
     * count stay as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super sees every result; only the comment screen's result is handled below.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == R.id.request_code_comment_fragment_activity && resultCode == RESULT_OK && data != null) {
            // A missing extra keeps the current total, so only the counts the comment screen sent
            // change.
            long numUsersCommentIt = data.getLongExtra(Constants.EXTRA_NUM_USERS_COMMENT_IT,
                    articleInfo.getNumUsersCommentIt());
            long numWeiboCommentIt = data.getLongExtra(Constants.EXTRA_NUM_WEIBO_COMMENT_IT,
                    articleInfo.getNumWeiboCommentIt());
            updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(), articleInfo.getNumUsersLikeIt(),
                    numUsersCommentIt, numWeiboCommentIt);
            // The page gets the total read after updateArticleInfoAndDisplay has stored the new
            // counts.
            articlePage.updateCommentsCount(articleInfo.getItemId(), String.valueOf(articleInfo.getNumComments()));
        }
    }
}
